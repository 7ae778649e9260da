/*
 * Shows the session user's nickname, username, email and type, plus buttons for the screens that
 * change the account. The nickname button is always shown. The other buttons depend on the user: a
 * guest gets only the two upgrade buttons, while a named account gets password and third-party
 * bind buttons, plus email when it has one. Each button opens its screen through open, which
 * passes the current session user and, for binds, the third-party name, and makes this fragment
 * the target. onResume reloads the user from SessionManager whenever this tab returns, and
 * onActivityResult shows the changed user sent back under request codes 2 and 4.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

/**
 * The user tab: shows the session's user and opens the screens that change it. Those screens replace this
 * one in peldelia_parent, so it is shown again, from the session's user, when they are popped.
 */
public class CenterTabUserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The host activity, cast in onAttach. It is used to show the tab menu each time this tab
     * resumes.
     */
    private TabMenuCallback tabMenuCallBack;
    private TextView txt_nickname, txt_username, txt_email, txt_type;
    private TextView btn_nickname, btn_email, btn_password, btn_upgrade, btn_upgrade_old, btn_facebook, btn_google;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TabMenuCallback, or this cast throws ClassCastException while
        // the fragment attaches.
        tabMenuCallBack = (TabMenuCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(activity, "peldelia_center_tab_user"), container, false);
        txt_nickname = find(view, "peldelia_user_nickname");
        txt_username = find(view, "peldelia_user_username");
        txt_email = find(view, "peldelia_user_email");
        txt_type = find(view, "peldelia_user_type");
        btn_nickname = button(view, "peldelia_user_btn_nickname");
        btn_email = button(view, "peldelia_user_btn_email");
        btn_password = button(view, "peldelia_user_btn_password");
        btn_upgrade = button(view, "peldelia_user_btn_upgrade");
        btn_upgrade_old = button(view, "peldelia_user_btn_upgrade_old");
        btn_facebook = button(view, "peldelia_user_btn_facebook");
        btn_google = button(view, "peldelia_user_btn_google");
        return view;
    }

    private TextView find(View view, String name) {
        return (TextView) view.findViewById(ResourceUtil.getViewId(activity, name));
    }

    /**
     * Binds the view and registers this fragment as its click listener. onClick then tells the
     * buttons apart by comparing these view references.
     */
    private TextView button(View view, String name) {
        TextView button = find(view, name);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        tabMenuCallBack.tabMenuVisibility(View.VISIBLE);
        // Re-reading the session here means a screen popped off the back stack returns to this tab
        // showing the session's current user, even if that user changed meanwhile.
        showUser(SessionManager.getInstance().getUser());
    }

    private void showUser(User user) {
        // Returns early before onCreateView has bound the views. It also returns on a null user,
        // such as a result intent without a "user" extra.
        if (txt_nickname == null || user == null) {
            return;
        }
        // The type match is exact and case-sensitive. For example, type "Guest" gives guest true
        // and named false whatever the username. Another type with username "ann" gives named
        // true. A non-guest with an empty username gives both false, which hides every button but
        // nickname.
        boolean guest = "Guest".equals(user.getUserType());
        boolean named = !guest && !TextUtils.isEmpty(user.getUsername());
        txt_nickname.setText(text("peldelia_user_nickname_fmt", user.getNickName()));
        txt_username.setText(text("peldelia_user_username_fmt", user.getUsername()));
        txt_email.setText(text("peldelia_user_email_fmt", user.getEmail()));
        txt_type.setText(text("peldelia_user_type_fmt", user.getUserType()));
        // A guest can only upgrade; email, password and third-party binds need a named account.
        btn_upgrade.setVisibility(guest ? View.VISIBLE : View.GONE);
        btn_upgrade_old.setVisibility(guest ? View.VISIBLE : View.GONE);
        // The email button needs both a named account and a non-empty email.
        btn_email.setVisibility(named && !TextUtils.isEmpty(user.getEmail()) ? View.VISIBLE : View.GONE);
        btn_password.setVisibility(named ? View.VISIBLE : View.GONE);
        btn_facebook.setVisibility(named ? View.VISIBLE : View.GONE);
        btn_google.setVisibility(named ? View.VISIBLE : View.GONE);
        // The label picks the unbind or bind format with the same isBound test that onClick uses,
        // so the label and the screen it opens agree.
        btn_facebook.setText(text(isBound(user, "facebook") ? "peldelia_user_unbind_fmt" : "peldelia_user_bind_fmt", "Facebook"));
        btn_google.setText(text(isBound(user, "google") ? "peldelia_user_unbind_fmt" : "peldelia_user_bind_fmt", "Google"));
    }

    private String text(String format, String value) {
        // A null value is shown as empty text rather than as "null".
        return activity.getString(ResourceUtil.getStringId(activity, format), value == null ? "" : value);
    }

    // userBind lists the bound third-party names, e.g. "facebook,google".
    private boolean isBound(User user, String third) {
        // This is a substring test: with "facebook,google" both names count as bound. A null bind
        // list means nothing is bound.
        return user.getUserBind() != null && user.getUserBind().contains(third);
    }

    @Override
    public void onClick(View v) {
        // Read at click time, so the choice between bind and unbind follows the session's current
        // binds.
        User user = SessionManager.getInstance().getUser();
        if (v.equals(btn_nickname)) {
            open(new UpdateNikenameFragment(), null);
        } else if (v.equals(btn_email)) {
            open(new UpdateEmailFragment(), null);
        } else if (v.equals(btn_password)) {
            open(new UpdatePasswordFragment(), null);
        } else if (v.equals(btn_upgrade)) {
            open(new AccountUpgradeFragment(), null);
        } else if (v.equals(btn_upgrade_old)) {
            open(new AccountUpgradeOldFragment(), null);
        } else if (v.equals(btn_facebook)) {
            open(isBound(user, "facebook") ? new UnBindThirdAccountFragment() : new BindThirdAccountFragment(), "facebook");
        } else if (v.equals(btn_google)) {
            open(isBound(user, "google") ? new UnBindThirdAccountFragment() : new BindThirdAccountFragment(), "google");
        }
    }

    /**
     * Opens a screen with the "user" (and "third") arguments it reads; it reports back to this
     * fragment through onActivityResult.
     */
    private void open(BaseFragment fragment, String third) {
        // The opened screens read "user" and "third" from these arguments. "third" stays null for
        // the screens that are not third-party binds.
        Bundle arguments = new Bundle();
        arguments.putSerializable("user", SessionManager.getInstance().getUser());
        arguments.putString("third", third);
        fragment.setArguments(arguments);
        // Makes this fragment the target that the opened screen reports to, under request code 0.
        fragment.setTargetFragment(this, 0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing the shared container and adding to the back stack lets Back pop the opened
        // screen and bring this tab back, and onResume then refreshes it.
        transaction.replace(ResourceUtil.getId(activity, "peldelia_parent"), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: email updated; 4: upgraded, bound or unbound. The "user" extra is the changed user.
        if ((requestCode == 2 || requestCode == 4) && data != null) {
            showUser((User) data.getSerializableExtra("user"));
        }
    }
}
