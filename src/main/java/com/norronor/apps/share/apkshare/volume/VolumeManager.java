/*
 * Contract for listing storage volumes, choosing one, checking paths against rejected mount
 * points, and rebuilding.
 */
package com.norronor.apps.share.apkshare.volume;

import java.util.List;

public interface VolumeManager {

	List<Volume> getVolumeList();

	Volume getBestVolume();
	
	boolean isPathInBadMountPoint(String path);

	String getDebugInfo();

	void refresh();

}
