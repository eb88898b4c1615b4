/*
 * Holds launcher-wide state in one eagerly created singleton. SZJModuleImpl.initValue fills in the
 * host values, and SZJModuleImpl.start stores the screen size. SZJClassLoad reads the context to
 * build its package paths, replaces the module map after loading and hands the host values to each
 * loaded module in startModule. Fields are plain getters and setters with no checks, so a reader
 * sees null or the default until the matching setter has run.
 */
package com.brivovio.bootable.android;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.brivovio.szj.android.SZJModule;

import java.util.concurrent.ConcurrentHashMap;

/**
 *类初始描述：启动器对外接口
 */
public class BootableLoadInstance {
	//手机高加宽
	private int phoneHeight;
	/**
	 * Height and width are in pixels, taken from the context's DisplayMetrics in
	 * SZJModuleImpl.start.
	 */
	private int phoneWidht;
	
	private int oldVersion;
	
	private Context context;
	/**
	 * Maps a module name to its loaded SZJModule; classLoad replaces the whole map only when every
	 * module loads, and startModule adds the launcher itself under "bootableModule".
	 */
	private ConcurrentHashMap modulesMap;
	private String watcherType;
	
	private SZJModule bootableloadModule;
	
	
	private ConcurrentHashMap staMap;
	private int projectType=0;
	private WifiManager wifiManager;
	private String appsec;
	private Activity activity;
	/**
	 * Set true by startClassLoad once a jar check has failed; when class loading fails, this flag
	 * decides whether the bundled jars are unpacked again.
	 */
	private  boolean loadClassFlag=false;

	

	private boolean debug=false;
    public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getAppsec() {
		return appsec;
	}

	public void setAppsec(String appsec) {
		this.appsec = appsec;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public void setWifiManager(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	public int getProjectType() {
		return projectType;
	}

	public void setProjectType(int projectType) {
		this.projectType = projectType;
	}

	public ConcurrentHashMap getStaMap() {
		return staMap;
	}

	public void setStaMap(ConcurrentHashMap staMap) {
		this.staMap = staMap;
	}

	public SZJModule getBootableloadModule() {
		return bootableloadModule;
	}

	public void setBootableloadModule(SZJModule bootableloadModule) {
		this.bootableloadModule = bootableloadModule;
	}

	public String getWatcherType() {
		return watcherType;
	}

	public void setWatcherType(String watcherType) {
		this.watcherType = watcherType;
	}

	public ConcurrentHashMap getModulesMap() {
		return modulesMap;
	}

	public void setModulesMap(ConcurrentHashMap modulesMap) {
		this.modulesMap = modulesMap;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getPhoneHeight() {
		return phoneHeight;
	}

	public void setPhoneHeight(int phoneHeight) {
		this.phoneHeight = phoneHeight;
	}

	public int getPhoneWidht() {
		return phoneWidht;
	}

	public void setPhoneWidht(int phoneWidht) {
		this.phoneWidht = phoneWidht;
	}

	public int getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(int oldVersion) {
		this.oldVersion = oldVersion;
	}
	
    

	public boolean isLoadClassFlag() {
		return loadClassFlag;
	}

	public void setLoadClassFlag(boolean loadClassFlag) {
		this.loadClassFlag = loadClassFlag;
	}
	private static final BootableLoadInstance instance =
		new BootableLoadInstance();
	
	public static BootableLoadInstance getInstance() {
		return instance;
	}

}
