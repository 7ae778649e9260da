/*
 * Shows a login form and logs in with two chained requests: it first requests an auth code, then
 * sends the account name, password and that code to AccountApi.login. On success the parsed user
 * is saved and the game is started through PeldeLiaSDK. auth shows the progress bar, and whichever
 * step ends the chain cancels it. The register and forgot-password links replace the
 * "peldelia_parent" container with RegisterFragment or ForgetPasssFragment and add the change to
 * the back stack. The host activity must implement TitleCallback, which onAttach casts it to.
 */
package com.peldelia.gamelunesdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.RequestCallback;

import org.json.JSONObject;

public class StandardLoginFragment extends BaseFragment implements View.OnClickListener {
	// 返回标题栏接口
	private TitleCallback changeTitleCallBack;

	// btn_login用于登录，txt_register用于注册
	private Button btn_login;
	private TextView txt_register,txt_forget_account_and_password;
	private EditText edit_username, edit_password;
	private ImageButton imgbtn_back;

	/**
	 * 判断输入值是否合乎标准
	 */
	private boolean isVerify() {
		// Only emptiness is checked here, with no trimming, format or length rules, so a username
		// made only of spaces passes.
		if (TextUtils.isEmpty(edit_username.getText().toString())) {
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_account_cannot_empty"),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edit_password.getText().toString())) {
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_password_cannot_empty"),
					Toast.LENGTH_SHORT).show();
		}else {
			return true;
		}
		return false;
	}



	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host activity does not implement
		// TitleCallback.
		changeTitleCallBack = (TitleCallback) activity;
	}

	@Override
	public void onClick(View v) {

		if (v.equals(imgbtn_back)) {
			getFragmentManager().popBackStackImmediate();
			return;
		}

		// 防止重复点击
		if (AppUtils.isRapidCall()) {
			return;
		}

		if (v.equals(btn_login)) {
			// 点击登录时的操作
			// 判断输入值是否合乎标准
			if (isVerify()) {
				// Starts the chain of requests; login itself runs only from the auth-code success
				// callback.
				auth();
			}

		} else if (v.equals(txt_register)) {
			// 点击注册时的操作
			// 当用户点击注册文本展示注册页面
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			RegisterFragment registerFragment = new RegisterFragment();
			// Replacing the content of "peldelia_parent" and adding the change to the back stack
			// lets Back return to this login screen.
			transaction.replace(ResourceUtil.getId(getActivity(), "peldelia_parent"), registerFragment);
			transaction.addToBackStack("RegisterFragment");
			// commit schedules the replacement rather than running it at once.
			transaction.commit();
		}else if (v.equals(txt_forget_account_and_password)) {
			// 点击忘记账号和密码时展示找回密码页面
			FragmentManager mFragmentManager = getFragmentManager();
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			// Same pattern as registration: the same container is replaced and the change is named
			// on the back stack so Back returns here.
			ForgetPasssFragment forgetPasssFragment = new ForgetPasssFragment();
			transaction.replace(ResourceUtil.getId(getActivity(), "peldelia_parent"), forgetPasssFragment);
			transaction.addToBackStack("ForgetPasssFragment");
			transaction.commit();
		}
	}


	/**
	 * The progress bar shown here stays up through the success path until login's callbacks cancel
	 * it. Only the failure paths inside this method cancel it directly.
	 */
	private void auth() {
		progressBar.show();
		AccountApi.getInstance().requestAuthCode(activity, new RequestCallback() {

			@Override
			public void onSuccess(String url, String result, String time) {
				try {

					// The auth code is parsed from result as JSON. Bad JSON or a missing "authCode" key
					// lands in the catch, which hides progress and shows the request-failed toast.
					JSONObject jsonObject = new JSONObject(result);
					String authCode = jsonObject.getString("authCode");
					// login is called inside the try, so an exception thrown while it starts the
					// request is also caught below.
					login(authCode);
				} catch (Exception e) {
					e.printStackTrace();
					progressBar.cancel();
					Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_request_fail"),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(String url, int code, HttpRequest.Error error) {
				progressBar.cancel();
				// Any failure code shows the server's message, unlike registration, which shows it
				// only for one code.
				Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Needs an auth code from auth. Username and password are sent untrimmed, exactly as isVerify
	 * checked them.
	 */
	private void login(String authCode) {

		AccountApi.getInstance().login(activity, edit_username.getText().toString(), edit_password.getText().toString(), authCode,
				new RequestCallback() {

					@Override
					public void onSuccess(String url, String result, String time) {
						progressBar.cancel();
						// On success the user is saved and the game is started with it.
						User user = AccountApi.getInstance().parseUser(result, time);
						AccountApi.getInstance().saveUser(user, activity);
						PeldeLiaSDK.getInstance().startGame(user);


					}

					@Override
					public void onFailure(String url, int code, HttpRequest.Error error) {
						progressBar.cancel();
						Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
					}

				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 获取登陆布局文件view
		View mView = inflater.inflate(ResourceUtil.getLayoutId(activity, "peldelia_standardlogin"), container,
				false);
		// Views are found by resource name at runtime through ResourceUtil.
		edit_username = (EditText) mView.findViewById(ResourceUtil.getId(activity,
						"peldelia_edit_username"));
		edit_password = (EditText) mView.findViewById(ResourceUtil.getId(activity,
						"peldelia_edit_password"));
		btn_login = (Button) mView.findViewById(ResourceUtil.getId(
				activity, "peldelia_btn_login"));
		txt_register = (TextView) mView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_register"));
		txt_forget_account_and_password = (TextView) mView.findViewById(ResourceUtil.getId(activity,"peldelia_txt_forget_account_and_password"));
		// 设置用户名输入框最大长度
		edit_username.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				AppUtils.maxNameLength) });
		// 设置密码输入框最大长度
		edit_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				AppUtils.maxPasswordLength) });

		// All three views share this listener, and onClick tells them apart by comparing the
		// clicked view with each field.
		btn_login.setOnClickListener(this);
		txt_register.setOnClickListener(this);
		txt_forget_account_and_password.setOnClickListener(this);
		return mView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, for example after Back from the register or forgot-password
		// screen, so the login title comes back.
		changeTitleCallBack.changeTitleCallback(ResourceUtil.getString(activity, "peldelia_title_login"));
	}
}
