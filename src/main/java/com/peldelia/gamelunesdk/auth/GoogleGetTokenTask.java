/*
 * Fetches a Google OAuth token for one account and scope on a background thread and hands it to a
 * caller-supplied callback on the UI thread. doInBackground calls fetchToken, which returns the
 * token. On an auth failure fetchToken instead sends the exception to handleException and/or
 * onError and returns null. handleException opens the Play Services or consent recovery UI, and
 * onError logs and may show a toast. Every handled outcome posts onClosePro to the UI thread, and
 * a recoverable failure posts it twice.
 */
package com.peldelia.gamelunesdk.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Logger;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GoogleGetTokenTask  extends AsyncTask<Void, Void, Void>{

  /**
   * The host activity sees these codes in onActivityResult; handleException tags its two recovery
   * flows with 1001 and 1002.
   */
  public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

  public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

  public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

  private Activity mActivity;

  private String mScope;

  private String mEmail;
  
  private GoogleGetTokenTaskCallback mTokenTaskCallback;

  public GoogleGetTokenTask(Activity activity, String email, String scope,GoogleGetTokenTaskCallback tokenTaskCallback) {
    this.mActivity = activity;
    this.mTokenTaskCallback=tokenTaskCallback;
    this.mEmail = email;
    this.mScope = scope;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      final String token = fetchToken();
      // Delivery is queued before the invalidation below, and the Runnable already holds the
      // string. Invalidating drops the token from the Play Services cache, so the next fetch gets
      // a fresh one. After an auth failure the token here is null.
      mActivity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
        	  mTokenTaskCallback.onGoogleGetTokenCallback(token);
        	  mTokenTaskCallback.onClosePro();
          }        	
          
          
      });
      
      GoogleAuthUtil.invalidateToken(mActivity, token);
    } catch (IOException e) {
      e.printStackTrace();
      onError("Network Error", e);
    }
    return null;
  }

  protected String fetchToken() throws IOException {
    try {
      return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
    } catch (UserRecoverableAuthException userRecoverableException) {
      // This branch also receives GooglePlayServicesAvailabilityException, a subclass, so both the
      // recovery UI and the error path run. The GoogleAuthException catch must stay below because
      // it is the superclass.
      handleException(userRecoverableException);
      onError("Unrecoverable error " + userRecoverableException.getMessage(), userRecoverableException);
    } catch (GoogleAuthException fatalException) {
      onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
    }
    return null;
  }

  public void handleException(final Exception e) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
    	mTokenTaskCallback.onClosePro();
        // Tested first because this type extends UserRecoverableAuthException and would otherwise
        // take the intent branch.
        if (e instanceof GooglePlayServicesAvailabilityException) {
          GooglePlayServicesAvailabilityException playException = (GooglePlayServicesAvailabilityException) e;
          Dialog alert = GooglePlayServicesUtil.getErrorDialog(
              playException.getConnectionStatusCode(),
              mActivity,
              GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
          alert.show();
        } else if (e instanceof UserRecoverableAuthException) {
          Intent intent = ((UserRecoverableAuthException) e).getIntent();
          mActivity.startActivityForResult(intent, GoogleGetTokenTask.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
        }
      }
    });
  }

  protected void onError(final String msg, final Exception e) {
    if (e != null) {
      Logger.error(Constants.TAG, "Exception: ", e);
    }
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
		  mTokenTaskCallback.onClosePro();
        // The exact simple-name match means subclasses such as UserRecoverableAuthException show
        // no toast; only IOExceptions and a plain GoogleAuthException do.
        if (e instanceof IOException || e.getClass().getSimpleName().equals("GoogleAuthException")) {
          Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
      }
    });

  }
  
  public interface GoogleGetTokenTaskCallback{
	  
	 public abstract void onClosePro();
	  
	 public abstract void onGoogleGetTokenCallback(String token);
  }
}
