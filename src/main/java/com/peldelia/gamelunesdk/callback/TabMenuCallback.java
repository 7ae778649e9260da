package com.peldelia.gamelunesdk.callback;

/**
 * Implemented by the user center activity: its fragments show or hide the tab menu through it.
 */
public interface TabMenuCallback {

	void tabMenuVisibility(int visibility);
}
