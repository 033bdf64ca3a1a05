/*
 * Builds the storage volume list on devices from KitKat on. It first takes a snapshot of the lines
 * in /proc/mounts, then adds the primary external storage, plus each entry of the
 * SECONDARY_STORAGE variable that the snapshot shows as mounted. getBestVolume picks from that
 * list, preferring a removable, writable volume. refresh repeats both steps in the same order. The
 * list object is cleared and reused, so a reference from getVolumeList sees the new contents.
 */
package com.norronor.apps.share.apkshare.volume;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VolumeManagerImpl4Kitkat implements VolumeManager {

	/**
	 * initVolumes only tells NOT_MOUNTED apart from the other two values; the read versus
	 * read-write split is not consulted there.
	 */
	private static enum MountStatus {
		NOT_MOUNTED, MOUNTED_READ, MOUNTED_READ_WRITE,
	}

	public final static String MOUNT_INFO_FILE_PATH = "/proc/mounts";

	public static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

	Context mContext;
	List<Volume> mVolumeList = new ArrayList<Volume>();

	/**
	 * Null until the first load. If the file cannot be read it is an empty list, and then every
	 * mount point reads as NOT_MOUNTED.
	 */
	private List<String> mProcMountList = null;

	public static VolumeManagerImpl4Kitkat newInstance(Context context) {
		return new VolumeManagerImpl4Kitkat(context);
	}

	public VolumeManagerImpl4Kitkat(Context context) {
		mContext = context;
		// Mount lines must be loaded before initVolumes, because getMountStatus reads
		// mProcMountList. refresh rereads the file, so a card inserted or removed since is seen.
		loadProcMountInfo();
		initVolumes();
	}

	private void loadProcMountInfo() {
		// A fresh list on each call means refresh replaces the old lines rather than appending to
		// them.
		mProcMountList = new ArrayList<String>();

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(MOUNT_INFO_FILE_PATH));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				mProcMountList.add(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private MountStatus getMountStatus(String mountPoint) {
		MountStatus mountStatus = MountStatus.NOT_MOUNTED;
		// The trailing slash is dropped so that "/storage/sdcard1/" matches the mount field
		// "/storage/sdcard1".
		if (mountPoint.endsWith("/")) {
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
		}

		int size = mProcMountList.size();
		// The spaces on both sides stop "/mnt/sd" from matching a line for "/mnt/sdcard". The
		// first matching line decides the status, and " rw" is searched anywhere in that line.
		String matchMountPoint = " " + mountPoint + " ";
		for (int i = 0; i < size; i++) {
			String line = mProcMountList.get(i);
			if (line.contains(matchMountPoint)) {
				if (line.contains(" rw")) {
					// 可读可写
					mountStatus = MountStatus.MOUNTED_READ_WRITE;
				} else {
					// 只读模式
					mountStatus = MountStatus.MOUNTED_READ;
				}
				break;
			}
		}

		return mountStatus;
	}

	@SuppressLint("NewApi")
	private void initVolumes() {
		// Clearing here keeps refresh from adding duplicate volumes.
		mVolumeList.clear();

		// add internal volume
		File internalFile = Environment.getExternalStorageDirectory();
		if (internalFile != null) {
			String internalPath = internalFile.getAbsolutePath();
			// The removable flag comes from the platform, and this volume is marked writable
			// without a probe.
			Volume internalVolume = new Volume("", internalPath, Environment.isExternalStorageRemovable());
			internalVolume.setWritable(true);
			mVolumeList.add(internalVolume);
		}

		File[] externals = mContext.getExternalFilesDirs(null);
		// Secondary storage is examined only when the platform reports more than one app-specific
		// external directory.
		if (externals.length > 1) {
			// check ENV_SECONDARY_STORAGE
			String envSecondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
			if (envSecondaryStorage != null) {
				// A value such as "/storage/sdcard1:/storage/usbdisk" yields two candidate mount
				// points.
				String[] secondaryStorageList = envSecondaryStorage.split(":");
				for (String mountPoint : secondaryStorageList) {
					MountStatus mountStatus = getMountStatus(mountPoint);
					if (mountStatus != MountStatus.NOT_MOUNTED) {
						// Secondary volumes are removable cards, whether mounted read-write or
						// read-only.
						Volume volume = new Volume("", mountPoint, true);
						volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
						mVolumeList.add(volume);
					}
				}
			}
		}
		mContext.getExternalCacheDirs();
	}

	@Override
	public List<Volume> getVolumeList() {
		return mVolumeList;
	}

	@Override
	public Volume getBestVolume() {
		// find first removable and writable
		for (Volume volume : mVolumeList) {
			if (volume.isRemovable() && volume.isWritable()) {
				return volume;
			}
		}

		// find first writable
		for (Volume volume : mVolumeList) {
			if (volume.isWritable()) {
				return volume;
			}
		}

		return null;
	}

	@Override
	public boolean isPathInBadMountPoint(String path) {
		return false;
	}

	@Override
	public String getDebugInfo() {
		StringBuffer output = new StringBuffer();
		output.append("\n--volume list--\n");
		for (Volume volume : mVolumeList) {
			output.append(volume.getMountPoint());
			output.append(" ");
			output.append(volume.isRemovable());
			output.append(" ");
			output.append(volume.isWritable());
			output.append(" (");
			// An unreadable volume reports -1 for free space and 0 for total.
			output.append(VolumeUtils.formatSize(VolumeUtils.getAvailExternalStorageSize(volume.getMountPoint())));
			output.append("/");
			output.append(VolumeUtils.formatSize(VolumeUtils.getTotalExternalStorageSize(volume.getMountPoint())));
			output.append(")\n");
		}

		output.append("\n--env--\n");
		String envSecondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
		if (envSecondaryStorage == null) {
			envSecondaryStorage = "null";
		}
		output.append(envSecondaryStorage);
		output.append("\n");

		output.append("\n--mount info--\n");
		if (mProcMountList != null) {
			for (String line : mProcMountList) {
				output.append(line);
				output.append("\n");
			}
		} else {
			output.append("null\n");
		}

		return output.toString();
	}

	@Override
	public void refresh() {
		// Mounts must be reloaded before initVolumes, or the status checks would use the old
		// snapshot.
		loadProcMountInfo();
		initVolumes();
	}
}
