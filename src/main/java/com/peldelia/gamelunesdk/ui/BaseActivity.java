/*
 * Base activity for the SDK screens. It forces fullscreen and records each instance in
 * AppActivityManager from onCreate until onDestroy. It re-applies the saved locale when the
 * configuration changes. It consumes the Enter key to hide the soft keyboard, and it closes a
 * duplicate launcher-started instance that is not the task root.
 */
package com.peldelia.gamelunesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.peldelia.gamelunesdk.util.AppActivityManager;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;

public class BaseActivity extends FragmentActivity {

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every Enter event, both down and up, is consumed here, so no view receives Enter.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// 接收软键盘输入的编辑文本或其它视图
			if (inputMethodManager.isActive() && this.getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), 0);				
			}
			// true is returned even when the keyboard was not active.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Logger.debug(Constants.TAG, "BaseActivity gameluneonConfigurationChanged......");
		// The locale saved under Constants.LOCALE_KEY is applied again, so a configuration change
		// keeps the chosen language.
		String lang = AppUtils.getSavedString(this, Constants.LOCALE_KEY);
		AppUtils.applyLocale(this, lang);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// Set before super.onCreate so the window is fullscreen before any content is attached.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// Each instance is added here and removed in onDestroy, so the manager holds only live
		// activities.
		AppActivityManager.getInstance().addActivity(this);

        // 如果不是根 Activity
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // A MAIN/LAUNCHER intent reaching an activity that is not the task root means the task
            // already exists, so this second copy is closed.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                // 结束 只让跟 Activity 创建一次
                finish();
            }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppActivityManager.getInstance().removeActivity(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
