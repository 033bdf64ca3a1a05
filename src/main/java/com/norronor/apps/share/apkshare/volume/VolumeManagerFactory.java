/*
 * Hands out VolumeManagerImpl objects: newInstance builds a fresh one on each call, while
 * getInstance creates one on first use and then keeps returning it.
 */
package com.norronor.apps.share.apkshare.volume;

import android.content.Context;

public class VolumeManagerFactory {

	static VolumeManager sVolumeManager;
	
	public static VolumeManager newInstance(Context context)  {
		return new VolumeManagerImpl();
	}
	
	public static VolumeManager getInstance(Context context) {
		if(sVolumeManager == null) {
			sVolumeManager = newInstance(context);
		}
		return sVolumeManager;
	}

}
