/*
 * Shows a registration form for account name, email, password and repeated password, checks the
 * entries locally, and sends them through AccountApi.register only when every check passes.
 * onCreateView looks up the layout and its views by resource name through ResourceUtil. One click
 * handler serves both the register button and the service-terms row. The host activity is cast to
 * TitleCallback in onAttach, so it must implement that interface, and onResume uses it to set the
 * title. The inherited progressBar is shown before the request and cancelled in both callbacks.
 */
package com.peldelia.gamelunesdk.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.RequestCallback;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {


    // 返回标题栏接口
    private TitleCallback changeTitleCallBack;

    /**
     * Bound in onCreateView and given this fragment as its click listener; any click on it that
     * passes the rapid-call guard runs isVerify.
     */
    private Button btn_register;
    /**
     * These fields stay null until onCreateView binds them, so isVerify and onClick can only run
     * once the view exists.
     */
    private EditText edit_username, edit_password,edit_again_password,edit_email;
    private LinearLayout layout_service_terms;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the inherited activity field, not the context argument; the cast throws
        // ClassCastException if the host does not implement TitleCallback.
        changeTitleCallBack = (TitleCallback) activity;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one toast for it
     * and returning false; it returns true only when all checks pass. The username is trimmed
     * before checking, but the passwords are not, so spaces in them count. For example, a username
     * that passes the format check but fails the length check gets the length toast, and the email
     * is never examined.
     */
    private boolean isVerify() {
        String username = edit_username.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_cannot_empty"),
                    Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isUsernameFormatValid(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_rule_to"),
                    Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isUsernameLengthValid(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_account_rule_length"), Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isUsernameValid(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_rule"),
                    Toast.LENGTH_SHORT).show();
        } else{
            // The email is read and checked only after the username has passed all four username
            // checks, because it sits in the outer else.
            String email = edit_email.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_email_cannot_empty"),
                        Toast.LENGTH_SHORT).show();
            } else if (!AppUtils.isEmailValid(email)) {
                Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_email_input_true"),Toast.LENGTH_SHORT).show();
            }else if (TextUtils.isEmpty(edit_password.getText().toString()) || TextUtils.isEmpty(edit_again_password.getText())) {
                Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_cannot_empty"),
                        Toast.LENGTH_SHORT).show();
            } else if (!AppUtils.isPasswordFormatValid(edit_password.getText().toString())) {
                Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_rule_to"),
                        Toast.LENGTH_SHORT).show();
            } else if (!AppUtils.isPasswordLengthValid(edit_password.getText().toString()) ){
                Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_rule_length"), Toast.LENGTH_SHORT).show();
            } else if (!AppUtils.isPasswordValid(edit_password.getText().toString())) {
                Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_rule"),
                        Toast.LENGTH_SHORT).show();
            } else if (!edit_password.getText().toString().equals(edit_again_password.getText().toString())){
                Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_inconformity"),
                        Toast.LENGTH_SHORT).show();
            }else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // 防止重复点击
        if (AppUtils.isRapidCall()) {
            return;
        }
        // Any clicked view other than the terms row is treated as a register request.
        if (v.equals(layout_service_terms)) {
            // The terms address comes from AccountApi for this activity and is parsed into a Uri
            // to open in the browser.
            AppUtils.openInBrowser(activity, Uri.parse(AccountApi.getInstance().getTermsUrl(activity)));
        }else{
            if (isVerify()) {
                progressBar.show();
                // Username and email are trimmed and the password is sent untrimmed, the same
                // values isVerify checked.
                AccountApi.getInstance().register(activity, edit_username.getText().toString().trim(), edit_password.getText().toString(),
                        edit_email.getText().toString().trim(), new RequestCallback() {

                            @Override
                            public void onSuccess(String url, String result, String time) {
                                // The progress bar is cancelled before the toast, the save and the
                                // game start.
                                progressBar.cancel();

                                Toast.makeText(activity,
                                        ResourceUtil.getString(activity, "peldelia_register_ok"),
                                        Toast.LENGTH_SHORT).show();

                                // On success the user is built from the result and its time,
                                // then saved, and the game is started with it.
                                User user = AccountApi.getInstance().parseUser(result, time);
                                AccountApi.getInstance().saveUser(user, activity);
                                PeldeLiaSDK.getInstance().startGame(user);

                            }

                            @Override
                            public void onFailure(String url, int code, HttpRequest.Error error) {
                                progressBar.cancel();
                                // Only a failure with code 9777 shows the server's message; any
                                // other code just hides the progress bar without a message.
                                if (code == 9777) {
                                    Toast.makeText(activity, error.message, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                        });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 获取注册布局文件view
        View mView = inflater.inflate(ResourceUtil.getLayoutId(activity, "peldelia_register"), container,
                false);
        // Each view is found by its resource name at runtime through ResourceUtil.
        edit_username = (EditText) mView.findViewById(ResourceUtil.getId(activity,
                        "peldelia_edit_username"));
        edit_email = (EditText) mView.findViewById(ResourceUtil.getId(activity,
                        "peldelia_edit_email"));
        edit_password = (EditText) mView.findViewById(ResourceUtil.getId(activity,
                        "peldelia_edit_password"));
        edit_again_password = (EditText) mView.findViewById(ResourceUtil.getId(activity,
                        "peldelia_edit_again_password"));
        btn_register = (Button) mView.findViewById(ResourceUtil.getId(
                activity, "peldelia_btn_register"));
        layout_service_terms = (LinearLayout) mView.findViewById(ResourceUtil.getId(activity, "peldelia_layout_service_terms"));
        // 设置用户名输入框最大长度
        edit_username.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                AppUtils.maxNameLength) });
        // 设置密码输入框最大长度
        edit_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                AppUtils.maxPasswordLength) });
        // The repeat field gets the same maximum length as the password, so both can hold the same
        // text.
        edit_again_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                AppUtils.maxPasswordLength) });

        // Both views share this listener, and onClick tells them apart by comparing with
        // layout_service_terms.
        btn_register.setOnClickListener(this);
        layout_service_terms.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the register title is set again whenever this fragment
        // comes back to the foreground.
        changeTitleCallBack.changeTitleCallback(ResourceUtil.getString(activity, "peldelia_title_register"));
    }
}
