/*
 * File helpers for copying, writing and recursively deleting on the local file system, reporting
 * most failures through printed stack traces or Logger instead of exceptions. copyRawResource
 * feeds writeStreamToFile, and deleteDirectory and clearDirectory call each other to empty a tree
 * before removing its folders.
 */
package com.my.util;

import android.content.Context;

import com.my.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	private final static String TAG = "FileUtils";

    // 拷贝文件
    public static void copyFile(File src, File dest) throws IOException {
        // Any existing destination is deleted and recreated, so the copy replaces it and never
        // appends.
        if (dest.exists()) {
            dest.delete();
        }
        dest.createNewFile();
        FileInputStream fileIn = new FileInputStream(src);
        BufferedInputStream bufferIn = new BufferedInputStream(fileIn);

        FileOutputStream fileOut = new FileOutputStream(dest);
        BufferedOutputStream bufferOut = new BufferedOutputStream(fileOut);
        int BUFFER_SIZE = 5120;
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = bufferIn.read(buffer)) != -1) {
            bufferOut.write(buffer, 0, count);
        }

        // Pushes the last buffered bytes out before the streams are closed.
        bufferOut.flush();

        bufferIn.close();
        bufferOut.close();
        fileOut.close();
        fileIn.close();
    }

	//写入文件
    public static void writeString(String Path,String w_String,boolean is_append) {
        try {
            FileOutputStream fout = null;
            fout = new FileOutputStream(Path, is_append);
            // getBytes uses the platform default charset, and with is_append false the file is
            // truncated first; errors are only logged.
            byte[] bytes = w_String.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 从raw目录将资源复制到sdcard
     *
     * @param context
     * @param id
     * @param filename
     */
    public static void copyRawResource(Context context, int id, String filename, String saveDir) {
        // 打开raw原始文件对象
        InputStream inputStream = context.getResources().openRawResource(

                id);
        // 文件保存目录
        File filePath = new File(saveDir);
        if (!filePath.exists()) {
            // 文件夹不存在，新建文件夹
            filePath.mkdirs();
        }
        // The name is appended directly, so saveDir must end with a separator, e.g. "dir/" plus
        // "a.txt" gives "dir/a.txt".
        String entirePath = saveDir + filename;
        writeStreamToFile(entirePath, inputStream);

    }

    /**
     * 将数据流写入文件
     *
     * @param path
     * @param inputStream
     */
    public static void writeStreamToFile(String path, InputStream inputStream) {
        // 文件
        File file = new File(path);
        try {
            // An existing file is left untouched, and the stream is then neither read nor closed,
            // so it stays with the caller.
            if (!file.exists()) { // 文件不存在时，创建文件
                FileOutputStream outputStream = new FileOutputStream(file);
                // 新建byte数组，长度不能为0，否则读取永远不会结束
                byte[] bytes = new byte[Math.max(inputStream.available(), 1024)];
                // available() only sizes the buffer; the loop below reads until -1 whatever that
                // size is.
                int i = 0;
                // file文件通过输出流写入到bytes上
                while((i = inputStream.read(bytes)) != -1){
                    outputStream.write(bytes, 0, i);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 删除指定目录下文件及目录
	 * 
	 * @param fileSource
	 *            String
	 */
	public static void deleteDirectory(String fileSource) {
		try {
			clearDirectory(fileSource);
			String filePath = fileSource;
			File myFolderPath = new File(filePath);
			// After clearing, the folder is renamed to its path plus "temp" and that name is
			// deleted; File.delete removes a folder only once it is empty.
			File to = new File(myFolderPath.getPath()+"temp");
			myFolderPath.renameTo(to);
			to.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 递归清空文件夹
	 * 
	 * @param fileSource
	 * @return
	 */
	public static boolean clearDirectory(String fileSource) {
		boolean flag = false;
		File file = new File(fileSource);
		// Missing paths and plain files return false without touching anything.
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {

			// Avoids a doubled separator when fileSource already ends with one.
			if (fileSource.endsWith(File.separator)) {
				temp = new File(fileSource + tempList[i]);
			} else {
				temp = new File(fileSource + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				// Files are likewise renamed to their name plus "temp" before deletion.
				File to = new File(temp.getPath()+"temp");
				temp.renameTo(to);
				to.delete();
			}
			if (temp.isDirectory()) {
				// Recursion empties the subfolder, then deleteDirectory clears it again and
				// removes it; true means at least one subfolder was found.
				clearDirectory(fileSource + "/" + tempList[i]);
				deleteDirectory(fileSource + "/" + tempList[i]);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		} else {
			// Returns true whenever the file existed, whatever delete returned.
			file.delete();
		}
		return true;
	}
	/**
	 * 判断文件知否存在
	 * @param filePath
	 */
	public static boolean isExistingFile(String filePath) {
		if(filePath==null){
			return false;
		}
		File file=new File(filePath);
		// Directories give false; only existing regular files count.
		if(file.exists()&&file.isFile()){
			return true;
		}else{
			return false;
		}
	}

}
