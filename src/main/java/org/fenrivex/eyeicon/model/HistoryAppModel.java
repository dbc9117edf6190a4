/*
 * Holds one app download record that the afinal ORM maps to the historyapp table through the
 * @Table annotation, with getter and setter pairs over its fields. Progress and size are kept as
 * strings and turned into numbers on demand by getLongCurrent and getLongLength.
 */
package org.fenrivex.eyeicon.model;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "historyapp")
public class HistoryAppModel {

	/**
	 * The only private field; callers reach it through getId and setId.
	 */
	private int id;
	public String current;
	public String length;
	public int downstate;
	public String downloadTime;
	public String version;
	public String appID;
	public String update;
	public String icon;
	public String apkName;
	public String fileName;
	public String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setApkName(String name) {
		this.apkName = name;
	}

	public String getApkName() {
		return apkName;
	}

	public long getLongCurrent() {
		// Null or empty text counts as 0, so "" gives 0 and "2048" gives 2048. Any other
		// non-numeric text makes Long.parseLong throw NumberFormatException.
		return (current!=null&&(!current.equals("")))?Long.parseLong(current):0;
	}

	public long getLongLength() {
		// Same rule as getLongCurrent, applied to length.
		return (length!=null&&(!length.equals("")))?Long.parseLong(length):0;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}

	/**
	 * Widens the int downstate to long, while the setter still takes an int.
	 */
	public long getDownstate() {
		return downstate;
	}

	public void setDownstate(int downstate) {
		this.downstate = downstate;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getUpdate() {
		return update;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
