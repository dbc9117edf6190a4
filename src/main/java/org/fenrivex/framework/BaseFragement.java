/*
 * Empty SherlockFragment subclass that adds nothing to its parent class.
 */
package org.fenrivex.framework;

import com.actionbarsherlock.app.SherlockFragment;

public class BaseFragement extends SherlockFragment {

}
