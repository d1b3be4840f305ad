/*
 * Checks external storage state and free space, logging failures through DebugLog.
 */
package com.my.util;

import android.os.Environment;
import android.os.StatFs;

import com.my.util.log.DebugLog;

public class StorageUtils {

    public static boolean isSdCardMounted() {
		String state = null;
		try {
		// A thrown exception leaves state null, which reports not mounted.
		state = Environment.getExternalStorageState();} catch (Exception e) {
				 DebugLog.error("iflytts_SDCardHelper","",e);
		 }
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 计算跟路径下的剩余空间
	 * 
	 * @return 剩余的空间
	 */
	public static long getAvailableSpace(String path) {
		int blockSize = 0;
		int availableBlocks = 0;
		try {
			StatFs stat = new StatFs(path);
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
			DebugLog.debug("iflytts_SDCardHelper",path + " blockSize="+blockSize+" availableBlocks="+availableBlocks);
		} catch (Exception e) {
				DebugLog.error("iflytts_SDCardHelper","getAvailableSpace",e);
		}
		
		// 4L makes the product a long, avoiding int overflow. Four blocks are held back, so 3 free
		// blocks of 4096 give -4096, which is clamped to 0; a failed StatFs also gives 0.
		long res = blockSize * (availableBlocks - 4L);
		if (res < 0) {
			res = 0;
		}
		return res;
	}
}
