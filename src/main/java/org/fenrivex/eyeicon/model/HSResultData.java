/*
 * Response holder with a return code, tick and comment; isSuccess treats only retCode 0 as
 * success.
 */
package org.fenrivex.eyeicon.model;

import java.io.Serializable;

public class HSResultData implements Serializable{
	private static final long serialVersionUID = 1L;
	public int retCode;
	private double tick;
	public String comment;
	public int getRetCode() {
		return retCode;
	}
	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}
	public double getTick() {
		return tick;
	}
	public void setTick(double tick) {
		this.tick = tick;
	}
	public boolean isSuccess() {
		return retCode == 0;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getComment() {
		return this.comment;
	}
	/**
	 * Returns the same comment as getComment, read as an error text.
	 */
	public String getErrorMessage() {
		return this.comment;
	}
}
