/*
 * Stacks two full-size frames, the menu behind and the content above, and shows the menu by
 * shifting the content right rather than by moving the menu. The shift is recomputed from the
 * current width whenever the menu state, the offset or the size changes. The shadow is drawn at
 * the content's left edge after the children.
 */
package org.soltazo.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the menu (behind) and the content (above). Showing the menu moves the content right by
 * the width minus behindOffset, so the menu shows to its left and a strip of content stays in view.
 */
public class SlidingMenu extends FrameLayout {

	private FrameLayout mBehind;
	private FrameLayout mAbove;
	private boolean mMenuShowing = false;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadowDrawable;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		// Hidden until showMenu.
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		updateAbove();
	}

	public void showContent() {
		mMenuShowing = false;
		mBehind.setVisibility(View.INVISIBLE);
		updateAbove();
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		// The right margin makes the menu as wide as the strip the shifted content uncovers.
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
		updateAbove();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float f) {
	}

	public void setTouchModeAbove(int i) {
	}

	private void updateAbove() {
		// Example: width 1080 and offset 200 move the content 880 px, leaving 200 px of it at the
		// right. Before layout the width is 0, so the shift stays 0 until onSizeChanged.
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateAbove();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mAbove.getTranslationX();
		if (left > 0 && mShadowDrawable != null && mShadowWidth > 0) {
			// The shadow spans mShadowWidth pixels just left of the content's edge, over the menu.
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
