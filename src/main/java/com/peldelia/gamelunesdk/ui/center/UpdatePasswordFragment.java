/*
 * Changes the account password from the old one plus a new one typed twice. The update button runs
 * isVerify(), which checks all three fields locally; only then is the progress bar shown and
 * passwordUpdate() sent with the old and new texts. On success the server's parsed user replaces
 * the local one and is saved, a toast is shown and the screen is popped, with no result passed to
 * a target fragment. Failures show the server's message in a toast.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;

public class UpdatePasswordFragment extends BaseFragment implements OnClickListener{
	private TabMenuCallback tabMenuCallBack;
	private Button btn_update_password;
	/**
	 * None of the three fields is trimmed, so spaces count as part of the password in every check
	 * and in the request.
	 */
	private EditText edit_old_password,edit_new_password,edit_again_new_password;
	private User user;

	@Override
    public void onAttach(Context context) {
	    super.onAttach(context);
	    // The inherited activity must implement TabMenuCallback, or this cast throws
	    // ClassCastException.
	    tabMenuCallBack = (TabMenuCallback) activity;
    }

	/**
	 * Checks stop at the first failure. The old password goes through empty, isPasswordFormatValid,
	 * isPasswordLengthValid and isPasswordValid checks, then the new password goes through the same four.
	 * After that, old and new must differ, and the confirmation must be non-empty and equal to the
	 * new one.
	 */
	private boolean isVerify(){
		if(TextUtils.isEmpty(edit_old_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}

		if(!AppUtils.isPasswordFormatValid(edit_old_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_rule_to"), Toast.LENGTH_LONG).show();
			return false;
		}

		if(!AppUtils.isPasswordLengthValid(edit_old_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!AppUtils.isPasswordValid(edit_old_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_rule"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(TextUtils.isEmpty(edit_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!AppUtils.isPasswordFormatValid(edit_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_rule_to"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!AppUtils.isPasswordLengthValid(edit_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_rule_length"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!AppUtils.isPasswordValid(edit_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_rule"), Toast.LENGTH_LONG).show();
			return false;
		}
		// Exact, case-sensitive match: old "Abc123" with new "abc123" passes, while the same text
		// twice is refused.
		if(edit_old_password.getText().toString().equals(edit_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_old_new_same"), Toast.LENGTH_LONG).show();
			return false;
		}
		// The confirmation is only checked for empty and for equality, since being equal to the
		// new password already means it passed the new password's rules.
		if(TextUtils.isEmpty(edit_again_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!edit_new_password.getText().toString().equals(edit_again_new_password.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_inconformity"), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	private void passwordUpdate() {
		// Reads the fields again instead of caching them; onClick calls this right after isVerify,
		// so the values sent are the ones just checked.
		AccountApi.getInstance().updatePassword(activity, edit_old_password.getText().toString(), edit_new_password.getText().toString(), 
				new RequestCallback() {
					
					@Override
                    protected void onAuthInvalid(final Context context) {
						progressBar.cancel();
						super.onAuthInvalid(context);

                    }

					@Override
					public void onFailure(String tag, int errorCode,
										  HttpRequest.Error error) {
						progressBar.cancel();
						Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(String tag, String result, String time) {
						progressBar.cancel();
						// The whole user object is replaced by the parsed reply before it is
						// saved, not just one field.
						user=AccountApi.getInstance().parseUser(result, time);
						AccountApi.getInstance().saveUser(user, activity);
						Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_update_ok"), Toast.LENGTH_LONG).show();
						getFragmentManager().popBackStack();
					}
				});
	}
	@Override
	public void onClick(View v) {
		// Clicks from any view other than the update button are ignored.
		if(!v.equals(btn_update_password)){
			return;
		}
		// A click that AppUtils.isRapidCall reports as rapid is dropped before validation and any
		// request.
		if(AppUtils.isRapidCall()){
			return;
		}
		if (isVerify()) {
			progressBar.show();
			passwordUpdate();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayout(activity, "peldelia_update_password"), container,false);
		edit_old_password = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_old_password"));
		edit_new_password = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_new_password"));
		edit_again_new_password = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_again_new_password"));
		btn_update_password = (Button) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_update_password"));
		btn_update_password.setOnClickListener(this);

		// The argument user is kept only until a successful update replaces it with the server's
		// reply.
		user= (User) getArguments().getSerializable("user");
		return contentView;
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// Hides the tab menu each time this screen resumes.
    	tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
