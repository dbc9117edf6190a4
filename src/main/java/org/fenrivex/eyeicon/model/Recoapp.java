/*
 * Describes one app entry with its metadata and related app lists, plus its local download state,
 * progress and file name.
 */
package org.fenrivex.eyeicon.model;

import java.util.List;

public class Recoapp extends HSResultData {
	public String id;
	public String name;
	public String version;
	public String update;
	public String intro;
	public String category;
	public String icon;
	public String size;
	public String detail_url;
	public String device;
	public String packagename;
	public List<RecommendApps> recommendapps;
	public List<GroupApps> groupapps;
	public List<DL> dl;

	public String rom_version;
	public int state;
	public int progress;
	public String filename;

	public boolean isAndroidDevice() {
		// A null device counts as Android. Otherwise the check is a case-sensitive suffix match,
		// so "x_android" passes and "Android" fails.
		return (device==null||(device!=null&&device.endsWith("android")));
	}
}
