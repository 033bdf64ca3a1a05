/*
 * Holds one installed app's display data: title, version label, icon, install time and its
 * formatted date, two source paths and a selection flag. All of it is built once from a
 * PackageInfo. AppManager.createAppInfo builds it with a shared default icon, and
 * AppManager.loadAppInfo later swaps in the real icon through setIcon. The list adapter reads the
 * title and install time to filter and sort.
 */
package com.norronor.apps.share.apkshare.app;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.norronor.apps.share.apkshare.Utils;

public class AppInfo {

    // The application name.
    String mTitle;
    // The application version.
    String mVersion;
    // Application icon
    Drawable mIcon;
    // App first installed time
    long mFirstInstalledTime = 0;
    /**
     * Formatted once in the constructor, so it stays in step with mFirstInstalledTime only because
     * that field has no setter.
     */
    String mFormattedFirstInstalledTime;
    
    String mFormattedAppSize;
 
    public String source;
    
    private String publicSource;
    
    public String getPublicSource() {
    	return this.publicSource;
    }
    
    public String getSource() {
    	return this.source;
    }

    boolean mSelected = false;
    
    PackageInfo mPackageInfo;
    
    public AppInfo(PackageInfo packageInfo, CharSequence title, Drawable icon, long firstInstalledTime, String src, String publicSrc){
    	this.mPackageInfo = packageInfo;
    	// The cast requires the label to be a String; any other CharSequence throws
    	// ClassCastException.
    	this.mTitle = (String) title;
        this.mVersion = (packageInfo.versionName != null ? packageInfo.versionName : "");
        // A null version becomes "". A non-empty version without V or v gets a "v" prefix: "1.2"
        // becomes "v1.2", while "V2" stays as it is.
        if( !this.mVersion.equals("") && !packageInfo.versionName.contains("V") && !packageInfo.versionName.contains("v")){
        	this.mVersion = "v"+this.mVersion;
        }
    	this.mIcon = icon;
        this.mFirstInstalledTime = firstInstalledTime;
        // A time of 0 (APK file not found) formats as the epoch date in the local time zone.
        mFormattedFirstInstalledTime = Utils.formatDate(this.mFirstInstalledTime);
        this.source = src;
        this.publicSource = publicSrc;
    }

	public String getTitle() {
	    return mTitle;
	}
	
	public String getVersion() {
	    return mVersion;
	}
	
	public Drawable getIcon() {
	    return mIcon;
	}
	
	public String getPackageName(){
    	// Read live from the stored PackageInfo rather than copied into a field.
    	return mPackageInfo.packageName;
	}
	
	public long getFirstInstalledTime(){
		return mFirstInstalledTime;
	}
	
	public String getFormattedFirstInstalledTime(){
		return mFormattedFirstInstalledTime;
	}
	
	
	public boolean isSelected(){
		return mSelected;
	}
	
	public void setSelected(boolean select){
		this.mSelected = select;
	}
	
	public PackageInfo getPackageInfo(){
		return this.mPackageInfo;
	}
	
	public void setIcon(Drawable drawable){
		this.mIcon = drawable;
	}
	
}
