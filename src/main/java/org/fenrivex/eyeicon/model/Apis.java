/*
 * Holds endpoint strings that parserApis fills from hyphenated JSON keys.
 */
package org.fenrivex.eyeicon.model;

public class Apis {
	public String getmatches_uri;
	public String expire_uri;
	public String keepalive_uri;
	public String appdetail_uri;
	public String hot_uri;
	public String test_uri;
}
