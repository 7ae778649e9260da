/*
 * Lets a signed-in user detach a linked third-party login after re-entering their password, in two
 * server round trips. onCreateView reads the "user" and "third" arguments and fills the prompt
 * texts. A tap on the verify button shows the progress bar and calls authorization(). Its success
 * stores the returned authorizationCode and opens a confirm dialog whose OK button passes the
 * third name and that code to unbindThird(), so authorization must succeed before unbinding can
 * run. On unbind success the parsed user is saved, the screen is popped, and the user is handed to
 * any target fragment with request code 4.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.alibaba.fastjson.JSONObject;
import com.peldelia.gamelunesdk.callback.TabMenuCallback;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;

public class UnBindThirdAccountFragment extends BaseFragment implements OnClickListener{
	private TabMenuCallback tabMenuCallBack;
	private EditText edit_password;
	/**
	 * Starts as the "user" argument and is replaced by the server's parsed user after a successful
	 * unbind; sendResult sends whichever is current.
	 */
	private User user;
	/**
	 * Name of the linked account to remove, taken from the "third" argument; it is shown in the
	 * prompts and sent to the server.
	 */
	private String unbind_third;
	private Button btn_verify;
	/**
	 * Set only in authorization()'s success callback, and read when the confirm dialog's OK button
	 * is pressed.
	 */
	private String authorizationCode;
	/**
	 * Holds the confirm dialog from showUpgradeDialog so the unbind callbacks and the 3001 dialog
	 * can close it through cancelDialog; showFailDialog uses its own local dialog instead.
	 */
	private AlertDialog dialog;
	
	@Override
    public void onAttach(Context context) {
	    super.onAttach(context);
	    // The inherited activity must implement TabMenuCallback, or this cast throws
	    // ClassCastException.
	    tabMenuCallBack = (TabMenuCallback) activity;
    }
	
	private void authorization() {
		// Sends the typed password untrimmed with the fixed "user" and "unbindthird" arguments;
		// onClick has already shown the progress bar, and each callback cancels it first.
		AccountApi.getInstance().authorize(activity,edit_password.getText().toString(), "user", "unbindthird", 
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
						String str=null;
						// Only for errorCode 9777 is the server's message shown; any other code
						// leaves str null, which makes showFailDialog fall back to the generic
						// verify-fail text.
						if(errorCode==9777){
							str=error.message;
						}
						showFailDialog(str);
					}

					@Override
					public void onSuccess(String tag, String result, String time) {
						progressBar.cancel();
						// The result is parsed as a JSON object and only its "authorizationCode"
						// value is kept for the later unbind request.
						JSONObject dataJson=JSONObject.parseObject(result);
						authorizationCode = dataJson.getString("authorizationCode");
						showUpgradeDialog();
					}
				});
	}
	
	private void showUpgradeDialog() {
		View dialogView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayout(activity, "peldelia_bind_dialog"), null);
		
		// Fills peldelia_unbind_tips with the verify-success text and then the third name, so the
		// tips string needs two format slots in that order.
		String text = String.format(getString(ResourceUtil.getString(activity, "peldelia_unbind_tips")),getString(ResourceUtil.getString(activity, "peldelia_verify_success_tips")),unbind_third);
		TextView dialog_txt_tips =(TextView) dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_tips"));
		dialog_txt_tips.setText(text);
		
		Button dialog_btn_ok = (Button) dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_bind_continue"));
		dialog_btn_ok.setText(ResourceUtil.getString(activity, "peldelia_unbind"));
		Button dialog_btn_cancel = (Button) dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_cancel"));
			
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 
				ResourceUtil.getStyle(activity, "peldelia_dialog"));
		builder.setView(dialogView);
		dialog = builder.show();
		// Outside taps don't dismiss it, so the user has to choose one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
		
		dialog_btn_cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
	            // Cancel gives up on unbinding: it closes the dialog and leaves this screen.
	            dialog.cancel();
	            getFragmentManager().popBackStack();
            }
		});
		
		dialog_btn_ok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The dialog stays open while the request runs; the success and auth-invalid paths
            	// close it through cancelDialog, while a plain failure leaves it up for another
            	// try.
            	unbindThird(unbind_third,authorizationCode);
            }
		});
	}
	
	/**
	 * A null or empty msg shows the generic verify-fail text. "Verify again" only closes the
	 * dialog so the password can be retyped, while Cancel leaves the screen.
	 */
	private void showFailDialog(String msg) {
		View dialogView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayout(activity, "peldelia_bind_dialog"), null);
		
		TextView dialog_txt_tips=(TextView)dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_tips"));
		dialog_txt_tips.setText(ResourceUtil.getString(activity, "peldelia_verify_fail"));
		if(TextUtils.isEmpty(msg)){
			dialog_txt_tips.setText(ResourceUtil.getString(activity, "peldelia_verify_fail"));
		}else{
			dialog_txt_tips.setText(msg);
		}
		Button dialog_btn_ok = (Button) dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_bind_continue"));
		dialog_btn_ok.setText(ResourceUtil.getString(activity, "peldelia_verify_again"));
		Button dialog_btn_cancel = (Button) dialogView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_cancel"));
			
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 
				ResourceUtil.getStyle(activity, "peldelia_dialog"));
		builder.setView(dialogView);
		final AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		
		dialog_btn_cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
	            dialog.cancel();
	            getFragmentManager().popBackStack();
            }
		});
		
		dialog_btn_ok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	dialog.cancel();
            }
		});
	}
	
	private void showUnBindFialDialog() {
		AlertDialog.Builder	builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(ResourceUtil.getString(activity, "peldelia_reminder_tips"));
		// The message comes from the peldelia_3001 resource, matching the res value 3001 that
		// selects this dialog.
		String str=  activity.getResources().getString(ResourceUtil.getString(activity,"peldelia_3001"));
		builder.setMessage(str);
		builder.setNegativeButton(ResourceUtil.getString(activity, "peldelia_confirm"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirm closes the confirm dialog still open behind this one, then this one,
				// then leaves the screen.
				cancelDialog();
				dialog.cancel();	
				getFragmentManager().popBackStack();
			}
		});
		AlertDialog dialog=builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	private void cancelDialog() {
		// The field is null before any confirm dialog exists and already closed after Cancel, so
		// both cases are skipped.
		if(dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
	}
	/**
	 * thirdName carries the "third" name and code the authorizationCode from
	 * authorization().
	 */
	private void unbindThird(String thirdName,String code) {
		progressBar.show();
		AccountApi.getInstance().unbindThird(activity,thirdName, code, 
				new RequestCallback() {
					
					@Override
                    protected void onAuthInvalid(final Context context) {
						progressBar.cancel();
						cancelDialog();
						super.onAuthInvalid(context);

                    }

					@Override
					public void onFailure(String tag, int errorCode,
										  HttpRequest.Error error) {
						progressBar.cancel();
						// Only errorCode 9777 together with error.res 3001 gets the dedicated
						// dialog; every other failure shows error.message in a toast.
						if(errorCode==9777&&error!=null&&error.res==3001){
							showUnBindFialDialog();
						}else{
							Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onSuccess(String tag, String result, String time) {
						progressBar.cancel();
						cancelDialog();
						// The response replaces the whole user, which is saved before the screen
						// is popped and the result is sent.
						user=AccountApi.getInstance().parseUser(result, time);
						AccountApi.getInstance().saveUser(user, activity);
						getFragmentManager().popBackStack();
						sendResult();
						Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_unbind_success"), Toast.LENGTH_LONG).show();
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
		// Calls the target's onActivityResult directly with request code 4 and RESULT_OK, with the
		// user in the "user" extra, so the target tells this result apart by code 4.
		getTargetFragment().onActivityResult(4, Activity.RESULT_OK, intent);
	}
	@Override
	public void onClick(View v) {
		// A click that AppUtils.isRapidCall reports as rapid is dropped before the progress bar or
		// any request; only btn_verify is wired to this listener, so the view isn't checked.
		if(AppUtils.isRapidCall()){
			return;
		}
		progressBar.show();
		authorization();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayout(activity, "peldelia_bind_third"), container,false);
		
		TextView title = (TextView) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_title"));
		title.setText(ResourceUtil.getString(activity, "peldelia_title_unbind_third_account"));
		
		TextView txt_bind_prompt =(TextView) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_bind_prompt"));
		TextView txt_bind_username = (TextView) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_bind_username"));
		edit_password = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_bind_user_password"));
		btn_verify =(Button) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_verify"));
		btn_verify.setOnClickListener(this);
		
		user= (User) getArguments().getSerializable("user");
		unbind_third= getArguments().getString("third");
		
		// The layout's own prompt text is used as the format string and needs a slot for the third
		// name; the username line below works the same way with the username.
		String str_prompt = String.format(txt_bind_prompt.getText().toString(), unbind_third);
		txt_bind_prompt.setText(str_prompt);
		
		String str_username = String.format(txt_bind_username.getText().toString(), user.getUsername());
		txt_bind_username.setText(str_username);
		return contentView;
	}
	@Override
    public void onResume() {
    	super.onResume();
    	// Hides the tab menu each time this screen resumes, not only on first show.
    	tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
