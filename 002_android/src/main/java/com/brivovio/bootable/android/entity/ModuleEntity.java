package com.brivovio.bootable.android.entity;

/**
 * One module listed in module.xml: its name (also its jar's base name), the class to load, and
 * the MD5 its jar must have.
 */
public class ModuleEntity {

	private String name;
	private String loadPath;
	/**
	 * Compared, ignoring case, with the jar's 32-digit hex MD5 in FileUtilsBootable.checkJarFile.
	 */
	private String md5;

	public ModuleEntity(String name, String loadPath, String md5) {
		this.name = name;
		this.loadPath = loadPath;
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public String getLoadPath() {
		return loadPath;
	}

	public String getMd5() {
		return md5;
	}
}
