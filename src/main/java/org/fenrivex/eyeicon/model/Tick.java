package org.fenrivex.eyeicon.model;

/**
 * One entry of RecogateData.ticks. Unset fields stay 0 or null.
 */
public class Tick {
	public double tick;
	public String name;
	public double used;
}
