/*
 * Shows the info screen: a MoreFragment in content_frame under the info title, given a Share built
 * with true and no name. The fragment is placed with replace on every onCreate, so it takes the
 * place of whatever content_frame holds.
 */
package org.fenrivex.eyeicon.activity;

import android.os.Bundle;

import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.fragment.MainMenuFragment;
import org.fenrivex.eyeicon.fragment.MoreFragment;
import org.fenrivex.eyeicon.share.Share;
import org.fenrivex.framework.EyeconBaseSlidingActivity;

public class MoreActivity extends EyeconBaseSlidingActivity {

	@Override
	public void setID() {
		activityid = MainMenuFragment.FUNCTION_INFO;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.info);
		// WeChat gets the fixed promotion picture (share02), so the clicks are told apart.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new MoreFragment(new Share(this, true, null)))
				.commit();
	}
}
