/*
 * Restores, unpacks, checks, loads and starts the module jars in the app's private loadjar
 * directory, with bakjar as the fallback copy. startClassLoad drives the flow and fills xmlMap
 * from module.xml, and every other method iterates that map. Jars come either from bakjar through
 * copyBakFile or from the bundled modulejar.zip through unzipJar, and each unpack first moves the
 * service database aside. classLoad publishes the loaded modules to BootableLoadInstance, and
 * startModule initialises and starts them.
 */
package com.brivovio.bootable.android;

import com.brivovio.android.utils.ZipUtil;
import com.brivovio.bootable.android.entity.ModuleEntity;
import com.brivovio.bootable.android.util.FileUtilsBootable;
import com.brivovio.szj.android.Log;
import com.brivovio.szj.android.SZJModule;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *类初始描述：加载类
 *1.读配置文件
 *2.jar包校验
 *3.数据备份
 *4.解压缩jar包
 *5.加载类（接口）
 */
public class SZJClassLoad {
	/**类日志*/
	private static final String TAG = "SZJClassLoad.java";
	
	private String pkg;
	/**
	 * Module name to ModuleEntity; it starts empty, so calls made before readXml see no modules.
	 */
	ConcurrentHashMap xmlMap=new ConcurrentHashMap(100);
	
	/**
	 * 方法初始描述：启动类加载
	 */
	public void startClassLoad()
	{
		boolean needLoadFlag=true;
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		pkg=bli.getContext().getPackageName();
		
		// 1.读配置文件
		//1.1读配置文件
		File fileXml=new File("/data/data/"+pkg+"/loadjar/module.xml");
		boolean flagXml=FileUtilsBootable.existsFile(fileXml);
		Log.d("framework", "xmlflag=="+flagXml);
		// xmlMap is still empty here, so copyBakFile only needs bakjar/module.xml and copies just
		// that file. If the copy fails, the database is moved aside and the bundle is unpacked; if
		// it succeeds, needLoadFlag is left false.
		if(!flagXml)
		{	
			//1.1.1复制备份jar包	
			boolean backupFileFlag=copyBakFile();
			//1.1.2最后解压缩jar包
			if(!backupFileFlag)
			{
				backupDatabase();
				//解压缩jar包
				unzipJar();
				needLoadFlag=true;
			}else
			{
				needLoadFlag=false;
			}
		}	
		// Replaced after the branch above may have written loadjar/module.xml; all later steps
		// work from this list.
		xmlMap= FileUtilsBootable.readXml(fileXml);
		
		//2.jar包校验（jar包不存在回到1）
		
		//2.1校验jar包
		boolean checkflag=checkJar(xmlMap);
		// checkJar is true when some jar fails. The backup is restored first; only if that copy
		// fails and the check still fails is the bundle unpacked and needLoadFlag set true, so a
		// restored backup skips step 3.
		if(checkflag)
		{
			needLoadFlag=false;
			//置启动器已近加载过的标记
			bli.setLoadClassFlag(true);
			//2.2.1复制备份jar包	
			boolean backupFileFlag=copyBakFile();
			//2.2.2如果需要进行解压缩
			if(!backupFileFlag)
			{
				//再校验jar包
				boolean checkflag2=checkJar(xmlMap);
				if(checkflag2)
				{
					backupDatabase();
					//解压缩jar包
					unzipJar();
					needLoadFlag=true;
				}
							
			}
		}
		
		//3.加载所有相关类
		if(needLoadFlag)
		{
			ConcurrentHashMap chm=bli.getModulesMap();
			if(chm==null||chm.size()<=0)
			{
				
			}
			//加载类
			boolean loadflag=classLoad();
			// A launcher not yet marked tries the backup again and marks itself if the jars still
			// fail; a marked launcher then unpacks the bundle before the second load.
			if(!loadflag)
			{
				boolean loadClassFlagTemp= bli.isLoadClassFlag();
				if(!loadClassFlagTemp)
				{
					//如果没复制成功，就以以前的jar包为准，需要进行解压缩
					boolean bakfileflag=copyBakFile();
					if(!bakfileflag)
					{
						//再校验jar包
						boolean checkflag2=checkJar(xmlMap);
						if(checkflag2)
						{
							//3.1置启动器已近加载过的标记
							bli.setLoadClassFlag(true);
						}
					}
				}
				
				loadClassFlagTemp= bli.isLoadClassFlag();
				if(loadClassFlagTemp)
				{
					backupDatabase();
					//解压缩jar包
				    unzipJar();
					
				}
				
				//加载类
				loadflag=classLoad();
			}
			//如果加载成功就正常启动。
			//4.如果加载类成功，类初始化并启动
			if(loadflag)
			{
				boolean startModuleFlag=startModule();
				// If a module throws during start, the backup is restored; only when that restore
				// fails and the check fails is the bundle unpacked, reloaded and started again,
				// and the second start's result is not checked.
				if(startModuleFlag)
				{
					//启动成功
					Log.i("framework", "startModuleSuccess");
				}else
				{
					//如果启动失败，就重新覆盖jar包 重新加载类
					boolean bakfileflag=copyBakFile();
					if(!bakfileflag)
					{
						//再校验jar包
						boolean checkflag2=checkJar(xmlMap);
						if(checkflag2)
						{
							//3.1置启动器已近加载过的标记
							bli.setLoadClassFlag(true);
							backupDatabase();
							//解压缩jar包
						    unzipJar();
							
							boolean reLoadFlag=classLoad();
							if(reLoadFlag)
							{
								startModule();
							}
						}
					}
					
				}
				
			}
		}
	}
	
