/*
 * Builds a list of storage volumes from several sources and picks the one to use. The constructor
 * and refresh both call initVolumes, which loads /proc/mounts, clears the cached lists, and
 * rebuilds them in order: all volumes, removable ones, removable paths containing "sd", then those
 * also containing "ext". A source accepts a candidate only if its path exists, is not already
 * listed after symlink resolution, and appears in /proc/mounts. So the first source to report a
 * path sets its label and removable flag. getBestVolume prefers a writable removable volume.
 */
package com.norronor.apps.share.apkshare.volume;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VolumeManagerImpl implements VolumeManager {

	public static final String TAG = "VolumeManagerImpl";
	
	public static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	public static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

	public static final String EMULATED_LEGACY_PATH = "/storage/emulated/legacy";
	
	/**
	 * Each /proc/mounts line holds space-separated fields (device, mount point, type, options...),
	 * which isMounted and parseExtSDFromMountInfo rely on.
	 */
	public static final String MOUNT_INFO_FILE_PATH = "/proc/mounts";

	public static final String ECLAIR_VOLUME_CONFIG_FILE_PATH = "/etc/vold.conf";
	public static final String FROYO_VOLUME_CONFIG_FILE_PATH = "/etc/vold.fstab";

	/**
	 * Mount points from the vold.conf sdcard block whose path did not exist; only
	 * parseEclairVolumeConfigFile adds to it, and isPathInBadMountPoint and the debug report read
	 * it.
	 */
	private List<String> mBadVolumeList = null;

	/**
	 * Regular expressions for mount paths treated as removable cards; \\d* lets /storage/sdcard0
	 * and /storage/sdcard1 both match. parseExtSDFromMountInfo wraps each one in whitespace so it
	 * must match a whole field.
	 */
	private String mExtSDPatterns[] =
		{
			"/storage/sdcard\\d*"               // /storage/sdcard0
			,"/storage/extSdCard"				// /storage/extSdCard
			,"/mnt/sdcard\\d*"                  // /mnt/sdcard0
			,"/mnt/ext_card"					// /mnt/ext_card
			,"/mnt/sdcard_ext"					// /mnt/sdcard_ext
			,"/mnt/external_sd"					// /mnt/external_sd
			,"/mnt/sdcard/external_sd"			// /mnt/sdcard/external_sd
			,"/mnt/sdcard/sdcard\\d*"
			,"/storage/removable/sdcard\\d*"
			,"/mnt/ext_sdcard"
			,"/Removable/MicroSD"
			,"/Removable/SD"
		};

	/**
	 * Log of each candidate that checkMountPoint rejects; it is reset whenever the volume list is
	 * rebuilt and is shown by getDebugInfo.
	 */
	private StringBuffer mMountPointCheckHistory = null;

	/**
	 * Raw /proc/mounts lines; an empty list (unreadable file) makes isMounted accept every path.
	 */
	private List<String> mProcMountList = null;

	/**
	 * Lazily built caches that initVolumes nulls so the getters rebuild them. The removable
	 * sublists hold the same Volume objects as mVolumeList.
	 */
	private List<Volume> mVolumeList = null;
	private List<Volume> mRemovableVolumeList = null;

	private List<Volume> mRemovableSDVolumeList = null;
	private List<Volume> mRemovableExtSDVolumeList = null;

	public VolumeManagerImpl() {
		initVolumes();
	}

	/**
	 * Order matters: mount info must be loaded before getVolumeList runs its isMounted checks, and
	 * each sublist getter reads the list built just before it. For example,
	 * getRemovableSDMountPoints iterates mRemovableVolumeList without building it.
	 */
	private void initVolumes() {
		
		loadProcMountInfo();
		
		mVolumeList = null;
		mRemovableVolumeList = null;
		mRemovableSDVolumeList = null;
		mRemovableExtSDVolumeList = null;
		
		getVolumeList();
		getRemovableMountPoints();
		getRemovableSDMountPoints();
		getRemovableExtSDMountPoints();
	}

	@Override
	public List<Volume> getVolumeList() {

		if(mVolumeList == null) {
			
			// Sources run in a fixed order, and each skips paths already listed, so the earlier
			// source wins. For example, a path from SECONDARY_STORAGE stays removable even if
			// vold.fstab later lists it with a partition number.
			mVolumeList = new ArrayList<Volume>();
			// The bad list and the check log are recreated here, so they describe only this build.
			mBadVolumeList = new ArrayList<String>();
			mMountPointCheckHistory = new StringBuffer();
			
			// get storage from env variable
			getStorageFromEnv();
			
			// get storage from config file /etc/vold.fstab
			parseFroyoVolumeConfigFile();
	
			// get storage from config file /etc/vold.conf
			// return only 1 path
			parseEclairVolumeConfigFile();
	
			// get storage from android api
			// getExternalStorageDirectory()
			getStorageByAPI();
	
			// get extSDcard from /proc/mounts
			parseExtSDFromMountInfo();
		}
		return mVolumeList;
	}

	/**
	 * Adds the primary external storage directory reported by Environment. The trailing slash is
	 * trimmed first so that the existence, duplicate and /proc/mounts checks compare the same form
	 * of the path.
	 */
	private void getStorageByAPI() {
		
		File externalFileDir = Environment.getExternalStorageDirectory();
		if(externalFileDir != null) {

			String mountPoint = removeSlashAtEnd(externalFileDir.getAbsolutePath());

			if(checkMountPoint(mountPoint)) {

				if(VolumeUtils.isSymLink(mountPoint)) {
					mountPoint = getSymLinkRealPath(mountPoint);
				}
	
				if(isMountPointExists(mountPoint) == false) {
					if(isMounted(mountPoint)) {
						
						Volume volume;
						// Environment.isExternalStorageRemovable exists only from API level 9;
						// when VolumeUtils.isGTFroyo is false, the volume is recorded as not
						// removable.
						if (VolumeUtils.isGTFroyo()) {
							// The resolved path is stored, the one the duplicate check used, so a
							// later source does not add the same storage again.
							volume = new Volume("", mountPoint, Environment.isExternalStorageRemovable());
						} else {
							volume = new Volume("", mountPoint, false);
						}
						// Writability is probed per volume so getBestVolume can skip read-only
						// storage.
						volume.setWritable(VolumeUtils.isDirWritable(volume.getMountPoint()));
						mVolumeList.add(volume);
					}
				}
			}
		}
	}

	/**
	 * SECONDARY_STORAGE is a colon-separated list, so "/storage/sdcard1:/storage/usbdisk" gives
	 * two candidates, each marked removable. An unset variable adds nothing.
	 */
	private void getStorageFromEnv() {
		
		String path = System.getenv(ENV_SECONDARY_STORAGE);
		if (path == null) {
			return;
		}

		String[] parts = path.split(":");
		for (String mountPoint : parts) {
			mountPoint = removeSlashAtEnd(mountPoint);
			if (checkMountPoint(mountPoint)) {
				if (VolumeUtils.isSymLink(mountPoint)) {
					mountPoint = getSymLinkRealPath(mountPoint);
				}
				
				if (isMountPointExists(mountPoint) == false) {
					if (isMounted(mountPoint)) {
						Volume volume = new Volume("", mountPoint, true);
						volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
						mVolumeList.add(volume);
					}
				}
			}
		}
	}


	/**
	 * Reads the whole file into one string because the volume_sdcard block can span lines. Only
	 * the first such block and its first mount_point entry are used. A path that does not exist is
	 * recorded as bad rather than just skipped.
	 */
	private void parseEclairVolumeConfigFile() {
		
		if (!new File(ECLAIR_VOLUME_CONFIG_FILE_PATH).exists()) {
			return;
		}

		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
					ECLAIR_VOLUME_CONFIG_FILE_PATH))));
			
			String line;
			StringBuilder buffer = new StringBuilder();
			
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
			}

			// Regex of the volume_sdcard block
			Pattern SDCardPattern = Pattern.compile(
							"volume_sdcard\\s*\\{(.*?)\\}",
							Pattern.DOTALL);
			// Get the sd card data block
			Matcher matcher = SDCardPattern.matcher(buffer.toString());
			
			if (matcher.find()) {
				String SDCardBlock = matcher.group(1);
				
				Pattern mountPointPattern = Pattern.compile("mount_point\\s+([^\\s]+)");
				Matcher mpMatcher = mountPointPattern.matcher(SDCardBlock);
				if(mpMatcher.find()) {
					String mountPoint = removeSlashAtEnd(mpMatcher.group(1));
					if(checkMountPoint(mountPoint)) {
						
						if(VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint);
						}
						
						if(isMountPointExists(mountPoint) == false) {
							if(isMounted(mountPoint)) {
								// Excludes /storage/emulated/legacy even when it is mounted.
								if(mountPoint.equals(EMULATED_LEGACY_PATH) == false) {
									Volume volume = new Volume("", mountPoint, false);
									volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
	
									mVolumeList.add(volume);
								}
							}
						}
					} else {
						mBadVolumeList.add(mountPoint);
					}
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Scans lines of the form "dev_mount <label> <mount point> <part> ..."; group 1 becomes the
	 * label and group 2 the mount point. Group 3 sets removability: "auto" gives true, and
	 * anything else, such as a partition number, gives false.
	 */
	private void parseFroyoVolumeConfigFile() {

		if (!new File(FROYO_VOLUME_CONFIG_FILE_PATH).exists()) {
			return;
		}

		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
					FROYO_VOLUME_CONFIG_FILE_PATH))));
			
			String line;
			
	        // The trailing \\s+ requires a fourth field, so a line with only three fields after
	        // dev_mount is ignored. Lines are trimmed first so leading spaces do not defeat the ^
	        // anchor.
	        Pattern p = Pattern.compile("^dev_mount\\s+([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s+");
	        
			while ((line = reader.readLine()) != null) {

	            line = line.trim();
	            Matcher m = p.matcher(line);
	            if (m.find()) {

					String mountPoint = m.group(2);

					// Cuts the mount point field at its first colon, so "/mnt/sdcard:x" becomes
					// "/mnt/sdcard"; with pos > 0, a field that starts with a colon is kept whole.
					int pos = mountPoint.indexOf(":");
					if (pos > 0) {
						mountPoint = mountPoint.substring(0, pos);
					}
					mountPoint = removeSlashAtEnd(mountPoint);

					if(checkMountPoint(mountPoint)) {
						
						if(VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint);
						}
						
						if(isMountPointExists(mountPoint) == false) {
							if(isMounted(mountPoint)) {
								if(mountPoint.equals(EMULATED_LEGACY_PATH) == false) {
									Volume volume = new Volume(m.group(1), mountPoint, m.group(3).equals("auto"));
									volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
									mVolumeList.add(volume);
								}
							}
						}
					}
	            }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Tests every /proc/mounts line against every pattern, so one line can yield several
	 * candidates. Each passes the same existence, duplicate and mounted checks and is added as
	 * removable.
	 */
	private void parseExtSDFromMountInfo() {

		// compile regex pattern
		Pattern[] patterns = new Pattern[mExtSDPatterns.length];
		for (int p = 0; p < mExtSDPatterns.length; p++) {
			// For example, "/mnt/sdcard\\d*" becomes "\\s(/mnt/sdcard\\d*)\\s", which matches "
			// /mnt/sdcard1 " in "dev /mnt/sdcard1 vfat rw 0 0" but not "/mnt/sdcard1/sub", because
			// the next character must be whitespace.
			patterns[p] = Pattern.compile("\\s(" + mExtSDPatterns[p].trim() + ")\\s");
		}
		
		for (String line : mProcMountList) {
			for (int p = 0; p < patterns.length; p++) {
				Matcher m = patterns[p].matcher(line);
				if (m.find()) {
					String mountPoint = m.group(1);
					mountPoint = removeSlashAtEnd(mountPoint);
					if(checkMountPoint(mountPoint)) {
						
						if(VolumeUtils.isSymLink(mountPoint)) {
							mountPoint = getSymLinkRealPath(mountPoint);
						}

						if(isMountPointExists(mountPoint) == false) {
							if(isMounted(mountPoint)) {
								Volume volume = new Volume("", mountPoint, true);
								volume.setWritable(VolumeUtils.isDirWritable(mountPoint));
								mVolumeList.add(volume);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the field itself, not a copy; a rebuild replaces it with a new list.
	 */
	public List<String> getBadMountPointList() {
		return mBadVolumeList;
	}
	
	/**
	 * Trims at most one trailing slash, so "/mnt/sdcard//" becomes "/mnt/sdcard/".
	 */
	public String removeSlashAtEnd(String mountPoint) {
		
		if(mountPoint.endsWith("/")) {
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
		}
		
		return mountPoint;
	}

	/**
	 * Uses exact string comparison, so "/mnt/sdcard" and "/mnt/sdcard/" count as different;
	 * callers normalise slashes and symlinks first.
	 */
	public boolean isMountPointExists(String mountPoint) {
		int len = mVolumeList.size();
		for (int i = 0; i < len; i++) {
			Volume volume = mVolumeList.get(i);
			if (volume.getMountPoint().equals(mountPoint)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isPathInBadMountPoint(String path) {
		
		int len = mBadVolumeList.size();
		
		Volume volume = VolumeUtils.getVolumeByPath(mVolumeList, path);
		boolean validPath = true;
		
		for(int i = 0; i < len; i++) {
			String mountPoint = mBadVolumeList.get(i);
			// The added slash stops "/mnt/sd" from matching "/mnt/sdcard/x".
			if(mountPoint.endsWith("/") == false) {
				mountPoint += "/";
			}
			if(path.startsWith(mountPoint)) {
				
				// volume that contains the path
				if(volume != null) {
					String volumePath = volume.getMountPoint();
					if(volumePath.endsWith("/") == false) {
						volumePath += "/";
					}
					
					// the bad mount point lies deeper than the volume mount point
					if(volumePath.length() < mountPoint.length()) {
						validPath = false;
						break;
					}
				} else {
					validPath = false;
					break;
				}
				// Only the first bad mount point that prefixes the path is examined, even when the
				// path is judged valid.
				break;
			}
		}
		
		return !validPath;
	}

	/**
	 * Matches the path as a whole space-delimited field of any line, so "/mnt/sdcard" matches "
	 * /mnt/sdcard vfat" but not " /mnt/sdcard2 vfat".
	 */
	private boolean isMounted(String mountPoint) {
		
		// remove last slash to ensure that substring match
		if(mountPoint.endsWith("/")) {
			mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
		}
		
		if (mProcMountList.size() > 0) {
			int len = mProcMountList.size();
			mountPoint = " " + mountPoint + " ";
			for (int i = 0; i < len; i++) {
				
				String line = mProcMountList.get(i);
				
				if (line.contains(mountPoint)) {
					return true;
				}
			}
		} else {
			// if cant read mount info, return the mount point seems to be mounted
			return true;
		}

		return false;
	}

	/**
	 * Replaces the list before reading, so a failed read leaves it empty or partly filled instead
	 * of holding old contents; errors are only printed.
	 */
	private void loadProcMountInfo() {

		mProcMountList = new ArrayList<String>();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(MOUNT_INFO_FILE_PATH));
			String line;
			while ((line = reader.readLine()) != null) {
				mProcMountList.add(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rejoins the raw /proc/mounts lines, one newline each, for the debug report.
	 */
	public String getProcMountInfo() {
		StringBuilder buffer = new StringBuilder();
		
		if(mProcMountList != null) {
			int len = mProcMountList.size();
			for (int i = 0; i < len; i++) {
				buffer.append(mProcMountList.get(i) + "\n");
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Filters mVolumeList by the removable flag and keeps discovery order; it reads mVolumeList
	 * directly, which the constructor has already built.
	 */
	public List<Volume> getRemovableMountPoints() {
		
		if (mRemovableVolumeList == null) {
			
			int len = mVolumeList.size();
			
			mRemovableVolumeList = new ArrayList<Volume>();
			for (int i = 0; i < len; i++) {
				Volume v = mVolumeList.get(i);
				if (v.isRemovable()) {
					mRemovableVolumeList.add(v);
				}
			}
		}
		return mRemovableVolumeList;
	}

	/**
	 * Keeps removable volumes whose mount point contains "sd" in any case: "/storage/extSdCard"
	 * and "/mnt/sdcard1" pass, "/mnt/usbdisk" does not.
	 */
	private List<Volume> getRemovableSDMountPoints() {
		if (mRemovableSDVolumeList == null) {
			mRemovableSDVolumeList = new ArrayList<Volume>();
			int len = mRemovableVolumeList.size();
			for (int i = 0; i < len; i++) {
				Volume v = mRemovableVolumeList.get(i);
				if (v.getMountPoint().toLowerCase().contains("sd")) {
					mRemovableSDVolumeList.add(v);
				}
			}
		}
		return mRemovableSDVolumeList;
	}

	/**
	 * Needs both "sd" and "ext": "/mnt/sdcard_ext" and "/storage/extSdCard" qualify, while
	 * "/mnt/sdcard1" does not.
	 */
	private List<Volume> getRemovableExtSDMountPoints() {
		if (mRemovableExtSDVolumeList == null) {
			mRemovableExtSDVolumeList = new ArrayList<Volume>();
			int len = mRemovableVolumeList.size();
			for (int i = 0; i < len; i++) {
				Volume v = mRemovableVolumeList.get(i);
				if (v.getMountPoint().toLowerCase().contains("sd") && 
						v.getMountPoint().toLowerCase().contains("ext")) {
					mRemovableExtSDVolumeList.add(v);
				}
			}
		}
		return mRemovableExtSDVolumeList;
	}

	/**
	 * Tries the narrowest list first and returns its first entry. With removable "/mnt/sdcard1"
	 * then "/storage/extSdCard", the second wins because it is in the ext-SD list. Returns null
	 * when nothing is removable, and does not check writability.
	 */
	public Volume getBestRemovabaleVolume() {
		List<Volume> volList = getRemovableExtSDMountPoints();
		if (volList.size() > 0) {
			return volList.get(0);
		}
		volList = getRemovableSDMountPoints();
		if (volList.size() > 0) {
			return volList.get(0);
		}
		volList = getRemovableMountPoints();
		if (volList.size() > 0) {
			return volList.get(0);
		}
		return null;
	}

	@Override
	public Volume getBestVolume() {
		Volume volume = getBestRemovabaleVolume();
		if(volume != null && volume.isWritable()) {
			return volume;
		}
		List<Volume> volumeList = getVolumeList();
		for(Volume aVolume : volumeList) {
			if(aVolume.isWritable()) {
				return aVolume;
			}
		}
		return null;
	}

	/**
	 * Logs each mount point, and the full description of those that isMounted still accepts.
	 */
	public void test() {
		Log.d(TAG, "---test---");
		for (Volume v : mVolumeList) {
			Log.d(TAG, v.getMountPoint());
			if (isMounted(v.getMountPoint())) {
				Log.d(TAG, v.toString());
			}
		}
	}
	
	@Override
	public String getDebugInfo() {

		String info = "\n--volume list--\n"; 
		for (Volume v : getVolumeList()) {
			info += "*";
			info += v.getMountPoint() + " ";
			info += v.isRemovable() + " ";
			info += v.isWritable() + " ";
			
			long availableSize = VolumeUtils.getAvailExternalStorageSize(v.getMountPoint());
			long totalSize = VolumeUtils.getTotalExternalStorageSize(v.getMountPoint());
			info += "(" + VolumeUtils.formatSize(availableSize)
					+ "/" + VolumeUtils.formatSize(totalSize)
					+ ")\n";
		}
		
		info += "\n--bad mount list--\n";
		for (String mountPoint : getBadMountPointList()) {
			info += "*" + mountPoint + "\n";
		}
		
		info += "\n--env--\n" + System.getenv(ENV_SECONDARY_STORAGE);
		
		info += "\n\n--check mount point log--\n";
		info += mMountPointCheckHistory.toString();
		
		File voldFstabFile = new File(FROYO_VOLUME_CONFIG_FILE_PATH);
		if(voldFstabFile.exists()) {
			info += "\n\n--" + FROYO_VOLUME_CONFIG_FILE_PATH + "--\n\n";
			info += VolumeUtils.getFileContent(voldFstabFile);
		}
		
		File voldConfFile = new File(ECLAIR_VOLUME_CONFIG_FILE_PATH);
		if(voldConfFile.exists()) {
			info += "\n\n--" + ECLAIR_VOLUME_CONFIG_FILE_PATH + "--\n\n";
			info += VolumeUtils.getFileContent(voldConfFile);
		}
		
		info += "\n\n--" + MOUNT_INFO_FILE_PATH + "--\n\n";
		info += getProcMountInfo();
		
		return info;
	}

	/**
	 * Existence test run before symlink resolution for every candidate; a missing path is logged,
	 * which needs the log that getVolumeList creates.
	 */
	public boolean checkMountPoint(String mountPoint) {
		if(new File(mountPoint).exists()) {
			return true;
		}
		mMountPointCheckHistory.append(mountPoint + ": file not exists\n");
		return false;
	}
	
	/**
	 * Canonicalises the parent directory, then the link, so a link /mnt/sdcard whose target is
	 * /storage/sdcard0 yields /storage/sdcard0. Returns null when there is no parent or
	 * canonicalisation throws.
	 */
	public String getSymLinkRealPath(String symLinkPath) {
		File symLinkFile = new File(symLinkPath);
		String parentPath = symLinkFile.getParent();
		if(parentPath != null) {
			File parentFile = new File(symLinkFile.getParentFile().getAbsolutePath());
			try {
				File realFile = new File(parentFile.getCanonicalFile(), symLinkFile.getName());
				return realFile.getCanonicalPath();
			} catch (IOException e) {
			}
		}
		return null;
	}

	@Override
	public void refresh() {
		initVolumes();
	}
}
