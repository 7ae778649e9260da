/*
 * Hosts a tabbed user center that swaps four fragments (user, notice, order, about) inside one
 * container using show and hide transactions, and records the visible one in currentTag. The
 * launching intent's "tag" extra and the tab clicks both route to the showTab methods. Each of
 * those adds or shows its fragment, hides the previous one through hide(), commits, then refreshes
 * the icons and title. Fragments call tabMenuVisibility to swap the tab bar for a back button, and
 * that button pops the back stack, where only user-tab transactions are recorded. A hidden tap
 * sequence on the about tab and then its title opens a session-info dialog.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.database.user.UserDao;
import com.peldelia.gamelunesdk.ui.BaseActivity;
import com.peldelia.gamelunesdk.util.AppActivityManager;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

/**
 * Implements TabMenuCallback so hosted fragments can hide the tab bar, title and close button and
 * reveal the back button.
 */
@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class UserCenterActivity extends BaseActivity implements View.OnClickListener, TabMenuCallback {

	// Fragment TAG
	public static final String USER = "u";
	// These values serve as the fragment tags, the back-stack name for the user tab, and the
	// accepted values of the intent's "tag" extra.
	public static final String ORDER = "o";
	public static final String NOTICE = "n";
	public static final String ABOUT = "a";

	// Starts empty so the first showTab call never returns early and hide() matches no tag,
	// leaving nothing to hide.
	private String currentTag = "";

	// Layout
	private ImageButton imgbtn_close, imgbtn_back;
	private TextView txt_title;
	private View center_tab;
	private ImageView btn_tab_user, btn_tab_notice, btn_tab_order, btn_tab_about;

	// Fragement
	private CenterTabUserFragment userFragment;
	private CenterTabNoticeFragment noticeFragment;
	private CenterTabOrderFragment orderFragment;
	private CenterTabAboutFragment aboutFrament;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before the content view is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Layouts, ids, strings and drawables are looked up by name through ResourceUtil rather
		// than through generated R constants.
		setContentView(ResourceUtil.getLayout(this, "peldelia_center_activity"));

		// 初始化控件事件
		imgbtn_close = (ImageButton) findViewById(ResourceUtil.getId(this, "peldelia_imgbtn_close"));
		imgbtn_back = (ImageButton) findViewById(ResourceUtil.getId(this, "peldelia_imgbtn_back"));
		// The back button stays hidden until a fragment calls tabMenuVisibility with GONE or
		// INVISIBLE.
		imgbtn_back.setVisibility(View.INVISIBLE);
		txt_title = (TextView) findViewById(ResourceUtil.getId(this, "peldelia_txt_title"));

		center_tab = findViewById(ResourceUtil.getId(this, "peldelia_center_tab"));
		btn_tab_user = (ImageView) findViewById(ResourceUtil.getId(this, "peldelia_center_tab_user"));
		btn_tab_notice = (ImageView) findViewById(ResourceUtil.getId(this, "peldelia_center_tab_notice"));
		btn_tab_order = (ImageView) findViewById(ResourceUtil.getId(this, "peldelia_center_tab_order"));
		btn_tab_about = (ImageView) findViewById(ResourceUtil.getId(this, "peldelia_center_tab_about"));

		imgbtn_back.setOnClickListener(this);
		imgbtn_close.setOnClickListener(this);

		btn_tab_user.setOnClickListener(this);
		btn_tab_notice.setOnClickListener(this);
		btn_tab_order.setOnClickListener(this);
		btn_tab_about.setOnClickListener(this);

		// On recreation the fragment manager restores the shown screens, so the tab setup is skipped.
		if (savedInstanceState != null) {
			return;
		}

		// 获取接口参数
		String tag = getIntent().getStringExtra("tag");
		// An extra matching none of the four tags leaves the container empty and no tab
		// highlighted.
		if (tag.equals(USER)) {
			showTabUser();
		} else if (tag.equals(NOTICE)) {
			showTabNotice();
		} else if (tag.equals(ORDER)) {
			showTabOrder();
		} else if (tag.equals(ABOUT)) {
			showTabAbout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 显示浮点控件
		mHits = null;
		
		// Posted to the UI thread so the floating view is restored once this screen is gone.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PeldeLiaSDK.getInstance().showFloatView();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the fragment added under the USER tag receives results; the other tabs never see
		// them.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(USER);
		if (null != frag) {
			frag.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super is skipped for the back key, so the default back handling does not run from
			// here; the key only pops a fragment when the back button is visible.
			toBack();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		if (v.equals(imgbtn_close)) {
			// Close finishes every activity tracked by AppActivityManager, not just this one.
			AppActivityManager.getInstance().exitAll();
		} else if (v.equals(btn_tab_user)) {
			showTabUser();
		} else if (v.equals(btn_tab_notice)) {
			showTabNotice();
		} else if (v.equals(btn_tab_order)) {
			showTabOrder();
		} else if (v.equals(btn_tab_about)) {
			showTabAbout();
		} else if (v.equals(imgbtn_back)) {
			getSupportFragmentManager().popBackStack();
		} else if (v.equals(txt_title)) {
			// The title only has this listener after eggsFromAboutBtn completes its tap run.
			if (currentTag.equals(ABOUT)) {
				eggsFromAboutTitle();
			}
		}
	}

	@Override
	public void tabMenuVisibility(int visibility) {
		// 用于控制底部菜单的显示

		center_tab.setVisibility(visibility);
		txt_title.setVisibility(visibility);
		imgbtn_close.setVisibility(visibility);

		// GONE and INVISIBLE both show the back button, and VISIBLE hides it, so the tab bar and
		// the back button never appear together.
		if (visibility == View.GONE) {
			imgbtn_back.setVisibility(View.VISIBLE);
		} else if (visibility == View.INVISIBLE) {
			imgbtn_back.setVisibility(View.VISIBLE);
		} else {
			imgbtn_back.setVisibility(View.INVISIBLE);
		}
	}
	
	public void accountUpgradeChange() {
	}

	// A rolling window of tap times with eight slots, allocated whenever the about tab becomes
	// current; zero slots count as no tap.
	private long[] mHits;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Shows the given text in a dialog with a close button, but only if a stored user exists; with
	// no stored user it logs out and no dialog appears.
	private void show(String message) {
		Log.i(Constants.TAG, message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton("close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		UserDao dao = UserDao.getInstance(this);
		User user = dao.getLatestUser();
		dao.close();

		if (user == null) {
			PeldeLiaSDK.getInstance().GLLogout();
			return;
		}

		// The stored id is parsed as an integer, so an id that is not numeric throws
		// NumberFormatException here.
		Integer userid = Integer.valueOf(user.getUserId());

		// For user ids 1 to 10 outside debug mode, a second button switches the SDK into debug and
		// logging.
		if (userid > 0 && userid <= 10 && !PeldeLiaSDK.isDebug()) {
			builder.setNegativeButton("SDK环境切换", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PeldeLiaSDK.getInstance().openDebug();
					PeldeLiaSDK.getInstance().openLog();

					dialog.cancel();
				}
			});
		}
		builder.show();
	}

	// Each tap shifts the window left and stores the current time last, so mHits[0] holds the tap
	// seven taps before this one. Example: taps at 0, 200, ..., 1400 ms leave mHits[0]=0, which is
	// at least 1400-1800, so eight taps within 1.8 s fire.
	private void eggsFromAboutTitle() {
		System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
		mHits[mHits.length - 1] = SystemClock.uptimeMillis();
		if (mHits[0] >= (SystemClock.uptimeMillis() - 1800L)) {
			mHits = null;
			mHits = new long[8];
			// After firing, the window resets and the title stops listening, so the about-tab taps
			// must be repeated.
			txt_title.setOnClickListener(null);
			btn_tab_about.setClickable(true);
			
			String bug = SessionManager.getInstance().getSessionInfo().toString();
			// The version and host appended to the text depend on the debug flag.
			if (!PeldeLiaSDK.isDebug())
				bug = bug + "\n -version:" + Constants.VERSION + ",\n -host:" + "http://api.sdk-host.example/v2.0";
			else
				bug = bug + "\n -version:" + Constants.BETA_VERSION + ",\n -host:" + "http://beta.sdk-host.example/v2.0";
				
			show(bug);
		}
	}

	// Runs on each repeated tap of the already-current about tab, and every tap first detaches the
	// title listener. Eight quick taps reattach it and make the about tab unclickable, so further
	// tab taps cannot reset the window before the title taps.
	private void eggsFromAboutBtn() {
		System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
		mHits[mHits.length - 1] = SystemClock.uptimeMillis();
		txt_title.setOnClickListener(null);
		if (mHits[0] >= (SystemClock.uptimeMillis() - 1800L)) {
			mHits = null;
			mHits = new long[8];
			txt_title.setOnClickListener(this);
			btn_tab_about.setClickable(false);
			Toast.makeText(UserCenterActivity.this, "^-^", Toast.LENGTH_SHORT).show();
		}
	}

	private void showTabUser() {

		// Reference comparison holds because currentTag only ever holds these same constants or
		// the initial empty string.
		if (currentTag == USER)
			return;

		// 替换Fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Each fragment is created once and reused, so later visits only show it.
		if (userFragment == null)
			userFragment = new CenterTabUserFragment();

		if (userFragment.isAdded())
			transaction.show(userFragment);
		else
			transaction.add(ResourceUtil.getId(this, "peldelia_parent"), userFragment, USER);

		// This runs before currentTag changes, so it hides the fragment that was current until
		// now.
		hide(transaction);

		// 提交事物
		transaction.addToBackStack(USER);
		// Only this tab's transaction goes on the back stack; popping it reverts the add or show
		// and the hide, but leaves currentTag and the icons unchanged.
		transaction.commit();

		// 存储当前Fragement
		currentTag = USER;

		// Tab 图标变化
		tabIconChangePressed();
	}

	private void showTabNotice() {
		if (currentTag == NOTICE)
			return;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (noticeFragment == null)
			noticeFragment = new CenterTabNoticeFragment();

		if (noticeFragment.isAdded())
			transaction.show(noticeFragment);
		else
			transaction.add(ResourceUtil.getId(this, "peldelia_parent"), noticeFragment, NOTICE);

		hide(transaction);

		transaction.commit();

		currentTag = NOTICE;

		// Tab
		tabIconChangePressed();
	}

	private void showTabOrder() {

		if (currentTag == ORDER)
			return;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (orderFragment == null)
			orderFragment = new CenterTabOrderFragment();

		if (orderFragment.isAdded())
			transaction.show(orderFragment);
		else
			transaction.add(ResourceUtil.getId(this, "peldelia_parent"), orderFragment, ORDER);

		hide(transaction);

		transaction.commit();

		currentTag = ORDER;

		// Tab
		tabIconChangePressed();
	}

	private void showTabAbout() {

		// Tapping the about tab while it is current feeds the hidden tap counter instead of
		// switching.
		if (currentTag == ABOUT) {
			eggsFromAboutBtn();
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		if (aboutFrament == null)
			aboutFrament = new CenterTabAboutFragment();

		if (aboutFrament.isAdded())
			transaction.show(aboutFrament);
		else
			transaction.add(ResourceUtil.getId(this, "peldelia_parent"), aboutFrament, ABOUT);

		hide(transaction);

		transaction.commit();

		currentTag = ABOUT;

		tabIconChangePressed();
	}

	// An empty currentTag hides nothing. A tag is set only after its fragment field is assigned,
	// so the field hidden here is non-null.
	private void hide(FragmentTransaction transaction) {

		if (currentTag.equals(USER))
			transaction.hide(userFragment);
		else if (currentTag.equals(NOTICE))
			transaction.hide(noticeFragment);
		else if (currentTag.equals(ORDER))
			transaction.hide(orderFragment);
		else if (currentTag.equals(ABOUT))
			transaction.hide(aboutFrament);
	}

	// Tab Icon 变化
	private void tabIconChangePressed() {

		// Every tab switch resets the hidden sequence by restoring the about tab's clickability
		// and removing the title listener.
		btn_tab_about.setClickable(true);
		txt_title.setOnClickListener(null);
		// Tab图标和标题变化
		if (currentTag.equals(USER)) {// 用户
			txt_title.setText(ResourceUtil.getString(this, "peldelia_title_user"));
			btn_tab_user.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_user_pressed"));
			btn_tab_notice.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_notice"));
			btn_tab_order.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_order"));
			btn_tab_about.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_about"));
			
		} else if (currentTag.equals(NOTICE)) {// 公告
			txt_title.setText(ResourceUtil.getString(this, "peldelia_title_notices"));
			btn_tab_notice.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_notice_pressed"));
			btn_tab_user.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_user"));
			btn_tab_order.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_order"));
			btn_tab_about.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_about"));
			
		} else if (currentTag.equals(ORDER)) {// 订单
			txt_title.setText(ResourceUtil.getString(this, "peldelia_title_order"));
			btn_tab_order.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_order_pressed"));
			btn_tab_user.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_user"));
			btn_tab_notice.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_notice"));
			btn_tab_about.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_about"));
			
		} else if (currentTag.equals(ABOUT)) {// 关于
			// A fresh window each time the about tab becomes current discards older taps.
			mHits = new long[8];
			txt_title.setText(ResourceUtil.getString(this, "peldelia_title_about"));
			btn_tab_about.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_about_pressed"));
			btn_tab_user.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_user"));
			btn_tab_notice.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_notice"));
			btn_tab_order.setImageResource(ResourceUtil.getDrawable(this, "peldelia_tab_order"));
			
		}
	}

	// 返回键
	private void toBack() {

		// Popping only while the back button is visible ties the back key to the state that
		// fragments set through tabMenuVisibility.
		if (imgbtn_back.getVisibility() == View.VISIBLE)
			getSupportFragmentManager().popBackStack();
	}
}