	/**
	 * 方法初始描述：加载类
	 */
	public boolean classLoad()
	{
		// A null module sets flag false but the loop goes on to the remaining entries. The shared
		// map is replaced only when flag stays true, so after a partial failure the earlier map
		// stays in place.
		boolean flag=true;
		ConcurrentHashMap chm=new ConcurrentHashMap(100);
		try {
			
			Iterator it=xmlMap.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry e=(Map.Entry) it.next();
				ModuleEntity me=(ModuleEntity) e.getValue();
				
				SZJModule module=loadJar(me.getName(),me.getLoadPath());
				if(module==null)
				{
					flag=false;
					continue;
				}else
				{
					Log.d("framework", me.getName()+" load OK!");
				}
				
				chm.put(me.getName(), module);
				
			}
		} catch (Exception e) {
			Log.e(TAG, "classLoadException", e);
			flag=false;
		}
		//类加载成功，将加载类文件存入对象。如果失败，暂定不处理
		if(flag)
		{
			BootableLoadInstance bli=BootableLoadInstance.getInstance();
			bli.setModulesMap(chm);
		}
		return flag;
		
	}
	
	
	
	public SZJModule loadJar(String fileName,String classname)
	{
		SZJModule module=null;
		try {
			
			Log.i("framework", "classname==="+classname);

		// The dex path is loadjar/<fileName>.jar, with loadjar as the optimised output directory.
		// Using this class's loader as parent makes the SZJModule cast below match the launcher's
		// own interface.
		DexClassLoader classLoader = new DexClassLoader("/data/data/"+pkg+"/loadjar/"+fileName+".jar",
				"/data/data/"+pkg+"/loadjar/", null, this.getClass().getClassLoader());
			Class myClass = classLoader.loadClass(classname);
			 // Needs a public no-argument constructor; any failure is logged and yields null.
			 module = (SZJModule) myClass.newInstance();
		
		
		} catch (Exception e) {
			Log.e(TAG, "loadJarException:", e);
		}
		return module;
		
	}
	public boolean stopModule()
	{ 
		boolean flag=true;
		BootableLoadInstance bli=BootableLoadInstance.getInstance();
		ConcurrentHashMap chm=bli.getModulesMap();
		try {
			 
	         // A null shared map or a throwing destory ends the loop and returns false;
	         // "mainmodule" is destroyed separately afterwards.
	         Iterator it=xmlMap.entrySet().iterator();
	         while(it.hasNext())
			{
				Map.Entry e=(Map.Entry) it.next();
				ModuleEntity me=(ModuleEntity) e.getValue();
				if(chm.get(me.getName())!=null){
					SZJModule csm=(SZJModule) chm.get(me.getName());				
					csm.destory();
				}
				 
				
			} 
	         if(chm.get("mainmodule")!=null)
	    	{
				SZJModule framework=(SZJModule) chm.get("mainmodule");			
				framework.destory();
	    	} 
	        
		} catch (Exception e) {
			Log.e(TAG, "stopModuleException:", e);
			flag=false;
		}
		return flag;
		
	}
	public boolean startModule()
	{ 
		boolean flag=true;
		try {
			BootableLoadInstance bli=BootableLoadInstance.getInstance();
			ConcurrentHashMap initValues=new ConcurrentHashMap(100);
			ConcurrentHashMap chm=bli.getModulesMap();
			// Added before the map is handed over as moduleMap, so loaded modules can reach the
			// launcher; the loop below skips it so it is not started again.
			chm.put("bootableModule", bli.getBootableloadModule());
			initValues.put("moduleMap", chm);
			initValues.put("context", bli.getContext());
			initValues.put("wifiManager", bli.getWifiManager());
			initValues.put("old_version", bli.getOldVersion());
			initValues.put("watchertype", bli.getWatcherType());
			initValues.put("appsec", bli.getAppsec());
			initValues.put("debugFlag", bli.isDebug());
			initValues.put("activity", bli.getActivity());
			
			Iterator it=chm.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry key=(Map.Entry) it.next();
				// Modules start in ConcurrentHashMap iteration order, which is unspecified; the
				// first exception stops the rest and returns false.
				if(!"bootableModule".equals(key.getKey())){
					SZJModule temp=(SZJModule) key.getValue();
					Log.i("framework", "moduleName=="+key.getKey()+"===class=="+temp);
					temp.initValue(initValues);
					temp.start();
				}
			} 
	        
		} catch (Exception e) {			
			Log.e(TAG, "startModuleException:", e);
			flag=false;
		}
		return flag;
		
	}
	
	
	/**
	 * 方法初始描述：解压缩jar包
	 * @return
	 */
	public boolean unzipJar()
	{
		//先擦除jar包原文件
		Iterator it=xmlMap.entrySet().iterator();
		boolean flag;
        while(it.hasNext())
		{
        	Map.Entry e=(Map.Entry) it.next();
        	FileUtilsBootable.deleteFile("/data/data/"+pkg+"/loadjar/"+e.getKey()+".jar");
		}
        
		flag=FileUtilsBootable.createDire("/data/data/"+pkg+"/loadjar/");
		if(flag)
		{
			//解压缩jar包
			
			try {
					InputStream is =this.getClass().getClassLoader().getResourceAsStream("modulejar.zip"); 
					File f= new File("/data/data/"+pkg+"/loadjar/");
					ZipUtil.doExtract(is, f);
					//复制jar包到bak包
					boolean flag2=FileUtilsBootable.createDire("/data/data/"+pkg+"/bakjar/");
					if(flag2)
					{
						File f2= new File("/data/data/"+pkg+"/bakjar/");
						// Unpacks the same bundle into bakjar so the backup matches loadjar;
						// failing to create bakjar leaves the result unchanged.
						ZipUtil.doExtract(this.getClass().getClassLoader().getResourceAsStream("modulejar.zip"), f2);
						
					}
					
			} catch (Exception e) {

				Log.e(TAG, "unzipjarException:", e);
				flag=false;
			}
			
		}
		return flag;
	}
	
	/**
	 * 方法初始描述；复制备份jar到执行目录
	 */
	public boolean copyBakFile()
	{
		boolean cl=true;
		//校验备份
    	Iterator it=xmlMap.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry e=(Map.Entry) it.next();
			ModuleEntity me=(ModuleEntity) e.getValue();
			File f= new File("/data/data/"+pkg+"/bakjar/"+me.getName()+".jar");
			Log.i("framework", "path==="+f.getAbsolutePath());
			cl=FileUtilsBootable.existsFile(f);
			if(!cl)
			{
				break;
			}		
		}
		// The result needs every jar listed in xmlMap in bakjar, bakjar/module.xml and the copy not
		// throwing.
		File xmlFile=new File("/data/data/"+pkg+"/bakjar/module.xml");
		boolean flag=cl&&FileUtilsBootable.existsFile(xmlFile);
		
		//复制备份文件
		if(flag)
		{
			//先擦除原文件
			it=xmlMap.entrySet().iterator();
			 while(it.hasNext()){
			 Map.Entry e=(Map.Entry) it.next();
			 FileUtilsBootable.deleteFile("/data/data/"+pkg+"/loadjar/"+e.getKey()+".jar");
			 }
			
			try {
				//创建目录
				cl=FileUtilsBootable.createDire("/data/data/"+pkg+"/loadjar/"); 
			
				File targetFile=new File("/data/data/"+pkg+"/loadjar/");
				//复制文件
				it=xmlMap.entrySet().iterator();
			    while(it.hasNext())
				{
			    	 Map.Entry e=(Map.Entry) it.next();
			    	ModuleEntity me=(ModuleEntity) e.getValue();
			    	if(cl)
					{
			    		File sourceFile=new File("/data/data/"+pkg+"/bakjar/"+me.getName()+".jar");
			    		if(sourceFile.exists()){
			    			ZipUtil.copyFile(sourceFile, targetFile);
			    		}
					}
			    	
				}
				File sourceXml=new File("/data/data/"+pkg+"/bakjar/module.xml");
				ZipUtil.copyFile(sourceXml, targetFile);
			} catch (Exception e) {
				Log.e(TAG, "copyBakFileException:", e);
				flag=false;
			}
		}
		return flag;
	}
	
	/**
	 * 方法初始描述：备份数据库
	 */
	public void backupDatabase()
	{
		// The database is moved, not copied, to SZJServiceBak, after any older backup is deleted;
		// nothing happens when the source is absent.
		File source=new File("/data/data/"+pkg+"/databases/SZJService");
		File target=new File("/data/data/"+pkg+"/databases/SZJServiceBak");
		
		boolean flag=FileUtilsBootable.existsFile(source);
		if(flag)
		{
			//先擦除原文件
			flag=FileUtilsBootable.existsFile(target);
			if(flag)
			{
				target.delete(); 
			}
		
			source.renameTo(target); 
		
		}
	}
	
	/**
	 * 方法初始描述：校验jar包是否存在与配置
	 */
	public boolean checkJar(ConcurrentHashMap chm)
	{ 
		// Returns true at the first module that fails checkJarFile, and false when all pass or
		// xmlMap is empty; with three modules where the second fails, the third is never checked.
		boolean checkFlag=false;
		
	      Iterator it=xmlMap.entrySet().iterator();
	        
			while(it.hasNext())
			{
				Map.Entry e=(Map.Entry) it.next();
				ModuleEntity me=(ModuleEntity) e.getValue();
				boolean b=FileUtilsBootable.checkJarFile(me.getName(), me,pkg);
				if(!b)
				{
					checkFlag=true;
					break;
				}
			}
			
		return checkFlag;
	}

}
