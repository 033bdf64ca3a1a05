/*
 * Static helpers that turn installed packages into AppInfo rows and act on them: launching,
 * sending text to a given component, opening system app details and uninstalling.
 * getInstalledAppList runs createAppInfo on each package; it drops system-flagged apps under
 * /system/ or /vendor/ and gives the rest a shared default icon. loadAppInfo then loads and
 * resizes the real icon, asks a size method found by reflection for stats, and notifies the
 * listener. sPM, sIcon and the reflected methods are filled lazily on first use and shared by all
 * later calls; reflection is attempted once per process.
 */
package com.norronor.apps.share.apkshare.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.norronor.apps.share.apkshare.R;
import com.norronor.apps.share.apkshare.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppManager {
	/**
	 * Called by loadAppInfo after the icon step and again when a size-stats callback arrives, so
	 * callers can refresh the list.
	 */
	public interface OnAppInfoChangedListener {
		public void onAppInfoChanged();
	}

	/**
	 * At most one of the two is set, since the second signature is tried only when the first is
	 * not found.
	 */
	public static Method sGetPackageSizeInfo;
	public static Method sGetPackageSizeInfo42;
	
	public static PackageManager sPM;
	public static Drawable sIcon;
	/**
	 * Set after the first attempt even when both lookups fail, so a failed lookup is never
	 * retried.
	 */
	public static boolean sMethodReflected = false;
	
	/**
	 * Scans launcher activities and returns the first one in the package, or "" when the package
	 * has none.
	 */
	public static String getClassNameByPackageName(Context context, String packageName){
		String className = "";
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
		
		for(ResolveInfo resolveInfo : apps){
			if(resolveInfo.activityInfo.packageName.equals(packageName) == true){
				className = resolveInfo.activityInfo.name;
				break;
			}
		}
		return className;
	}
	
	public static void launchApp(Context context, ComponentName component, String subject, String content){
		Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND);
        in.putExtra(Intent.EXTRA_SUBJECT, subject);
        in.putExtra(Intent.EXTRA_TEXT,  content);
        in.setType("text/plain");
        // NEW_TASK lets this start from a context that is not an activity.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setComponent(component);
        try {
            context.startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public static void launchApp(Context context, String packageName){
		String className = getClassNameByPackageName(context, packageName);
		
		Intent in = new Intent();
        in.setClassName(packageName, className);
        // Brings an already running instance of the activity forward instead of stacking a new
        // one.
        in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public static void showApplicationInfo(Context context, String packageName) {
		Intent intent;
		// API 9 and up use the public details action; older levels target the settings class
		// directly.
		if (isGEAndroidV23()){
			intent =new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		}else{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
		}
		// The package is passed as a "pkg" extra on API 8, as a package: URI on API 9 and up, and
		// as the longer extra key below API 8.
		if (isAndroidV22()){
			intent.putExtra("pkg", packageName);
		}else if(isGEAndroidV23()){
			intent.setData(Uri.parse("package:" + packageName));
		}else{
			intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
		}
       
        // There is no catch, so a missing settings screen throws to the caller.
        context.startActivity(intent);
    }
    
    public static void uninstallPackage(Context context, String packageName){
    	// The package: URI tells the system which app to offer for uninstall; the user still
    	// confirms.
    	context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }
    
    public static void loadAppListInfoCompletely(Context context, AppListBaseAdapter adapter, OnAppInfoChangedListener onAppInfoChangedListener){
		// Works on a snapshot, so changes to the adapter during loading do not disturb this loop.
		// Each app may trigger the listener more than once.
		List<AppInfo> appList = adapter.copyBindedAppList();

		for ( int i = 0, j = appList.size(); i < j; i++) {
			AppInfo appInfo = appList.get(i);
			if( appInfo == null){
				continue;
			}else{
				loadAppInfo(context, appInfo, onAppInfoChangedListener);
			}
		}
	}
    
    public static int getAndroidVersion(){
		return Integer.parseInt(Build.VERSION.SDK);
	}
    
	public static boolean isAndroidV22(){ 
		int v = getAndroidVersion();
		if(v==Build.VERSION_CODES.FROYO){
			return true;
		}
		return false;
	}
	

	public static boolean isAndroidV23(){
		int v = getAndroidVersion();
		// Only API 9 counts here, unlike Utils.isAndroidV23, which also accepts API 10.
		if(v==Build.VERSION_CODES.GINGERBREAD){ //Android v2.3, 2.3.1, 2.3.2
			return true; 
		}
		return false;
	}
	
	public static boolean isGEAndroidV22(){ 
		int v = getAndroidVersion();
		if(v>=Build.VERSION_CODES.FROYO){
			return true;
		}
		return false;
	}
	
	public static boolean isGEAndroidV23(){
		int v = getAndroidVersion();
		if(v>=Build.VERSION_CODES.GINGERBREAD){ //Android v2.3 and later
			return true; 
		}
		return false;
	}
	
	public static boolean isGEAndroidV30(){
		int v = getAndroidVersion();
		// HONEYCOMB is API 11.
		if(v>=Build.VERSION_CODES.HONEYCOMB){
			return true;
		}
		return false;
	}
    
    
	// to reflect the PackageSizeInfo size info
	public static void loadAppInfo(Context context, final AppInfo appInfo, final OnAppInfoChangedListener onAppInfoChangedListener){
		
		if(sPM == null){
			// Cached from the first context seen and reused by every later call.
			sPM = context.getPackageManager();
		}
		
		//Reflect at the first time
		if(!sMethodReflected){
			try {
				// Looks only at methods declared on the concrete PackageManager class, not
				// inherited ones.
				sGetPackageSizeInfo = sPM.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, Class.forName("android.content.pm.IPackageStatsObserver"));
				sGetPackageSizeInfo.setAccessible(true);
			} catch (final NoSuchMethodException e) {
				e.printStackTrace();
			} catch (final ClassNotFoundException e) {
				e.printStackTrace();
			}
			//Fallback signature with an extra int argument
			if(sGetPackageSizeInfo == null){
				try {
					// Signature with an extra int argument; it is invoked below with 0 for that
					// argument.
					sGetPackageSizeInfo42 = sPM.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, Class.forName("android.content.pm.IPackageStatsObserver"));
					sGetPackageSizeInfo42.setAccessible(true);
				} catch (final NoSuchMethodException e) {
					e.printStackTrace();
				} catch (final ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			sMethodReflected = true;
		}
		
		
		if(sGetPackageSizeInfo != null || sGetPackageSizeInfo42 != null){
			final IPackageStatsObserver.Stub obs = new IPackageStatsObserver.Stub() {
				@SuppressWarnings("all")
				public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded) throws RemoteException {
					if(onAppInfoChangedListener != null){
						onAppInfoChangedListener.onAppInfoChanged();
					}
				}
			};
			
			// The first signature is preferred whenever it was found.
			if(sGetPackageSizeInfo != null){
				try {
					sGetPackageSizeInfo.invoke(sPM, appInfo.getPackageName(), obs);
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final InvocationTargetException e) {
					e.printStackTrace();
				}
			}else if(sGetPackageSizeInfo42 != null){
				try {
					sGetPackageSizeInfo42.invoke(sPM, appInfo.getPackageName(), 0, obs);
				} catch (final IllegalArgumentException e) {
					e.printStackTrace();
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				} catch (final InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Loads the full icon and scales it to a square of the system app icon size.
		Drawable oldDrawable = appInfo.getPackageInfo().applicationInfo.loadIcon(sPM);
		int iconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		int iconHeight = iconWidth;
		try{
			Drawable newIcon = Utils.resizeDrawable(oldDrawable, iconWidth, iconHeight);
			if(newIcon != null){
				appInfo.setIcon(newIcon);
			}
		}catch(OutOfMemoryError e){
			System.gc();
		}
		
		// Runs whether or not a size lookup was made, so each call notifies at least once.
		if(onAppInfoChangedListener != null){
			onAppInfoChangedListener.onAppInfoChanged();
		}
	}
    
    @SuppressWarnings("unchecked")
	public static List<AppInfo> getInstalledAppList(Context context){
    	
		List<PackageInfo> packageList = null;
		try{
			// The flag also lists packages that were removed but kept their data. If the query
			// throws, the method returns null instead of an empty list.
			packageList = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if( packageList == null){
			return null;
		}else{
			
			List<AppInfo> listApp = new ArrayList<AppInfo>();
			
			for(PackageInfo packageInfo : packageList){
				AppInfo appInfo = createAppInfo(context, packageInfo);
				// Packages that createAppInfo drops as null are left out of the list.
				if(appInfo!=null){
					listApp.add(appInfo);
				}
			}
			return listApp;
			
		}
		
	}
    
    public static AppInfo createAppInfo(Context context, PackageInfo packageInfo){
		
		if(sPM == null){
			sPM = context.getPackageManager();
		}

		if(sIcon == null){ //for default icon
			// One drawable is shared by every new row until loadAppInfo replaces it.
			sIcon = context.getResources().getDrawable(R.mipmap.ic_launcher);
		}
		
		// Drops a package only when it is flagged as system and its APK sits under /system/ or
		// /vendor/; system apps installed elsewhere are kept.
		if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
			if(packageInfo.applicationInfo.sourceDir.startsWith("/system/") 
					|| packageInfo.applicationInfo.sourceDir.startsWith("/vendor/")){
				return null;
			}
		}
		
		String label = (String)packageInfo.applicationInfo.loadLabel(sPM);
		
		long firstInstTime = 0;
		// The APK file's modification time stands in for the install time; it is 0 when the file
		// is missing.
		File file = new File(packageInfo.applicationInfo.sourceDir);
		
		if(file.exists()){
			firstInstTime = file.lastModified();
		}
		return new AppInfo(packageInfo, label, sIcon, firstInstTime, packageInfo.applicationInfo.publicSourceDir, packageInfo.applicationInfo.sourceDir);
		
	}
    
    public static AppInfo createAppInfoCompletely(Context context, PackageInfo packageInfo, OnAppInfoChangedListener onAppInfoChangedListener){
    	// Returns null without loading anything when createAppInfo dropped the package.
    	AppInfo appInfo = createAppInfo(context, packageInfo);
    	if(appInfo != null){
    		loadAppInfo(context, appInfo, onAppInfoChangedListener);
    	}
    	return appInfo;
    }
}
