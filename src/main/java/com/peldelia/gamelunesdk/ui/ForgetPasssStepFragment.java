/*
 * Second step of password recovery. It shows the username passed in the arguments and checks the
 * new password and its confirmation. It then calls AccountApi.resetPassword with the email and key
 * from the arguments. Those arguments are set by ForgetPasssFragment, and getArguments must hold
 * "username", "email" and "key".
 */
package com.peldelia.gamelunesdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.AccountApi;

public class ForgetPasssStepFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText edit_password;
	private EditText edit_again_password;
	private Button btn_confirm;
	private TitleCallback changeTitleCallBack;
	private TextView txt_nikename;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement TitleCallback, otherwise this cast throws when the
		// fragment attaches.
		changeTitleCallBack = (TitleCallback) activity;
	}

	/**
	 * Checks run in order and stop at the first failure: both fields filled, isPasswordLengthValid,
	 * isPasswordLengthValid again, isPasswordValid, then both entries equal. Only the first password is
	 * checked by the rules. The second only has to match it.
	 */
	private boolean isVerify() {
		if (TextUtils.isEmpty(edit_password.getText())
				|| TextUtils.isEmpty(edit_again_password.getText())) {
			Toast.makeText(this.activity,
					ResourceUtil.getString(this.activity, "peldelia_password_cannot_empty"),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!AppUtils.isPasswordLengthValid(edit_password.getText()
				.toString())) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(this.activity,"peldelia_account_rule_to") ,
					Toast.LENGTH_SHORT).show();
			return false;

		} else if (!AppUtils.isPasswordLengthValid(edit_password.getText()
				.toString())) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(
							this.activity,
							"peldelia_password_rule_length"),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!AppUtils.isPasswordValid(edit_password.getText()
				.toString())) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(this.activity, "peldelia_password_rule"),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!edit_password.getText().toString()
				.equals(edit_again_password.getText().toString())) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(
							this.activity,
							"peldelia_password_inconformity"),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (AppUtils.isRapidCall()) {
			return;
		}
		if (isVerify()) {
			// progressBar is shown here and passed to resetPassword. This class never cancels it.
			progressBar.show();
			AccountApi.getInstance().resetPassword(
					activity,
					progressBar,
					getArguments().getString("email"),
					getArguments().getString("key"),
					edit_password.getText().toString());
		} else
			return;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater
				.inflate(
						ResourceUtil.getLayout(
								activity,
								"peldelia_forgetpasswordstep"),
						container, false);
		txt_nikename = (TextView) contentView
				.findViewById(ResourceUtil.getId(activity,"peldelia_txt_nikename"));
		// Read from the arguments, so the fragment must be created with a "username" argument.
		txt_nikename.setText(getArguments().getString("username"));
		edit_password = (EditText) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_edit_password"));
		edit_again_password = (EditText) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_edit_again_password"));
		btn_confirm = (Button) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_btn_confirm"));
		btn_confirm.setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on each resume, so it is correct again after returning from the back
		// stack.
		changeTitleCallBack.changeTitleCallback(ResourceUtil
				.getString(this.activity,
						"peldelia_title_fand_account_pwd_step"));
	}
}
