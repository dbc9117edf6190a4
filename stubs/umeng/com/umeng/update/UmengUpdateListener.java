// Stand-in for the Umeng update SDK: the listener UmengUpdateAgent reports a check's result to
// (0 newer version, 1 none, 2 not on wifi, 3 no answer).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
