/*
 * Serializable holder for a recommended app's id, name and icon.
 */
package org.fenrivex.eyeicon.model;

import java.io.Serializable;

public class RecommendApps implements Serializable {

	public String id;
	public String name;
	public String icon;
}
