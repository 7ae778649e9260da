package com.peldelia.gamelunesdk.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.peldelia.gamelunesdk.util.ProgressDialog;

/**
 * Base of the SDK's fragments: once attached they have their activity and a progress dialog of it.
 */
public class BaseFragment extends Fragment {
	protected FragmentActivity activity;
	protected ProgressDialog progressBar;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = getActivity();
		progressBar = new ProgressDialog(activity);
	}
}
