/*
 * Holds one storage location: its label, its mount point path, whether it is removable, and a
 * writable flag that starts true until a caller sets it.
 */
package com.norronor.apps.share.apkshare.volume;

public class Volume {

	private String mLabel;
	private String mMountPoint;
	private boolean mRemovable;
	private boolean mWritable = true;

	public Volume(String label, String mountPoint, boolean removable) {
		mLabel = label;
		mMountPoint = mountPoint;
		mRemovable = removable;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getMountPoint() {
		return mMountPoint;
	}
	
	/**
	 * Appends a slash only when it is missing, so "/mnt/sdcard" becomes "/mnt/sdcard/" while
	 * "/mnt/sdcard/" is returned unchanged.
	 */
	public String getMountPointEndedWithSlash() {
		return getMountPoint().endsWith("/") ? getMountPoint() : getMountPoint() + "/";
	}

	public void setMountPoint(String mountPoint) {
		mMountPoint = mountPoint;
	}

	@Override
	public String toString() {
		return "label: " + getLabel() + ", mount point: " + getMountPoint()
				+ ", removable: " + isRemovable();
	}

	public boolean isRemovable() {
		return mRemovable;
	}

	public boolean isWritable() {
		return mWritable;
	}

	public void setWritable(boolean writable) {
		mWritable = writable;
	}

}
