/*
 * Holds one favorite app as a row of the "favoriteapp" table; the app's own id is kept as text in
 * appID, next to the int id field.
 */
package org.fenrivex.eyeicon.model;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A favorite app; rows persist to the "favoriteapp" table with the Recoapp fields a list row
 * needs.
 */
@Table(name = "favoriteapp")
public class FavoriteAppModel {

	private int id;
	public String appID;
	public String name;
	public String detail_url;
	public String update;
	public String version;
	public String size;
	public String icon;
	public String intro;
	public String category;
	public String rom_version;
	public String packagename;
	public String filename;
}
