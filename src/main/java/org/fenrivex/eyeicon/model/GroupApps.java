/*
 * Serializable app record holding a name, an icon string and an id.
 */
package org.fenrivex.eyeicon.model;

import java.io.Serializable;

public class GroupApps implements Serializable{
	public String name;
	public String icon;
	public String id;
}
