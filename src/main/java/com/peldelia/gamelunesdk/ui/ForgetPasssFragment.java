/*
 * First step of password recovery. The user enters an email and requests a reset code, which
 * starts a 60-second resend countdown. The user then submits the code. On success, the server's
 * key and username plus the email are passed as arguments to ForgetPasssStepFragment, which
 * replaces this fragment and is added to the back stack. Both requests show progressBar and cancel
 * it in every callback, including failures.
 */
package com.peldelia.gamelunesdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasssFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText edit_email;
	private EditText edit_code;
	private TextView txt_send_code;
	private Button btn_password_reset;
	private TitleCallback changeTitleCallBack;
	private ImageButton imgbtn_back;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement TitleCallback, otherwise this cast throws when the
		// fragment attaches.
		changeTitleCallBack = (TitleCallback) activity;
	}

	/**
	 * iscode true checks only the email, for sending a code. false also requires a non-empty code,
	 * for the reset step. The first failed check shows a toast and returns false.
	 */
	private boolean isVerify(boolean iscode) {
		String email = edit_email.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(
							this.activity,
							"peldelia_email_cannot_empty"),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!AppUtils.isEmailValid(email)) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(
							this.activity,
							"peldelia_email_input_true"),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!iscode && TextUtils.isEmpty(edit_code.getText().toString())) {
			Toast.makeText(
					this.activity,
					ResourceUtil.getString(
							this.activity,
							"peldelia_code_cannot_empty"),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Back is handled before the rapid-call guard, so it is never ignored for being too fast.
		if(v.equals(imgbtn_back)){
			this.getFragmentManager().popBackStackImmediate();
			return;
		}
		if (AppUtils.isRapidCall()) {
			return;
		}
		if (v.equals(txt_send_code)) {
			if (!isVerify(true))
				return;
			progressBar.show();
			AccountApi.getInstance().sendResetCode(activity, edit_email.getText()
					.toString().trim(), new RequestCallback() {

				@Override
				public void onSuccess(String url, String result, String time) {
					progressBar.cancel();
					// The countdown starts only after the server accepts the request. A failure
					// leaves the send button enabled.
					startCountdown();
				}

				@Override
				public void onFailure(String url, int responseCode,
						HttpRequest.Error error) {
					Toast.makeText(activity, error.message,
							Toast.LENGTH_SHORT).show();
					progressBar.cancel();

				}
			});
		} else if (v.equals(btn_password_reset)) {
			if (!isVerify(false))
				return;
			progressBar.show();
			AccountApi.getInstance().verifyResetCode(this.activity, edit_code
					.getText().toString(), edit_email.getText()
					.toString().trim(), new RequestCallback() {

				@Override
				public void onSuccess(String url, String result, String time) {
					progressBar.cancel();
					try {
						// A missing "key" or "username" throws JSONException, which is only printed,
						// so the user stays on this screen.
						JSONObject jsonObjectData = new JSONObject(result);
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						BaseFragment stepFragment = new ForgetPasssStepFragment();
						Bundle arguments = new Bundle();
						arguments.putSerializable("key",
								jsonObjectData.getString("key"));
						arguments.putSerializable("username",
								jsonObjectData.getString("username"));

						// The email is taken from the field without trim, unlike the value sent in
						// the requests.
						arguments.putSerializable("email",
								edit_email.getText().toString());

						stepFragment.setArguments(arguments);
						ft.replace(ResourceUtil.getId(
								getActivity(),
								"peldelia_parent"),
								stepFragment);
						// Added to the back stack, so back returns to this screen with its fields
						// intact.
						ft.addToBackStack("ForgetPasssStepFragment");
						ft.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(String url, int responseCode,
						HttpRequest.Error error) {
					progressBar.cancel();
					Toast.makeText(activity, error.message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private int second;
	private Timer timer;

	private void startCountdown() {

		// Disables the send button and counts down from 60. The timer is a daemon and ticks every
		// 1000 ms starting one second later. Each tick runs on the UI thread so second and the
		// views change only there. Example: 60 is shown, 59 after 1 s, and after 60 s second
		// reaches 0, the timer is cancelled, and the button shows peldelia_code_send and is
		// enabled again.
		second = 60;
		txt_send_code.setEnabled(false);
		txt_send_code.setText(String.valueOf(second));
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						second--;
						if (second > 0) {
							txt_send_code.setText(String
									.valueOf(second));
						} else {
							timer.cancel();
							txt_send_code.setEnabled(true);
							txt_send_code
									.setText(
											ResourceUtil
													.getString(
															activity,
															"peldelia_code_send"));
						}
					}
				});
			}
		};
		timer = new Timer(true);
		timer.schedule(tt, 1000, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater
				.inflate(
						ResourceUtil.getLayout(
								activity,
								"peldelia_forgetpassword"),
						container, false);
		edit_email = (EditText) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_edit_email"));
		edit_code = (EditText) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_edt_code"));
		txt_send_code = (TextView) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_txt_send_code"));

		btn_password_reset = (Button) contentView
				.findViewById(ResourceUtil.getId(activity,
						"peldelia_btn_password_reset"));

		txt_send_code.setOnClickListener(this);
		btn_password_reset.setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The countdown must not go on updating a closed screen.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is reset on every resume, including when this screen returns from the back
		// stack.
		changeTitleCallBack.changeTitleCallback(ResourceUtil
				.getString(
						this.activity,
						"peldelia_title_fand_account_pwd"));
	}

}
