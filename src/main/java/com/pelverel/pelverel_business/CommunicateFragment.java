/*
 * Callbacks a host implements so fragments can pass a Bundle and set the action bar and menu
 * cross.
 */
package com.pelverel.pelverel_business;

import android.os.Bundle;

public interface CommunicateFragment {
	public void callActivityMethod(Bundle bd);
	public void handleActionBar(String title, boolean isHomeScreen);
	public void handleMenuCross(boolean showNavigationCross);
}
