/*
 * Hosts the login flow. It sets a title bar, then places LoginSelectFragment under the tag
 * "LoginSelectFragment" in peldelia_parent and adds it to the back stack. Fragments change the
 * title through TitleCallback, and that also reveals the back button. Back is handled by popping
 * the fragment stack while the title is visible. Activity results are passed on to the fragment
 * found by the same tag.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.util.AppActivityManager;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.ResourceUtil;

@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements View.OnClickListener, TitleCallback{
    private ImageButton btn_back;
    private TextView txt_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which the window feature rule requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registered before super.onCreate. BaseActivity.onCreate then also records this instance.
        AppActivityManager.getInstance().addActivityClass(LoginActivity.class);
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayout(this, "peldelia_login_activity"));
        btn_back = (ImageButton) findViewById(ResourceUtil.getId(this, "peldelia_imgbtn_back"));
        btn_back.setOnClickListener(this);
        // Hidden at first. changeTitleCallback makes it visible once a fragment sets a title.
        btn_back.setVisibility(View.GONE);
        ((ImageButton) findViewById(ResourceUtil.getId(this, "peldelia_imgbtn_close")))
                .setVisibility(View.GONE);
        txt_title = (TextView) findViewById(ResourceUtil.getId(this, "peldelia_txt_title"));
        initDefualt();
    }

    private void initDefualt() {
        txt_title.setText(ResourceUtil.getString(this, "peldelia_title_login"));
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        BaseFragment loginFragment = new LoginSelectFragment();
        ft.replace(ResourceUtil.getId(this, "peldelia_parent"), loginFragment, "LoginSelectFragment");
        // The tag here must match the one used by onActivityResult below, or results will not
        // reach the fragment.
        ft.addToBackStack("LoginSelectFragment");
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is skipped for back, so the default back handling there does not run.
        // The false return reports the key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_back)) {
            toBack();
        }
    }

    private void toBack(){
        // When a fragment has hidden the title with setVisibilityTitleView, back does nothing.
        if (txt_title.getVisibility() != View.GONE) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void changeTitleCallback(int title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        btn_back.setVisibility(View.VISIBLE);
    }

    @Override
    public void setVisibilityTitleView() {
        txt_title.setVisibility(View.GONE);
        btn_back.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(Constants.TAG, "LoginActivity gameluneonConfigurationChanged......");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded by hand to the fragment found by its tag. If no fragment with
        // that tag exists, it is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LoginSelectFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
