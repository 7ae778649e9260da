/*
 * Lets the user replace their nickname. onCreateView shows the current nickname from the "user"
 * argument. The confirm button runs isVerify(), stores the typed text untrimmed in nickName and
 * sends it with updateNickname. On success only the nickname from the server's reply is copied
 * into the argument user, which is saved before a toast and a return to the previous screen.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("ShowToast")
public class UpdateNikenameFragment extends BaseFragment implements OnClickListener{
	private TabMenuCallback tabMenuCallBack;
	private TextView txt_old_nikename;
	private EditText edit_new_nikename;
	private Button btn_confirm_update;
	private User user;
	/**
	 * Set in onClick right before nikenameUpdate reads it, so the name sent is exactly the one
	 * just checked.
	 */
	private String nickName;
	
	@Override
    public void onAttach(Context context) {
	    super.onAttach(context);
	    // The inherited activity must implement TabMenuCallback, or this cast throws
	    // ClassCastException.
	    tabMenuCallBack = (TabMenuCallback) activity;
    }
	
	/**
	 * Only empty input is caught here. Whitespace-only names pass this check, and the length rule
	 * is left to AppUtils.isNicknameLengthValid.
	 */
	private boolean isVerify(){
		if(TextUtils.isEmpty(edit_new_nikename.getText().toString())){
			Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_nickname_cannot_empty"), Toast.LENGTH_LONG).show();
			return false;
		}

        if(!AppUtils.isNicknameLengthValid(edit_new_nikename.getText().toString())){
        	Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_nickname_rule_length"), Toast.LENGTH_LONG).show();
			return false;
        }

		return true;
	}
	private void nikenameUpdate(){
		AccountApi.getInstance().updateNickname(activity, nickName, 
				new RequestCallback() {
					
					@Override
                    protected void onAuthInvalid(final Context context) {
						// Each callback cancels the progress bar that onClick showed before the
						// request.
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
						User user_result =AccountApi.getInstance().parseUser(result, time);
						// The reply's nickname replaces the local one, so the saved user holds
						// what the server stored rather than what was typed.
						user.setNickName(user_result.getNickName());
						AccountApi.getInstance().saveUser(user, activity);
						Toast.makeText(activity, ResourceUtil.getString(activity, "peldelia_update_ok"), Toast.LENGTH_LONG).show();
						sendResult();
						getFragmentManager().popBackStack();
					}
				});
	}
	
	private void sendResult(){
		
	}
	@Override
	public void onClick(View v) {
		// Clicks from any view other than the confirm button are ignored.
		if(!v.equals(btn_confirm_update)){
			return;
		}
		// A click that AppUtils.isRapidCall reports as rapid is dropped before validation and any
		// request.
		if(AppUtils.isRapidCall()){
			return;
		}
		if (isVerify()) {
			nickName = edit_new_nikename.getText().toString();
			progressBar.show();
			nikenameUpdate();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayout(activity, "peldelia_update_nikename"), container,false);
		txt_old_nikename = (TextView) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_txt_old_nikename"));
		edit_new_nikename = (EditText) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_edit_new_nikename"));
		btn_confirm_update = (Button) contentView.findViewById(ResourceUtil.getId(activity, "peldelia_btn_confirm_update"));

		user= (User) getArguments().getSerializable("user");
		// The old nickname is shown once at creation and not refreshed, since a successful update
		// pops this screen.
		txt_old_nikename.setText(user.getNickName());
		btn_confirm_update.setOnClickListener(this);
		return contentView;
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// Hides the tab menu each time this screen resumes.
    	tabMenuCallBack.tabMenuVisibility(View.GONE);
    }
}
