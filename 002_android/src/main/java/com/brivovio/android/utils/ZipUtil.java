package com.brivovio.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip and file copying for the launcher.
 */
public class ZipUtil {

	/**
	 * Extracts every entry of the zip into dir, replacing files of the same name, and closes the stream.
	 */
	public static void doExtract(InputStream zip, File dir) throws IOException {
		// Closing zis also closes zip.
		ZipInputStream zis = new ZipInputStream(zip);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are created here, because a file entry may come without its
				// folder entry.
				f.getParentFile().mkdirs();
				// An existing file of this name is overwritten.
				OutputStream out = new FileOutputStream(f);
				try {
					copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Copies source into targetDir under its own name.
	 */
	public static void copyFile(File source, File targetDir) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// Overwrites a file of the same name in targetDir.
			OutputStream out = new FileOutputStream(new File(targetDir, source.getName()));
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
