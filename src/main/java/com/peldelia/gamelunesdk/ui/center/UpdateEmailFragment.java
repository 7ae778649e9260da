/*
 * Changes the account's email after the user enters a verification code and a new address.
 * onCreateView shows the current email masked inside the notice text. The update button validates
 * input, stores the trimmed address in email and calls emailUpdate(). On success only the email is
 * copied from the server's reply into the argument user, which is saved, the screen is popped and
 * the user is sent to any target fragment with request code 2.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;

public class UpdateEmailFragment extends BaseFragment implements OnClickListener{
	private TabMenuCallback tabMenuCallBack;
	private EditText edit_code;
	private EditText edit_email;
	private Button btn_update_email;
	/**
	 * Trimmed new address, set in onClick just before emailUpdate reads it; the code field, by
	 * contrast, is sent as typed.
	 */
	private String email;
	private User user;
	
	@Override
    public void onAttach(Context context) {
	    super.onAttach(context);
	    // The inherited activity must implement TabMenuCallback, or this cast throws
	    // ClassCastException.
	    tabMenuCallBack = (TabMenuCallback) activity;
    }

	private void emailUpdate(){
		AccountApi.getInstance().updateEmail(activity, edit_code.getText().toString(), email, 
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
						User user_result=AccountApi.getInstance().parseUser(result, time);
						// Only the email is taken from the parsed reply; every other field of the
						// argument user stays as it was.
						user.setEmail(user_result.getEmail());
						AccountApi.getInstance().saveUser(user, activity);
						Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_update_ok"), Toast.LENGTH_LONG).show();
						getFragmentManager().popBackStack();
						sendResult();
					}
				});
	}

	private void sendResult(){
		if(getTargetFragment()==null){
			//targetFragment为空则不用返回结果
			return ;
		}
		Intent intent = new Intent();
		intent.putExtra("user", user);
		// Delivered by calling the target's onActivityResult directly with request code 2 and
		// RESULT_OK, with the updated user as the "user" extra.
		getTargetFragment().onActivityResult(2, Activity.RESULT_OK, intent);
	}
	
	private boolean isVerify(){
		// Checks run in order and stop at the first failure: code empty, then trimmed email empty,
		// then email rejected by AppUtils.isEmailValid.
		if(TextUtils.isEmpty(edit_code.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_code_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(TextUtils.isEmpty(edit_email.getText().toString().trim())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_email_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}
		if(!AppUtils.isEmailValid(edit_email.getText().toString().trim())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_email_input_true"), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		// Clicks from any view other than the update button are ignored.
		if(!v.equals(btn_update_email)){
			return;
		}
		// A click that AppUtils.isRapidCall reports as rapid is dropped before validation and any
		// request.
		if(AppUtils.isRapidCall()){
			return;
		}
		if (isVerify()) {
			email=edit_email.getText().toString().trim();
			progressBar.show();
			emailUpdate();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayout(activity, "peldelia_update_email"), container,false);
		TextView txt_notice = (TextView) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_notice"));
		edit_code = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_code"));
		edit_email = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_email"));
		btn_update_email = (Button) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_update_email"));
		btn_update_email.setOnClickListener(this);
		
		user= (User) getArguments().getSerializable("user");
		String str_input_email[]=(user.getEmail()).split("@");
		StringBuilder buider = new StringBuilder();
		buider.append(str_input_email[0].charAt(0));
		buider.append("***");
		buider.append(str_input_email[0].charAt(str_input_email[0].length()-1));
		buider.append("@");
		buider.append(str_input_email[1]);
		// This local email only feeds the notice text and leaves the email field untouched.
		String email = buider.toString();
		// The notice layout's text is the format string and needs one slot for the masked address.
		String text = String.format(txt_notice.getText().toString(), email);
		
		txt_notice.setText(text);
		return contentView;
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// Hides the tab menu each time this screen resumes.
    	tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
