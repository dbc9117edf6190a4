/*
 * Serializable download entry that parserDL fills from each object of a dl array.
 */
package org.fenrivex.eyeicon.model;

import java.io.Serializable;

public class DL implements Serializable{
	public String src_name;
	public String link;
	public String version;
	public String size;
	public String rom_version;
	public String update;
}
