package com.brivovio.bootable.android.shadow;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Robolectric shadow of the dex class loader (BaseDexClassLoader, the base of DexClassLoader): on a
 * device it reads dex, which the module jars built here don't hold, so under Robolectric it loads the
 * classes of the jar itself through a URLClassLoader over it with the given parent. Test host only.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {

	private URLClassLoader jarLoader;

	@Implementation
	protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
			ClassLoader parent) throws MalformedURLException {
		// Unlike BaseDexClassLoader, this takes dexPath as one file and ignores librarySearchPath.
		jarLoader = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() }, parent);
	}

	@Implementation
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return jarLoader.loadClass(name);
	}
}
