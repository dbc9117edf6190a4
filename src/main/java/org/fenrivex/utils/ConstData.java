/*
 * Relative directory name DownLoadUtil puts in front of SD-card APK file names.
 */
package org.fenrivex.utils;

public class ConstData {
	public static final String DIR_PATH = "eyeicon";
	
}
