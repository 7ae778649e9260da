/*
 * Each route ends in one request. Guest posts at once, while Facebook and Google first get a
 * token, through LoginManager's callback or through the account picker and GoogleGetTokenTask, and
 * then call thirdLogin with "facebook" or "google". LoginCallback handles every server answer.
 * callbackManager and mEmail carry state from a tap to the later activity result. The account
 * button only pushes StandardLoginFragment onto the back stack.
 */
package com.peldelia.gamelunesdk.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.auth.GoogleGetTokenTask;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.callback.TitleCallback;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;

import java.util.Arrays;

/**
 * The login choices LoginActivity opens first: account, guest, Facebook and Google login. Sign-in
 * activities are started from the activity, which hands their results back to this fragment by
 * its tag. Every successful login saves the user and starts the game.
 */
public class LoginSelectFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Cast from the activity in onAttach, so the host activity must implement TitleCallback or
	 * attaching throws ClassCastException.
	 */
	private TitleCallback changeTitleCallBack;
	private View btn_account, btn_guest, btn_facebook, btn_google;

	/**
	 * Null until the first Facebook tap, so onActivityResult forwards nothing to Facebook before
	 * that.
	 */
	private CallbackManager callbackManager;
	// The Google account picked, passed to GoogleGetTokenTask
	private String mEmail;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		changeTitleCallBack = (TitleCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are looked up by name through ResourceUtil, not through R fields.
		View mView = inflater.inflate(ResourceUtil.getLayoutId(activity, "peldelia_login_select"), container,
				false);
		btn_account = mView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_account_login"));
		btn_guest = mView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_guest_login"));
		btn_facebook = mView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_facebook_login"));
		btn_google = mView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_google_login"));
		btn_account.setOnClickListener(this);
		btn_guest.setOnClickListener(this);
		btn_facebook.setOnClickListener(this);
		btn_google.setOnClickListener(this);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This is the first screen: the title and back button stay hidden, so back does not pop it.
		changeTitleCallBack.setVisibilityTitleView();
	}

	@Override
	public void onClick(View v) {
		// Checked before the rapid-tap guard, because this button only opens a screen and starts
		// no request.
		if (v.equals(btn_account)) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(ResourceUtil.getId(getActivity(), "peldelia_parent"), new StandardLoginFragment());
			transaction.addToBackStack("StandardLoginFragment");
			transaction.commit();
			return;
		}
		// A rapid second tap is ignored, so only one request or sign-in starts.
		if (AppUtils.isRapidCall()) {
			return;
		}
		if (v.equals(btn_guest)) {
			// Shown here and closed by LoginCallback on both success and failure.
			progressBar.show();
			AccountApi.getInstance().guestLogin(activity, new LoginCallback());
		} else if (v.equals(btn_facebook)) {
			toFacebookLogin();
		} else if (v.equals(btn_google)) {
			toGoogleLogin();
		}
	}

	/**
	 * Ends every login request: on success the user is saved and the game starts.
	 */
	private class LoginCallback extends RequestCallback {
		@Override
		public void onSuccess(String url, String data, String time) {
			progressBar.cancel();
			// The answer's time becomes the user's login time.
			User user = AccountApi.getInstance().parseUser(data, time);
			AccountApi.getInstance().saveUser(user, activity);
			// Runs only after the user is saved and has become the session's user.
			PeldeLiaSDK.getInstance().startGame(user);
		}

		@Override
		public void onFailure(String url, int code, HttpRequest.Error error) {
			progressBar.cancel();
			Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The type string becomes thirdName in the request. Only "facebook" and "google" are passed
	 * here.
	 */
	private void thirdLogin(String type, String token) {
		progressBar.show();
		AccountApi.getInstance().thirdLogin(activity, type, token, new LoginCallback());
	}

	private void toFacebookLogin() {
		// Registered once per fragment; a logout first drops any cached session, so a fresh token
		// comes back.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					// With no result or no token, nothing happens and no progress dialog was ever
					// shown.
					if (null != loginResult && null != loginResult.getAccessToken()) {
						thirdLogin("facebook", loginResult.getAccessToken().getToken());
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException exception) {
					// Facebook errors are only shown. No request is made.
					Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}
		LoginManager.getInstance().logOut();
		// Asks only for the email read permission.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
	}

	private void toGoogleLogin() {
		// Any result other than SUCCESS goes either to a recovery dialog or to a plain message.
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (isAvailable == ConnectionResult.SUCCESS) {
			// Only Google accounts are offered.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
					false, null, null, null, null);
			// The request code lets onActivityResult recognise the picked account and fetch its
			// token.
			activity.startActivityForResult(intent, GoogleGetTokenTask.REQUEST_CODE_PICK_ACCOUNT);
		} else if (GooglePlayServicesUtil.isUserRecoverableError(isAvailable)) {
			// The dialog's request code sends its result to the second recovery case in
			// onActivityResult.
			GooglePlayServicesUtil.getErrorDialog(isAvailable, activity, GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR).show();
		} else {
			Toast.makeText(activity, "Unrecoverable Play Services error", Toast.LENGTH_SHORT).show();
		}
	}

	private void getGoogleToken() {
		progressBar.show();
		// Builds a scope string with the server client id from the google_client_id string
		// resource, so the token can be checked by the server.
		String scopes = String.format("oauth2:server:client_id:%s:api_scope:https://www.googleapis.com/auth/plus.login",
				activity.getString(ResourceUtil.getStringId(activity, "google_client_id")));
		new GoogleGetTokenTask(activity, mEmail, scopes, new GoogleGetTokenTask.GoogleGetTokenTaskCallback() {
			@Override
			public void onGoogleGetTokenCallback(final String token) {
				// With an empty token no login starts. The progress dialog is still closed by
				// onClosePro.
				if (TextUtils.isEmpty(token)) {
					return;
				}
				// Posted, so that onClosePro, which follows this callback, does not close the
				// login's progress bar.
				new Handler().post(new Runnable() {
					public void run() {
						thirdLogin("google", token);
					}
				});
			}

			@Override
			public void onClosePro() {
				// Closes the dialog opened at the start of getGoogleToken.
				progressBar.cancel();
			}
		}).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded before the result check, so Facebook also sees cancelled results and can call
		// onCancel.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
		// A cancelled picker or a missing intent ends here without starting a login.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
			case GoogleGetTokenTask.REQUEST_CODE_PICK_ACCOUNT:
				// The account name is the email that GoogleGetTokenTask asks a token for.
				mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (mEmail != null) {
					getGoogleToken();
				}
				break;
			case GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
			// Both recovery codes reuse mEmail from the earlier pick.
			case GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
				// Authorization was granted: fetch the token again.
				getGoogleToken();
				break;
		}
	}
}
