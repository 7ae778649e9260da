/*
 * Upgrades through an existing account, identified by a username and password checked locally
 * first. A valid click that is not a rapid repeat shows the progress bar and requests an auth
 * code. When that request succeeds, the fragment sends the verify-old-account request with the
 * entered credentials. On that request's success, the returned user is parsed and saved, the
 * fragment pops itself and hands the user to its target fragment with request code 4. The host
 * activity must implement TabMenuCallback.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;

public class AccountUpgradeOldFragment extends BaseFragment implements  View.OnClickListener {

    private EditText edit_username;
    private EditText edit_password;
    private Button btn_verify;

    private User user;
    private TabMenuCallback tabMenuCallBack;

    /**
     * Both fields are sent as typed, without trimming. All three callbacks cancel the progress
     * bar, including the one still showing from the auth-code step.
     */
    private void accountUpgradeByOld(String authCode){
        AccountApi.getInstance().verifyOldAccount(activity,edit_username.getText().toString(),edit_password.getText().toString(), new RequestCallback() {
            @Override
            protected void onAuthInvalid(Context context) {
                progressBar.cancel();
                super.onAuthInvalid(context);
            }

            @Override
            public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                progressBar.cancel();
                Toast.makeText(activity,error.message,Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String url, String data, String time) {
                progressBar.cancel();
                user = AccountApi.getInstance().parseUser(data,time);
                AccountApi.getInstance().saveUser(user,activity);
                getFragmentManager().popBackStack();
                sendResult();
            }
        });
    }
    /**
     * Failure cancels the progress bar and shows the error briefly. Success leaves the bar showing
     * and chains straight into the verify request, which dismisses it. No onAuthInvalid override
     * is given here, so that case follows RequestCallback's own handling.
     */
    private void getAuthCode(){
        progressBar.show();
        AccountApi.getInstance().requestAuthCode(activity, new RequestCallback() {
            @Override
            public void onFailure(String url, int statusCode, HttpRequest.Error error) {
                Toast.makeText(activity,error.message,Toast.LENGTH_SHORT).show();
                progressBar.cancel();
            }

            @Override
            public void onSuccess(String url, String data, String time) {
            // The code is read from the "authCode" field of the JSON body, not from the callback's
            // time argument.
            String auth =  JSONObject.parseObject(data).getString("authCode");
                accountUpgradeByOld(auth);
            }
        });
    }
    /**
     * Stops at the first failing rule with a single toast. There is no email field or confirmation
     * field here. An empty password has no separate check and is left to the format, length and
     * rule validators.
     */
    private boolean isVerify(){
        String username = edit_username.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_account_cannot_empty"), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!AppUtils.isUsernameFormatValid(username)) {
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_account_rule_to"), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!AppUtils.isUsernameLengthValid(username)){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_account_rule_length"), Toast.LENGTH_LONG).show();
            return false;
        }
        if(!AppUtils.isUsernameValid(username)){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_account_rule"), Toast.LENGTH_LONG).show();
            return false;
        }
        if (!AppUtils.isPasswordFormatValid(edit_password.getText().toString())) {
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_rule_to"), Toast.LENGTH_LONG).show();
            return false;
        }
        if(!AppUtils.isPasswordLengthValid(edit_password.getText().toString())){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!AppUtils.isPasswordValid(edit_password.getText().toString())) {
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_rule"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a target fragment. Otherwise it passes the user under "user" with
     * request code 4 and RESULT_OK straight to the target's onActivityResult.
     */
    private void sendResult(){
        if(getTargetFragment() == null){
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("user",user);
        getTargetFragment().onActivityResult(4, Activity.RESULT_OK, intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tabMenuCallBack = (TabMenuCallback) activity;
    }

    @Override
    public void onClick(View view) {
        // Validation comes before the rapid-call guard. Here the progress bar is shown at once
        // rather than on a posted runnable, and getAuthCode shows it again.
        if( isVerify() ){
            if(AppUtils.isRapidCall()){
                return;
            }
            progressBar.show();
            getAuthCode();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayout(activity,"peldelia_upgrade_old"), container, false);
        edit_username = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_upgrade_old_username"));
        edit_password = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_upgrade_old_password"));
        btn_verify = (Button) view.findViewById(ResourceUtil.getId(activity,"peldelia_btn_verify"));

        btn_verify.setOnClickListener(this);
        // Requires an arguments bundle holding "user"; that value is kept until a successful
        // verify replaces it.
        user = (User) getArguments().getSerializable("user");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the host's tab menu on each resume; this class never shows it again.
        tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
