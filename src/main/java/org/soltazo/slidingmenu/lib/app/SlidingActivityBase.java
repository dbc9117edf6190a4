/*
 * Contract for activities that host a SlidingMenu: setting the view behind the content, showing
 * the content or the primary or secondary menu, toggling, and enabling a sliding action bar.
 */
package org.soltazo.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import org.soltazo.slidingmenu.lib.SlidingMenu;

public interface SlidingActivityBase {
	public void setBehindContentView(int id);

	public void setBehindContentView(View v, ViewGroup.LayoutParams p);

	public void setBehindContentView(View v);

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void setSlidingActionBarEnabled(boolean enabled);
}
