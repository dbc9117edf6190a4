/*
 * Pairs a device model string with an integer capture frame width.
 */
package org.fenrivex.eyeicon.model;

public class BlackListModel {
	public String model;
	public int capture_frame_w;
}
