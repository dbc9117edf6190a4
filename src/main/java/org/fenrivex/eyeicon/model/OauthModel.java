/*
 * Holds an authorization response. Each getter reads one URI from apis and returns null when apis
 * is absent, so callers need no null check of their own.
 */
package org.fenrivex.eyeicon.model;

public class OauthModel {

	public double tick;
	public int retCode;
	public String comment;
	public Apis apis;
	public int expire;

	public String getMatchesUri() {
		return apis != null ? apis.getmatches_uri : null;
	}

	public String getHotUri() {
		return apis != null ? apis.hot_uri : null;
	}

	public String getKeepLiveUri() {
		return apis != null ? apis.keepalive_uri : null;
	}

	public String getAppDetailUri() {
		return apis != null ? apis.appdetail_uri : null;
	}
}
