/*
 * Builds the About tab from the session's GLInitParam and saved display names, hiding each row
 * whose data is missing and giving every visible row a click listener with its target stored in
 * the view tag. onClick copies the email row's tag to the clipboard and opens any other tag as a
 * URL, preferring Chrome when it is installed. The inflated view is cached in a field, so the
 * setup runs once per fragment instance.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelia.gamelunesdk.pojo.GLInitParam;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;
import com.peldelia.gamelunesdk.util.SessionManager;

/**
 * 关于我们
 */
public class CenterTabAboutFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Cached after the first inflate; later onCreateView calls return it without reading the
     * session again.
     */
    private View view;

    private TextView tv_our_homepage;   //本公司官网
    private TextView tv_our_fb_homepage;   //本公司facebook主页
    private TextView tv_cp_homepage;   //游戏官网
    private TextView tv_cp_fb_homepage;   //游戏facebook主页
    private TextView tv_email;         //客服邮箱

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null){
            return view;
        }
        view=inflater.inflate(ResourceUtil.getLayoutId(activity,"peldelia_center_tab_about"), container,false);
        tv_our_homepage= (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_our_homepage"));
        tv_our_fb_homepage= (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_our_fb_homepage"));
        tv_cp_homepage= (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_cp_homepage"));
        tv_cp_fb_homepage= (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_cp_fb_homepage"));
        tv_email= (TextView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_customer_service_email"));

        // A game config must be present in SessionManager, and getGameIssueArea must be non-null
        // for the check below.
        GLInitParam param= SessionManager.getInstance().getGame();
        // The address is appended to the existing label text, while the tag keeps the bare address
        // that onClick copies.
        if (!TextUtils.isEmpty(param.getCustomerServiceEmail())){
            tv_email.setText(String.format("%s%s",tv_email.getText().toString(),param.getCustomerServiceEmail()));
            tv_email.setTag(param.getCustomerServiceEmail());
            tv_email.setOnClickListener(this);
        }else{
            view.findViewById(ResourceUtil.getViewId(activity,"peldelia_about_customer_service_email_tips")).setVisibility(View.GONE);
            tv_email.setVisibility(View.GONE);
        }
        // The game site row needs both a URL from the config and a saved display name; if either
        // is empty, the whole row layout is hidden.
        if (!TextUtils.isEmpty(param.getGameHomePageUrl())&&!TextUtils.isEmpty(AppUtils.getSavedString(activity,Constants.KEY_CP_HOMEPAGE_NAME))){
            // The saved name fills %s and the peldelia_website string follows it as a suffix.
            tv_cp_homepage.setText(String.format("%s"+getString(ResourceUtil.getStringId(activity,"peldelia_website")),AppUtils.getSavedString(activity,Constants.KEY_CP_HOMEPAGE_NAME)));
            tv_cp_homepage.setTag(param.getGameHomePageUrl());
            tv_cp_homepage.setOnClickListener(this);
        }else{
            view.findViewById(ResourceUtil.getViewId(activity,"peldelia_layout_cp_homepage")).setVisibility(View.GONE);
        }
        tv_our_homepage.setTag("http://www.studio.example/");
        tv_our_homepage.setOnClickListener(this);

        // Issue area "2" hides both Facebook rows; any other value shows the studio row and, when
        // the config URL and saved name are present, the game's row.
        if (param.getGameIssueArea().equals("2")) {
            view.findViewById(ResourceUtil.getViewId(activity,"peldelia_layout_cp_fb")).setVisibility(View.GONE);
            view.findViewById(ResourceUtil.getViewId(activity,"peldelia_layout_our_fb")).setVisibility(View.GONE);
        }else{

            if (!TextUtils.isEmpty(param.getGameFacebookURL())&&!TextUtils.isEmpty(AppUtils.getSavedString(activity,Constants.KEY_CP_FB_NAME))){
                tv_cp_fb_homepage.setText(AppUtils.getSavedString(activity,Constants.KEY_CP_FB_NAME));
                tv_cp_fb_homepage.setTag(param.getGameFacebookURL());
                tv_cp_fb_homepage.setOnClickListener(this);
            }else{
                view.findViewById(ResourceUtil.getViewId(activity,"peldelia_layout_cp_fb")).setVisibility(View.GONE);
            }
            tv_our_fb_homepage.setTag("https://www.facebook.com/examplestudio/");
            tv_our_fb_homepage.setOnClickListener(this);
        }


        return view ;
    }

    @Override
    public void onClick(View view) {
        // Only the email row is copied; every other click opens its tag, and only rows given a
        // listener above carry one.
        if (view.equals(tv_email)){
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text", String.valueOf(tv_email.getTag())));
            Toast.makeText(activity,ResourceUtil.getStringId(activity,"peldelia_copy_success"),Toast.LENGTH_SHORT).show();
        }else{
            toSkipBrower( String.valueOf(view.getTag()));
        }
    }
    //判断browser是否安装
    private void toSkipBrower(String url){
        Intent intent;
        // Both branches build an ACTION_VIEW intent with the URL as data; setAction replaces the
        // action string given to the constructor.
        if(AppUtils.isPackageInstalled(activity,"com.android.chrome")){
            intent= new Intent("com.android.chrome");
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(url));
        }else{
            intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        }
        activity.startActivity(intent);

    }

}
