/*
 * Acts as the launcher's own SZJModule: initValue copies host values into BootableLoadInstance,
 * start records the screen size and runs SZJClassLoad, and the other calls are forwarded to the
 * loaded module stored under "mainmodule". initValue has to run before start, because start reads
 * the context from the singleton.
 */
package com.brivovio.bootable.android;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.brivovio.szj.android.AdWebView;
import com.brivovio.szj.android.SZJModule;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 *类初始描述：启动器模块，启动类加载并将调用转发给主模块
 */
public class SZJModuleImpl implements SZJModule {

	/**
	 * Like matchTaskResource and saveClickOP, this does not check for a missing map or main
	 * module, so calling it before a successful load throws NullPointerException.
	 */
	public void destory() {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap mapTemp=bli.getModulesMap();
		SZJModule mainModule=(SZJModule) mapTemp.get("mainmodule");
		mainModule.destory();

	}

	public void initValue(ConcurrentHashMap chm) {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		
		if(chm.get("context")!=null)
		{
			bli.setContext((Context)chm.get("context"));
		}
		if(chm.get("watchertype")!=null)
		{
			bli.setWatcherType((String)chm.get("watchertype"));
		}
		if(chm.get("bootableModule")!=null)
		{
			SZJModule frameworkmodule=	(SZJModule)chm.get("bootableModule");
			
			bli.setBootableloadModule(frameworkmodule);
		}
		// Values must match the cast types, for example projecttype an Integer and debugFlag a
		// Boolean, or a ClassCastException is thrown; absent keys keep the earlier value, except
		// appsec, which becomes an empty string.
		if(chm.get("projecttype")!=null)
		{
			bli.setProjectType((Integer)chm.get("projecttype"));
		}
		if(chm.get("wifiManager")!=null)
		{
			bli.setWifiManager((WifiManager)chm.get("wifiManager"));
		}
		if(chm.get("appsec")!=null)
		{
			bli.setAppsec((String)chm.get("appsec"));
		}else
		{
			bli.setAppsec("");
		}
		
		if(chm.get("activity")!=null)
		{
			bli.setActivity((Activity)chm.get("activity"));
		}
		
		if(chm.get("debugFlag")!=null)
		{
			bli.setDebug((Boolean)chm.get("debugFlag"));
		}
		
	}

	public void reloadModule() {

	}

	public void start() {
		
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		Context context=bli.getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		bli.setPhoneHeight(dm.heightPixels);
		bli.setPhoneWidht(dm.widthPixels);
		// A new loader is made on each start, and its xmlMap lives only in that instance.
		SZJClassLoad cl=new SZJClassLoad();
		cl.startClassLoad();

	}

	
	public HashMap matchTaskResource(int width, HashMap hm) {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap mapTemp=bli.getModulesMap();
		SZJModule mainModule=(SZJModule) mapTemp.get("mainmodule");
		return mainModule.matchTaskResource(width, hm);
	}

	
	public void saveClickOP(String tid, String type_id, int type) {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap mapTemp=bli.getModulesMap();
		SZJModule mainModule=(SZJModule) mapTemp.get("mainmodule");
		mainModule.saveClickOP(tid, type_id, type);
		
	}

	
	public HashMap getSdkConfig() {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap mapTemp=bli.getModulesMap();
		HashMap hm2=null;
		// Returns null instead of throwing when no modules are loaded or there is no main module;
		// requestAd does the same.
		if(mapTemp!=null&&mapTemp.size()>0&&mapTemp.get("mainmodule")!=null)
		{
			SZJModule mainModule=(SZJModule) mapTemp.get("mainmodule");
			hm2=mainModule.getSdkConfig();
		}
		return hm2;
	}

	
	public AdWebView requestAd(int backColor, int backType) {
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap mapTemp=bli.getModulesMap();
		if(mapTemp!=null&&mapTemp.size()>0)
		{
		SZJModule mainModule=(SZJModule) mapTemp.get("mainmodule");
		if(mainModule!=null)
		{
		return mainModule.requestAd(backColor, backType);
		}
	}
		return null;
	}
	
	

	

}
