/*
 * Extends HSResultData with a recommended-app list and a total. getCount returns the list's size.
 */
package org.fenrivex.eyeicon.model;

import java.util.List;

public class HotAppData extends HSResultData {
	public List<Recoapp> recoapps;
	
	public int total;
	
	public int getCount() {
		return recoapps.size();
	}
}
