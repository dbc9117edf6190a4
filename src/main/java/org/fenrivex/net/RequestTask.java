/*
 * Mutable request description read by HttpRequestTask: a service URL, query parameters, and
 * whether a token is added.
 */
package org.fenrivex.net;

import java.util.HashMap;

import org.fenrivex.eyeicon.AppIconApplication;

public class RequestTask {
	public String service;
	public HashMap<String, String> parameters = new HashMap<String, String>();
	public HashMap<String, String> requestBody = new HashMap<String, String>();
	public boolean isNeedToken = false;
	public boolean isNeedLocation;
	public boolean isNeedDeviceInfo;
	public Object requestData;
	
	public RequestTask(){ 
	    // Every request starts with netType as a query parameter; callers add further entries to
	    // parameters.
	    parameters.put("netType", AppIconApplication.netType);
	}

}
