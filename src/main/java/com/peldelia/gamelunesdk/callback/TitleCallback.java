package com.peldelia.gamelunesdk.callback;

/**
 * Implemented by the login activity: its fragments set or hide the title bar through it.
 */
public interface TitleCallback {

	void changeTitleCallback(int title);

	void setVisibilityTitleView();
}
