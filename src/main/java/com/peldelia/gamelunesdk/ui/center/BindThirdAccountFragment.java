/*
 * Binds a Facebook or Google account to the current user in two stages. A verify click sends the
 * typed password to AccountApi.authorize, and only its success stores authorizationCode and opens
 * the bind dialog. Continue in that dialog starts the Facebook login or the Google path (Play
 * Services check, account picker, GoogleGetTokenTask), chosen by the "third" argument. Both paths
 * end in bindThird with the provider token plus the stored authorizationCode, so the password step
 * must succeed first. Results from both SDKs return through onActivityResult; a successful bind
 * saves the new user, pops this fragment and notifies the target fragment.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.peldelia.gamelunesdk.auth.GoogleGetTokenTask;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;

/**
 * 绑定第三方账号界面
 */
public class BindThirdAccountFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set in onAttach by casting the host activity, so the host must implement TabMenuCallback;
     * onResume uses it to hide the tab menu.
     */
    private TabMenuCallback tabMenuCallBack;
    private EditText edit_username, edit_password;
    private Button btn_verify;                  //验证按钮

    /**
     * Read from the "user" argument in onCreateView and replaced by the server's parsed user after
     * a successful bind; sendResult passes on this latest value.
     */
    private User user;
    /**
     * Provider name from the "third" argument; exactly "facebook" selects the Facebook login, and
     * any other value selects Google.
     */
    private String bind_third;

    // 谷歌===========================================
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * Both recovery codes are handled in onActivityResult and, on RESULT_OK, go to
     * handleAuthorizeResult to fetch the token.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1002;

    public static final String EXTRA_ACCOUNTNAME = "extra_accountname";
    /**
     * Stays null until the picker returns RESULT_OK; getUsername uses null to choose between
     * picking an account and fetching the token.
     */
    private String mEmail; // Received from newChooseAccountIntent(); passed to GoogleGetTokenTask
    /**
     * Taken from the "authorizationCode" field of the authorize response and sent with every
     * bindThird call; null until a password check succeeds.
     */
    private String authorizationCode;      //授权码
    // ==================================================

    private AlertDialog dialog;         //升级弹框

    /**
     * Created lazily on the first Facebook login, so the LoginManager callback is registered once;
     * onActivityResult forwards results only when it exists.
     */
    private CallbackManager callbackManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The prompt and username texts in the layout serve as format patterns that receive the
        // provider name and the username.
        View view = inflater.inflate(ResourceUtil.getLayoutId(activity,"peldelia_bind_third"), container,false);
        TextView txt_prompt = (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_txt_bind_prompt"));
        TextView txt_username = (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_txt_bind_username"));
        edit_password = (EditText) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_edit_bind_user_password"));
        btn_verify = (Button) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_btn_verify"));
        btn_verify.setOnClickListener(this);
        // The caller must supply both "user" and "third"; user.getUsername() below and
        // bind_third.equals later dereference them.
        user = (User)getArguments().getSerializable("user");
        bind_third = getArguments().getString("third");

        txt_prompt.setText(String.format(txt_prompt.getText().toString(),bind_third));
        txt_username.setText(String.format(txt_username.getText().toString(),user.getUsername()));
        return view;
    }

    // 验证当前用户密码
    private void authorization() {
        // The progress bar shown by onClick is cancelled in each of these three callbacks.
        AccountApi.getInstance().authorize(activity,edit_password.getText().toString(), "user", "bindthird", new RequestCallback(){

            @Override
            protected void onAuthInvalid(Context context) {
                progressBar.cancel();
                super.onAuthInvalid(context);
            }

            @Override
            public void onFailure(String tag, int resultCode, HttpRequest.Error error) {
                progressBar.cancel();
                // Only result code 9777 shows the server's message; any other failure passes null,
                // so showFailDialog falls back to the generic verify-fail text.
                showFailDialog(resultCode == 9777 ? error.message : null);
            }

            @Override
            public void onSuccess(String tag, String response, String time) {
                progressBar.cancel();
                JSONObject json = JSONObject.parseObject(response);
                // Stored before the dialog opens, so a bind can never start without a successful
                // password check.
                authorizationCode = json.getString("authorizationCode");

                showUpgradeDialog();
            }
        });
    }

    // 弹出三方绑定框
    private void showUpgradeDialog(){
        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity,"peldelia_bind_dialog"), null);
        Button btn_continue = (Button) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_btn_bind_continue"));
        Button btn_cancel = (Button) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_btn_cancel"));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,ResourceUtil.getStyleId(activity,"peldelia_dialog"));
        builder.setView(view);
        // Kept in the field so cancelDialog can close it when bindThird succeeds, the session is
        // invalid, or the 3001 notice is confirmed.
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false); // 点空白处不取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                getFragmentManager().popBackStack();
            }
        });
        btn_continue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog stays open during the third-party login; a cancelled or failed login
                // leaves it up for another try.
                if(bind_third.equals("facebook")) {
                    // facebook登录
                    toFacebookLogin();
                } else {
                    // google登录
                    toGoogleLogin();
                }
            }
        });
    }

    // 绑定三方账号
    private void bindThird(String thirdName,String token,String code) {
        // The progress bar is cancelled in every callback below.
        progressBar.show();

        AccountApi.getInstance().bindThirdAccount(activity,thirdName,token,code, new RequestCallback() {
            @Override
            protected void onAuthInvalid(Context context) {
                progressBar.cancel();
                cancelDialog();
                super.onAuthInvalid(context);
            }

            @Override
            public void onSuccess(String tag, String response, String time) {
                progressBar.cancel();
                cancelDialog();
                // The parsed user is persisted before the back stack is popped and before
                // sendResult hands it to the target fragment.
                user = AccountApi.getInstance().parseUser(response, time);
                AccountApi.getInstance().saveUser(user,activity);
                getFragmentManager().popBackStack();
                sendResult();
                Toast.makeText(activity, ResourceUtil.getStringId(activity,"peldelia_bind_success"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String tag, int resultCode, HttpRequest.Error error) {
                progressBar.cancel();
                // Example: resultCode 9777 with error.res 3001 opens the reminder dialog built
                // from the peldelia_3001 string; 9777 with another res, or any other code, shows
                // error.message in a toast.
                if (resultCode == 9777 && error != null && error.res == 3001) { //查看本人有没有绑定过
                    showBindFialDialog();
                } else {
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The only button closes this dialog and the upgrade dialog, then pops the fragment; a touch
     * outside does not dismiss it.
     */
    private void showBindFialDialog(){
        AlertDialog.Builder  builder=new AlertDialog.Builder(activity);

        int title =ResourceUtil.getStringId(activity,"peldelia_reminder_tips");
        builder.setTitle(title);
        builder.setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity,"peldelia_3001")));
        builder.setNegativeButton(
                ResourceUtil.getStringId(activity,"peldelia_confirm")
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dia, int id) {
                        cancelDialog();
                        dia.cancel();
                        getFragmentManager().popBackStack();

                    }
                }  );

        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * The null and visibility checks let any callback call this, even when showUpgradeDialog never
     * ran or the dialog is already closed.
     */
    private void cancelDialog(){
        if(dialog != null && dialog.isShowing()){
            dialog.cancel();
        }
    }

    //账号验证失败提示框
    private void showFailDialog(String msg){
        // Reuses the bind dialog layout with the message and continue label replaced, so its two
        // buttons mean retry or leave.
        View view = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity,"peldelia_bind_dialog"), null);
        TextView tv_tips = (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_tips"));

        if(TextUtils.isEmpty(msg)){
            tv_tips.setText(ResourceUtil.getStringId(activity,"peldelia_verify_fail"));
        }else{
            tv_tips.setText(msg);
        }

        Button btn_continue = (Button) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_btn_bind_continue"));
        btn_continue.setText(ResourceUtil.getStringId(activity,"peldelia_verify_again"));
        Button btn_cancel = (Button) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_btn_cancel"));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,ResourceUtil.getStyleId(activity,"peldelia_dialog"));
        builder.setView(view);
        // A local dialog that shadows the field, so cancelDialog never closes this one.
        final AlertDialog dialog = builder.show();
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                getFragmentManager().popBackStack();
            }
        });
        btn_continue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Verify again only closes the dialog; the user edits the password and presses
                // verify once more.
                dialog.cancel();
            }
        });
    }

    //facebook登录
    private void initFacebook(){
        // Logging out first clears any earlier Facebook session, so the login started next returns
        // a fresh token for this bind.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A result without an access token is ignored, as is onCancel, leaving the upgrade
                // dialog open.
                if(null != loginResult && null != loginResult.getAccessToken()){
                    bindThird("facebook", loginResult.getAccessToken().getToken(), authorizationCode);
                }
            }

            @Override
            public void onCancel() {
                //取消
            }

            @Override
            @SuppressLint("ShowToast")
            public void onError(FacebookException exception) {
                Toast.makeText(activity,exception.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    //谷歌登录
    private void getGoogleToken() {
        progressBar.show();
        // The scope embeds the client id from the google_client_id string resource and the
        // plus.login API scope; the task receives it with the picked account name mEmail.
        String scopes = String.format("oauth2:server:client_id:%s:api_scope:https://www.googleapis.com/auth/plus.login",activity.getString(ResourceUtil.getStringId(activity, "google_client_id")));
        GoogleGetTokenTask mGoogleGetTokenTask
                = new GoogleGetTokenTask(activity, mEmail, scopes, new GoogleGetTokenTask.GoogleGetTokenTaskCallback() {
            @Override
            public void onGoogleGetTokenCallback(final String token) {
                Logger.info(Constants.TAG, "token:" + token);
                // An empty token stops here with no message; closing the progress bar is left to
                // onClosePro.
                if (TextUtils.isEmpty(token)) { return; }

                // Posting with zero delay runs bindThird on the looper of the thread that
                // delivered the callback, after that callback returns.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        bindThird("google",token,authorizationCode);
                    }
                };
                handler.postDelayed(r, 0);
            }

            @Override
            public void onClosePro() {
                progressBar.cancel();
            }
        });
        mGoogleGetTokenTask.execute();
    }

    /**
     * Checks whether the device is online
     */
    private boolean isDeviceOnline() {
        // True only when an active network exists and reports connected; no active network counts
        // as offline.
        ConnectivityManager connMgr =
                (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Picks a user account if none is set, otherwise fetches the auth token for
     * this account
     */
    private void getUsername() {
        if (mEmail == null) {
            pickUserAccount();
        } else {
            if (isDeviceOnline()) {
                getGoogleToken();
            } else {
                Toast.makeText(activity, "No network connection available", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Starts an activity in Google Play Services so the user can pick an account
    private void pickUserAccount() {
        String[] accountTypes = new String[]{"com.google"};
        // Only accounts of type com.google are offered; the choice returns to onActivityResult
        // under REQUEST_CODE_PICK_ACCOUNT.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
                false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private void handleAuthorizeResult(int resultCode, Intent data) {
        Logger.info(Constants.TAG, "handleAuthorizeResult");
        // A null Intent shows the peldelia_google_tip1 toast and stops before any token request.
        if (data == null) {
            Toast.makeText(activity,ResourceUtil.getStringId(activity,"peldelia_google_tip1"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Authorization was granted.  Fetch the token.
            getGoogleToken();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else {
            Toast.makeText(activity,ResourceUtil.getStringId(activity,"peldelia_google_tip1"), Toast.LENGTH_SHORT).show();
        }
    }
    // ==================================================

    private void sendResult() {
        // Without a target fragment the new user is only saved locally and no one is notified.
        if (getTargetFragment() == null) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("user",user);
        // The target fragment receives request code 4, RESULT_OK and the updated user under the
        // "user" extra.
        getTargetFragment().onActivityResult(4, Activity.RESULT_OK, data);
    }

    //登录成功进入谷歌
    private void toGoogleLogin(){
        // Success opens the account picker; a recoverable status shows the Play Services error
        // dialog whose result returns under the recovery code; anything else only shows a toast.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        //如果google服务可用，就选择账号
        if (isAvailable == ConnectionResult.SUCCESS) {
            pickUserAccount();
        } else if (GooglePlayServicesUtil.isUserRecoverableError(isAvailable)) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
            dialog.show();
        } else {
            Toast.makeText(activity, "Unrecoverable Play Services error", Toast.LENGTH_SHORT).show();
        }
    }

    //进入facebook登录
    private void toFacebookLogin(){
        if(callbackManager == null){
            initFacebook();
        }

        // Passing this fragment makes the Facebook login deliver its result to this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.info(Constants.TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Every result goes to the Facebook callback manager first once it exists; the switch then
        // handles the Google request codes and ignores all others.
        if (callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // google login start
        switch (requestCode) {
            case REQUEST_CODE_PICK_ACCOUNT:
                Logger.info(Constants.TAG, "REQUEST_CODE_PICK_ACCOUNT:" + REQUEST_CODE_PICK_ACCOUNT);
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK) {
                    // With mEmail now set, getUsername takes the token branch instead of reopening
                    // the picker.
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    getUsername();
                }
                break;
            case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
            case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
                if (resultCode == Activity.RESULT_OK) {
                    handleAuthorizeResult(resultCode, data);
                }
                break;
        }
        // google login end
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to implement TabMenuCallback; otherwise attaching
        // throws ClassCastException.
        tabMenuCallBack= (TabMenuCallback) this.activity;
    }
    @Override
    public void onResume() {
        super.onResume();
        tabMenuCallBack.tabMenuVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped, so only one authorize request starts; the authorize
        // callbacks cancel this progress bar.
        if (AppUtils.isRapidCall()){return;}
        progressBar.show();
        authorization();
    }
}
