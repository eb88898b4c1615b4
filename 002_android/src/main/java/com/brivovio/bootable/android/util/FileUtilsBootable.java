package com.brivovio.bootable.android.util;

import com.brivovio.bootable.android.entity.ModuleEntity;
import com.brivovio.szj.android.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * File helpers of the launcher: module.xml and the checks of the module jars.
 */
public class FileUtilsBootable {
	private static final String TAG = "FileUtilsBootable.java";

	public static boolean existsFile(File f) {
		return f.exists();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Makes the folder and its parents; true when the folder exists afterwards.
	 */
	public static boolean createDire(String path) {
		File dir = new File(path);
		// The result of mkdirs is ignored because it is false when the folder already exists;
		// isDirectory decides instead.
		dir.mkdirs();
		return dir.isDirectory();
	}

	/**
	 * Reads each &lt;module name loadPath md5&gt; of module.xml into a map keyed by name; an absent
	 * or unreadable file gives an empty map.
	 */
	public static ConcurrentHashMap readXml(File f) {
		// Keyed by the name attribute, so a later module with the same name replaces an earlier
		// one.
		ConcurrentHashMap map = new ConcurrentHashMap();
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
					.getElementsByTagName("module");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String name = e.getAttribute("name");
				map.put(name, new ModuleEntity(name, e.getAttribute("loadPath"), e.getAttribute("md5")));
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, so callers get an empty map and cannot tell an absent
			// file from a broken one.
			Log.e(TAG, "readXmlException:", e);
		}
		return map;
	}

	/**
	 * True when /data/data/pkg/loadjar/name.jar exists and has the MD5 that module.xml gives it.
	 */
	public static boolean checkJarFile(String name, ModuleEntity me, String pkg) {
		// The path is fixed under /data/data rather than taken from a Context, so module
		// "mainmodule" is loadjar/mainmodule.jar.
		File jar = new File("/data/data/" + pkg + "/loadjar/" + name + ".jar");
		if (!jar.exists()) {
			return false;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(jar);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			// %032x keeps the leading zeros that BigInteger drops, so a digest starting 0x0f gives
			// "0f..." and not "f...".
			return String.format("%032x", new BigInteger(1, md.digest())).equalsIgnoreCase(me.getMd5());
		} catch (Exception e) {
			Log.e(TAG, "checkJarFileException:", e);
			return false;
		}
	}
}
