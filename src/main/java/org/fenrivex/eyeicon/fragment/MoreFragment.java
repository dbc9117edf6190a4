/*
 * Settings-style screen whose buttons share content, open a feedback screen, show an about page in
 * WebViewActivity, or run a manual update check, each path also reporting a named event through
 * UmengEvent except the update check. onCreateView wires the buttons and shows the installed
 * version name; onResume then pushes a stored number from PreferenceManager into the DigitalNum
 * view, so that view must exist first. Sharing works through the Share object passed to the
 * one-argument constructor.
 */
package org.fenrivex.eyeicon.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.fenrivex.eyeicon.PreferenceManager;
import org.fenrivex.eyeicon.R;
import org.fenrivex.eyeicon.activity.WebViewActivity;
import org.fenrivex.eyeicon.share.Share;
import org.fenrivex.eyeicon.ui.DigitalNum;
import org.fenrivex.utils.UmengEvent;

public class MoreFragment extends SherlockFragment implements View.OnClickListener {
	Button btn_about;
	Button btn_feedback;
	Button btn_score;
	Button btn_share;
	Button btn_update;
	TextView versionView;
	DigitalNum digitalNum;
	/**
	 * showShare relies on this object, so it has to be supplied through the one-argument
	 * constructor.
	 */
	Share mShare = null;
	public MoreFragment() {
	}

	public MoreFragment(Share share){
		mShare = share;
	}
	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the references stored in onCreateView, not by
		// view id.
		if (v == btn_share) {
			UmengEvent.sendEvent(getActivity(), "about-sharetofriends");
			showShare();
		} else if (v == btn_feedback) {
			UmengEvent.sendEvent(getActivity(), "about-guestbook");
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
		} else if (v == btn_about) {
			// The page address and the title travel to WebViewActivity as the LINK and TITLE
			// extras.
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("LINK", Uri.parse("http://m.vendor.example").toString());
			intent.putExtra("TITLE", "关于我们");
			getActivity().startActivity(intent);
			UmengEvent.sendEvent(getActivity(), "about-us");
		} else if (v == btn_update) {
			update();
		}
	}
	
	/**
	 * Runs an on-demand update check: updates are allowed on any network and the library's own
	 * popup is turned off, so the listener below decides what to show for each status.
	 */
	public void update() {
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // The result arrives after the request, when the fragment may have been detached;
                // with no activity nothing is shown.
                Activity a = getActivity();
                if (a != null) {
                    switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(a, updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(a, "没有更新", Toast.LENGTH_SHORT).show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(a, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        Toast.makeText(a, "超时", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
		UmengUpdateAgent.update(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.more, container, false);
		btn_about = (Button) v.findViewById(R.id.more1_btn);
		btn_about.setOnClickListener(this);
		btn_feedback = (Button) v.findViewById(R.id.more2_btn);
		btn_feedback.setOnClickListener(this);
		btn_share = (Button) v.findViewById(R.id.more4_btn);
		btn_share.setOnClickListener(this);
        btn_update = (Button) v.findViewById(R.id.more5_btn);
        btn_update.setOnClickListener(this);
		versionView = (TextView) v.findViewById(R.id.version);
		versionView.setText(getVersion());
		digitalNum = (DigitalNum) v.findViewById(R.id.digitalNum);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume so a number changed elsewhere while this screen was hidden is
		// shown.
		digitalNum.setNum(PreferenceManager.getNum(getActivity()));
	}

	/**
	 * Reads versionName of this package from the PackageManager; any failure, such as a missing
	 * package entry, yields an empty string.
	 */
	public String getVersion() {
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	 public void showShare() {
		 mShare.setShareContent("不用打字找应用啦，拍应用图标就搞定！拍朋友手机上的应用，拍网页上的图标，拍pad上的应用，立刻下载！！应用拍拍：http://snapp.vendor.example", R.drawable.share01);
	 }
}
