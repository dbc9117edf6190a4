/*
 * Reads and writes files on Android external storage, returning false or null on failure instead
 * of throwing, with the stack trace printed. Every path is the storage root, then the caller's
 * dir, then File.separator and the file name; for example, dir "/logs" and name "a.txt" give root
 * + "/logs/a.txt", and an empty dir puts the file directly under the root. Write methods first
 * check the mounted state and compare the payload size with getSDAvailableSize. Then creatSDDir
 * and createFileInSDCard prepare the target, the bytes are streamed, and the stream is closed in
 * finally.
 */
package org.soltazo.sdcard;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdCardUtils {

	private static String SDCardRoot;
	private int FILESIZE = 4096;

	public SdCardUtils(){
		// 得到当前外部存储设备的目录
		// File.separator Unix 与 mac /  windows \
		SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		
	}

	/**
	 * 判断 SD Card 是否为可用
	 */
	public static boolean isExternalStorageReady() {
	    // Only MEDIA_MOUNTED counts as ready, so storage mounted read-only is reported as
	    // unavailable.
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 获取 SD Card 的位置，不可用时返回 null
	 */
	public static String getExternalStoragePath() {
	    return isExternalStorageReady() ? Environment.getExternalStorageDirectory().getPath() : null;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public static File createFileInSDCard(String dir, String fileName) throws IOException {
	    File file = new File(getExternalStoragePath() + dir + File.separator + fileName);
	    // createNewFile returns false without error when the file already exists, so an existing
	    // file is reused and truncated when a FileOutputStream is opened on it.
	    file.createNewFile();
	    return file;
	}

	/**
	 * 在SD卡上创建文件夹
	 */
	public static File creatSDDir(String dir) {
	    File dirFile = new File(getExternalStoragePath() + dir);
	    if (!dirFile.exists()) {
	        // mkdirs also creates missing parents; its result is ignored, so a failed creation
	        // shows up only as an IOException when the file is created below it.
	        dirFile.mkdirs();
	    }
	    return dirFile;
	}

	/**
	 * 判断文件是否存在
	 */
	public static boolean isFileExist(String dir, String fileName) {
	    File file = new File(getExternalStoragePath() + dir + File.separator + fileName);
	    return file.exists();
	}

	/**
	 * 获取文件Path
	 */
	public static String getFilePath(String dir, String fileName) {
	    return getExternalStoragePath() + dir + File.separator + fileName;
	}

	/**
	 * 获取SD可用容量
	 */
	public static long getSDAvailableSize() {
		long nAvailaBlock = 0;
		long nBlocSize = 0;
		long nSDFreeSize = 0;
		// Returns 0 when no card is mounted.
		if (isExternalStorageReady()) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// 获取每个Block的大小
			nBlocSize = statfs.getBlockSize();
			// 获取可供程序使用的Block数量
			nAvailaBlock = statfs.getAvailableBlocks();
			// The product is taken in long to avoid int overflow: 4096-byte blocks times 2,000,000
			// available blocks is 8,192,000,000 bytes, beyond Integer.MAX_VALUE.
			nSDFreeSize = nAvailaBlock * nBlocSize;
		}
		return nSDFreeSize;
	}

	/**
	 * 将字节数据写入到SD卡根目录中
	 */

	public static boolean write2SD(String fileName, byte[] input) {
		boolean isSuccesss = false;
		if (input != null) {
			OutputStream output = null;
			try {
				// The >= refuses a payload exactly equal to the free space: 1000 bytes with 1000
				// free returns false. The early return still runs finally, where output is null.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						|| input.length >= getSDAvailableSize()) {
					return false;
				}
				File file = createFileInSDCard("", fileName);
				output = new BufferedOutputStream(new FileOutputStream(file));
				output.write(input);
				output.flush();
				isSuccesss = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return isSuccesss;
	}

	/**
	 * 将字符串写入到SD卡的指定的目录中
	 */

	public static boolean write2SD(String dir, String fileName, String input) {
		// getBytes uses the platform default charset, and a null string throws
		// NullPointerException here instead of returning false like the byte[] overload.
		return write2SD(dir, fileName, input.getBytes());
	}

	/**
	 * 将字节数据写入到SD卡的指定的目录中
	 */
	public static boolean write2SD(String dir, String fileName, byte[] input) {
		boolean isSuccesss = false;
		if (input != null) {
			OutputStream output = null;
			try {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						|| input.length >= getSDAvailableSize()) {
					return false;
				}

				// 创建文件夹
				creatSDDir(dir);

				// 创建文件
				File file = createFileInSDCard(dir, fileName);

				// The directory is created before the file because createNewFile throws
				// IOException when the parent directory is absent.
				output = new BufferedOutputStream(new FileOutputStream(file));
				output.write(input);
				output.flush();
				isSuccesss = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return isSuccesss;
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public static File write2SDFromInput(String fileName, InputStream input) {
		int numRead;

		File file = null;
		OutputStream output = null;

		try {
			// available() only estimates the bytes readable without blocking, so the free-space
			// check covers that estimate while the loop below copies until end of stream.
			int availableSize = input.available();
			if (isExternalStorageReady() && availableSize < getSDAvailableSize()) {
				file = createFileInSDCard("", fileName);
				output = new BufferedOutputStream(new FileOutputStream(file));
				
				byte[] buffer = new byte[4096];
				while ((numRead = input.read(buffer)) != -1) {
					// Only numRead bytes are written, so a final partial chunk is not padded with
					// leftover buffer contents.
					output.write(buffer, 0, numRead);
				}
				output.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
			// The file created by createFileInSDCard may stay on disk even though null is
			// returned.
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Null when the state check or the size check fails, or when creating or writing the file
		// throws.
		return file;
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡的指定的目录中
	 */
	public static File write2SDFromInput(String dir, String fileName, InputStream input) {
		int numRead;

		File file = null;
		OutputStream output = null;

		try {
			int availableSize = input.available();
			// Same flow as the root-level overload, except that creatSDDir builds the target
			// directory before the file is created.
			if (isExternalStorageReady() && availableSize < getSDAvailableSize()) {

				// 创建文件夹
				creatSDDir(dir);

				// 创建文件
				file = createFileInSDCard(dir, fileName);

				output = new BufferedOutputStream(new FileOutputStream(file));

				byte[] buffer = new byte[4096];
				while ((numRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, numRead);
				}
				output.flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return file;
	}

	/**
	 * Sizes the array from available() and fills it with a single read call; a missing file or an
	 * IOException yields null.
	 */
	public static byte[] readFromSD(String dir, String fileName) {
		InputStream input = null;
		byte[] data = null;
		File file = new File(getExternalStoragePath() + dir + File.separator + fileName);
		if (file.exists()) {
			try {
				input = new BufferedInputStream(new FileInputStream(file));
				data = new byte[input.available()];
				input.read(data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				data = null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return data;
	}

}
