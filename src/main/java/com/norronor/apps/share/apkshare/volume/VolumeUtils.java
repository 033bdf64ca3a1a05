/*
 * Static helpers for storage paths and sizes. They map a file path to the volume that contains it
 * and join path parts with one slash. They read a file into a string and query StatFs for total
 * and free bytes, formatting byte counts as text. They probe whether a directory is writable by
 * creating and then deleting a directory, and check whether the last element of a path is a
 * symbolic link.
 */
package com.norronor.apps.share.apkshare.volume;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class VolumeUtils {

	public static final String WRITABLE_TESTING_DIR = ".testing_volume_writable_dir_useless";

	/**
	 * Slashes are appended to both sides so "/mnt/sdcard2/x" does not match "/mnt/sdcard". With
	 * volumes "/mnt/sdcard" and "/mnt/sdcard/external_sd", the path
	 * "/mnt/sdcard/external_sd/a.apk" matches both, and the longer one is returned. The result is
	 * null when nothing matches.
	 */
	public static Volume getVolumeByPath(List<Volume> vList, String path) {
		int size = vList.size();

		Volume matchedVolume = null;
		if (!path.endsWith("/")) {
			path += "/";
		}
		for (int i = 0; i < size; i++) {
			Volume tempVolume = vList.get(i);
			String tempRealPath = tempVolume.getMountPoint();
			if (!tempRealPath.endsWith("/")) {
				tempRealPath += "/";
			}

			if (path.startsWith(tempRealPath)) {
				// always select 'deepest' parent path
				if (matchedVolume == null) {
					matchedVolume = tempVolume;
				} else {
					if (tempVolume.getMountPoint().length() > matchedVolume.getMountPoint().length()) {
						matchedVolume = tempVolume;
					}
				}
			}
		}

		return matchedVolume;
	}

	/**
	 * Read errors are only logged, so the result may be empty or partial rather than an exception.
	 */
	public static String getFileContent(File file) {
		byte[] keyBuffer = new byte[1024];
		FileInputStream fileInputStream = null;
		StringBuilder result = new StringBuilder();
		try {
			fileInputStream = new FileInputStream(file);
			int readCount;
			while ((readCount = fileInputStream.read(keyBuffer)) > -1) {
				result.append(new String(keyBuffer, 0, readCount));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result.toString();
	}

	/**
	 * Yields exactly one slash at the join: ("/sdcard", "/a/b") gives "/sdcard/a/b", and
	 * ("/sdcard/", "a") gives "/sdcard/a".
	 */
	public static String buildFullPath(String volumePath, String volumeFile) {
		String fullPath = volumePath;
		if (!fullPath.endsWith("/")) {
			fullPath += "/";
		}
		if (volumeFile.startsWith("/")) {
			volumeFile = volumeFile.substring(1);
		}
		fullPath += volumeFile;

		return fullPath;
	}

	public static boolean isGEKitkat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isGTFroyo() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
	}

	/**
	 * 获取手机内部存储空间，以byte为单位
	 */
	public static long getTotalPhoneStorageSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// The int block values widen to long before the multiply, so 4096-byte blocks times
		// 1,000,000 blocks gives 4,096,000,000 without overflow.
		return totalBlocks * blockSize;
	}

	public static long getAvailPhoneStorageSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	public static long getTotalExternalStorageSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();

			return blockSize * totalBlocks;
		} catch (Exception e) {
		}

		// Failure gives 0 here but -1 in getAvailExternalStorageSize.
		return 0;
	}

	public static long getAvailExternalStorageSize(String path) {

		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			return blockSize * availableBlocks;
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Uses binary units: 1,572,864 bytes is 1.5MB, and anything under 1 MB, including 0, is shown
	 * in KB.
	 */
	public static String formatSize(long size) {

		if (size >= 1073741824L) {
			return formatDecimal(size / 1073741824.0, 1) + "GB";
		}
		if (size >= 1048576L) {
			return formatDecimal(size / 1048576.0, 1) + "MB";
		}
		if (size < 1048576L) {
			return formatDecimal(size / 1024.0, 1) + "KB";
		}

		return "";
	}

	public static String formatDecimal(double d, int scale) {
		// BigDecimal(double) keeps the exact binary value, so HALF_DOWN rounds down only on exact
		// ties such as 1.25, which becomes 1.2.
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
		return String.valueOf(bd);
	}

	/**
	 * A leftover test directory is deleted first, and if that fails (for example because it is not
	 * empty) the result is false. Otherwise both the mkdirs and the delete must succeed.
	 */
	public static boolean isDirWritable(String dirPath) {
		File testTargetPath = new File(buildFullPath(dirPath, WRITABLE_TESTING_DIR));
		boolean deleteTargetOK = true;
		if ((testTargetPath.exists())) {
			deleteTargetOK = testTargetPath.delete();
		}

		if (!deleteTargetOK) {
			return false;
		}

		boolean mkdirsRet = testTargetPath.mkdirs();
		if (mkdirsRet) {
			mkdirsRet = testTargetPath.delete();
		}

		return mkdirsRet;
	}

	/**
	 * 检查指定的文件是否存在链接问题
	 *
	 * @param path
	 */
	public static boolean isSymLink(String path) {
		File canonical = null;
		File storage = new File(path);

		// A path with no parent, such as a bare name, is reported as not a link.
		if (storage.getParent() == null) {
			return false;
		}

		try {
			// Only the parent is resolved first, so just the last element is tested.
			// "/sdcard/link" pointing to "/data/x" resolves away from "/sdcard/link" and gives
			// true, while links in parent directories do not count.
			canonical = new File(storage.getParentFile().getCanonicalFile(), storage.getName());
			return !canonical.getCanonicalFile().equals(canonical.getAbsoluteFile());
		} catch (IOException e) {
			return false;
		}
	}
}
