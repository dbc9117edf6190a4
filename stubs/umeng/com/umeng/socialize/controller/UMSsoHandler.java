// Stand-in for the Umeng social SDK: a single-sign-on handler, registered and found by its
// request code.
package com.umeng.socialize.controller;

public abstract class UMSsoHandler {
	public abstract int getRequestCode();
}
