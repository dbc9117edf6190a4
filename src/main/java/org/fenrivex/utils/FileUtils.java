/*
 * Wraps the SdCardUtils base methods behind the app's own names and path forms, and copies streams
 * into the app's private files directory. The SD helpers check first that storage is mounted where
 * noted. The copy helper returns the written File or null, so callers test the result instead of
 * catching exceptions.
 */
package org.fenrivex.utils;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.soltazo.sdcard.SdCardUtils;

/**
 * SdCardUtils plus the app's own forms: paths here are relative to the SD card root with no
 * leading separator ("eyeicon/a.apk"), and a files-dir fallback for when no card is mounted.
 */
public class FileUtils extends SdCardUtils {

	public static boolean isSDCardReady() {
		return isExternalStorageReady();
	}

	public static boolean isDirExist(String dir) {
		// With no card this returns false without calling isFileExist.
		return isSDCardReady() && isFileExist("", dir);
	}

	/**
	 * Null when no card is mounted.
	 */
	public static File createSDDir(String dir) {
		// Adds the leading separator that paths in this class leave out.
		return isSDCardReady() ? creatSDDir(File.separator + dir) : null;
	}

	public static File createSDFile(String path) throws IOException {
		File file = new File(getFilePath("", path));
		// Missing parent directories are created first; createNewFile keeps an existing file as it
		// is and only returns false.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	public static File createContextFile(Context context, String name) throws IOException {
		File file = new File(context.getFilesDir(), name);
		file.createNewFile();
		return file;
	}

	public static File write2ContextDirFromInput(Context context, String name, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			file = createContextFile(context, name);
			// Opening without append truncates any earlier file of that name.
			output = new BufferedOutputStream(new FileOutputStream(file));
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[4096];
			int numRead;
			while ((numRead = input.read(buffer)) != -1) {
				output.write(buffer, 0, numRead);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// Null tells the caller the copy failed; a partly written file may remain on disk.
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
}
