/*
 * Shows the notice list. The first onCreateView inflates and caches the view and requests notices
 * once through AccountApi.getNotices. A successful response saves its version and notice count in
 * app storage and fills the list through NoticesAdater, or swaps the list for the empty-state view
 * when the array is missing or empty. Tapping an item opens WebViewActivity with the notice URL
 * and the NOTICES tag.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.gamelunesdk.bean.Notice;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.ui.adapter.NoticesAdater;
import com.peldelia.gamelunesdk.ui.common.WebViewActivity;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;

import java.util.List;

/**
 * 公告
 */
public class CenterTabNoticeFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    /**
     * Cached, so returning to the tab reuses the loaded list instead of requesting again.
     */
    private View view;
    private ListView lv;
    /**
     * Empty-state view, hidden at start and shown only when the response holds no notices.
     */
    private View tv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null){
            return view;
        }
        view=inflater.inflate(ResourceUtil.getLayoutId(activity,"peldelia_center_tab_notice"), container,false);
        lv= (ListView) view.findViewById(ResourceUtil.getViewId(activity,"peldelia_notice_lv"));
        tv = view.findViewById(ResourceUtil.getViewId(activity,"peldelia_notice_tv"));
        tv.setVisibility(View.GONE);
        lv.setOnItemClickListener(this);
        request();
        return view;
    }

    private void request(){
        progressBar.show();
        AccountApi.getInstance().getNotices(activity,new RequestCallback(){
            @Override
            public void onFailure(String tag, int resultCode, HttpRequest.Error error) {
                // Failures only close the progress bar; the list stays empty and the empty-state
                // view stays hidden.
                if (progressBar!=null) {
                    progressBar.cancel();
                }
            }

            @Override
            public void onSuccess(String action, String result, String time) {
                if (progressBar!=null) {
                    progressBar.cancel();
                }
                JSONObject json=JSONObject.parseObject(result);
                String version =json.getString("ver");
                // lastVersion is dereferenced directly, so the saved-string lookup must return
                // non-null; the stored version changes only when it differs from "ver".
                String lastVersion=AppUtils.getSavedString(activity,Constants.KEY_NOTICE_VERSION);
                if (!lastVersion.equals(version)){
                    AppUtils.saveString(activity,Constants.KEY_NOTICE_VERSION,version);
                }
                // A missing or empty conf array switches to the empty-state view and leaves the
                // saved count unchanged.
                JSONArray jsonArray=json.getJSONArray("conf");
                if (jsonArray==null||jsonArray.size()<=0) {
                    lv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    return;
                }
                // Example: a conf array of three objects yields three Notice entries, saves the
                // count "3", then sets the adapter.
                List<Notice> notices = JSONObject.parseArray(jsonArray.toJSONString(), Notice.class);
                if (notices==null)return;
                AppUtils.saveString(activity,Constants.KEY_NOTICE_COUNT,String.valueOf(notices.size()));
                NoticesAdater adapter = new NoticesAdater(activity,notices);
                lv.setAdapter(adapter);
            }
        });
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are Notice objects. Extra "tag" NOTICES is passed to WebViewActivity along with
        // the notice URL.
        Notice notice = (Notice) parent.getAdapter().getItem(position);
        Intent intent=new Intent(activity, WebViewActivity.class);
        intent.putExtra("tag",WebViewActivity.NOTICES);
        intent.putExtra("url",notice.getUrl());
        startActivity(intent);
    }
}
