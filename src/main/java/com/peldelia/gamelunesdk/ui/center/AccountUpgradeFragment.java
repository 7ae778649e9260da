/*
 * Turns the current account into a full account using a username, email and password, reusing the
 * registration layout with its terms section hidden and its title shown. A button click runs the
 * local checks in order, then, if the click is not a rapid repeat, shows the progress bar and
 * sends the upgrade request on a later turn of the main looper. On success it records an upgrade
 * event, parses and saves the returned user, pops itself off the back stack and delivers the user
 * to its target fragment. The host activity must implement TabMenuCallback, whose tab menu stays
 * hidden while this screen is resumed.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;

public class AccountUpgradeFragment extends BaseFragment implements View.OnClickListener{
    private EditText edit_username;
    private EditText edit_email;
    private EditText edit_password;
    private EditText edit_again_password;
    private Button btn_upgrade;

    /**
     * Starts as the "user" argument read in onCreateView and is replaced by the parsed server user
     * on success; sendResult delivers whichever value it holds.
     */
    private User user;
    /**
     * The host activity, cast in onAttach and used on every resume to hide the tab menu.
     */
    private TabMenuCallback tabMenuCallBack;

    /**
     * Username and email are sent trimmed, but the password goes out exactly as typed, the same
     * untrimmed text that isVerify checked. Every callback path cancels the progress bar first, so
     * the bar shown in onClick is dismissed whatever the outcome.
     */
    private void accountUpgrade(){
        AccountApi.getInstance().upgradeAccount(activity, edit_username.getText().toString().trim(),edit_password.getText().toString(),
                edit_email.getText().toString().trim(),new RequestCallback() {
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
                        PeldeLiaSDK.getInstance().eventMonitorForAccountUpgrade();
                        // The response body and the time value are parsed together, and the result
                        // is handed to saveUser before the fragment leaves the screen.
                        user = AccountApi.getInstance().parseUser(data,time);
                        AccountApi.getInstance().saveUser(user,activity);
                        // popBackStack only queues the pop, so getTargetFragment is still
                        // reachable when sendResult runs on the next line.
                        getFragmentManager().popBackStack();
                        sendResult();
                    }
                });
    }

    /**
     * Stops at the first failing rule and shows only that rule's toast. For example, with a blank
     * username and an invalid email, only the empty-account message appears. The order is username
     * (empty, format, length, rule), then email (empty, format), then password.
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
        String email = edit_email.getText().toString().trim();
        if(TextUtils.isEmpty(email)){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_email_cannot_empty"), Toast.LENGTH_LONG).show();
            return false;
        }
        if(!AppUtils.isEmailValid(email)){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_email_input_true"), Toast.LENGTH_LONG).show();
            return false;
        }
        // The confirmation field is checked here only for emptiness. Because it must equal the
        // password at the last check, it is held to the same password rules.
        if(TextUtils.isEmpty(edit_password.getText().toString())
                || TextUtils.isEmpty(edit_again_password.getText().toString())){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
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

        if(!edit_password.getText().toString().equals(edit_again_password.getText().toString())){
            Toast.makeText(activity, ResourceUtil.getString(activity,"peldelia_password_inconformity"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no target fragment is set. Otherwise it calls the target's
     * onActivityResult directly with request code 4, RESULT_OK and the user under "user", and the
     * target must match that code and key.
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
        // Throws ClassCastException if the host activity does not implement TabMenuCallback.
        tabMenuCallBack = (TabMenuCallback) activity;
    }

    @Override
    public void onClick(View view) {
        // Validation runs before the rapid-call guard, so invalid input produces its toast even on
        // repeated clicks.
        if(isVerify()) {
            if (AppUtils.isRapidCall()) {
                return;
            }
            // A zero delay still posts the work to the looper of the thread that runs onClick, so
            // the progress bar and request start after the click handler returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.show();
                    accountUpgrade();
                }
            }, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the registration layout; its register button is relabelled below as the upgrade
        // button.
        View view = inflater.inflate(ResourceUtil.getLayout(activity,"peldelia_register"), container, false);
        view.findViewById(ResourceUtil.getId(activity,"peldelia_layout_service_terms")).setVisibility(View.GONE);
        view.findViewById(ResourceUtil.getId(activity,"peldelia_txt_title")).setVisibility(View.VISIBLE);
        edit_username = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_edit_username"));
        edit_email = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_edit_email"));
        edit_password = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_edit_password"));
        edit_again_password = (EditText) view.findViewById(ResourceUtil.getId(activity,"peldelia_edit_again_password"));
        btn_upgrade = (Button) view.findViewById(ResourceUtil.getId(activity,"peldelia_btn_register"));
        btn_upgrade.setText(ResourceUtil.getString(activity,"peldelia_account_upgrade"));

        // Length filters cap what can be typed at the AppUtils maxima, while the length validators
        // still run on submit.
        edit_username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppUtils.maxNameLength)});
        edit_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppUtils.maxPasswordLength)});
        edit_again_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppUtils.maxPasswordLength)});

        btn_upgrade.setOnClickListener(this);
        // Requires arguments carrying "user"; with no arguments bundle set, this call throws.
        user = (User) getArguments().getSerializable("user");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the host's tab menu on every resume; nothing in this class shows it again.
        tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
