/*
 * Base activity that replaces the action bar with a custom top bar holding a left button, a right
 * button and a title, and routes button taps to overridable hooks. It also reports to Umeng
 * analytics, with error capture in onCreate and paired session calls in onResume and onPause.
 */
package org.fenrivex.framework;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import org.fenrivex.eyeicon.R;

public class BaseActivity extends SherlockFragmentActivity {
	protected ImageView leftBtn;
	protected ImageView rightBtn;
	protected TextView titleView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_top);
		// The views are looked up after setCustomView so the inflated custom_top views can be
		// found. The helper methods below assume onCreate has run, since these fields are null
		// before it.
		leftBtn = (ImageView) findViewById(R.id.leftbtn);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onLeftAction();
				
			}
		});
		rightBtn = (ImageView) findViewById(R.id.rightbtn);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onRightAction();
			}
		});
		titleView = (TextView) findViewById(com.example.umenglib.R.id.title);
	}

	/**
	 * Does nothing by default, and onRightAction below works the same way: subclasses override
	 * them to handle button taps.
	 */
	public void onLeftAction() {

	}

	public void onRightAction() {

	}

	public void hideLeftBtn() {
		leftBtn.setVisibility(View.GONE);

	}

	public void hideRightBtn() {
		rightBtn.setVisibility(View.GONE);
	}

	public void showLeftBtn() {
		leftBtn.setVisibility(View.VISIBLE);

	}

	public void showRightBtn() {
		rightBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the background, not the image source, so any image set on the view is still drawn on
	 * top of it.
	 */
	public void setLeftBtn(int drawableId) {
		leftBtn.setBackgroundResource(drawableId);
		
	}
	
	public void setRightBtn(int drawableId){
		rightBtn.setBackgroundResource(drawableId);
	}

	public void setTitle(int res) {
		titleView.setText(res);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
	public void setTitleSize(int size){
		titleView.setTextSize(size);
	}
	@Override
    public void onResume() {
       super.onResume();
       MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
       super.onPause();
       MobclickAgent.onPause(this);
    }

}
