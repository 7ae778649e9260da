/*
 * Shows the account's orders as one text row each. onCreateView inflates the layout once and keeps
 * it, then request asks AccountApi for the orders while a progress bar is up. The callback fills
 * the list from the returned JSON array, or, when the array is missing or empty, hides the list
 * and shows the empty-text view. The progress bar is cancelled in each of the three callbacks, so
 * it is never left showing after success, failure or an invalid login.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.gamelunesdk.http.AccountApi;
import com.peldelia.gamelunesdk.http.HttpRequest;
import com.peldelia.gamelunesdk.http.RequestCallback;
import com.peldelia.gamelunesdk.ui.BaseFragment;
import com.peldelia.gamelunesdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The order tab: the account's orders from the server, one row each.
 */
public class CenterTabOrderFragment extends BaseFragment {
    /**
     * Cached root view. A non-null value means the layout was built and the orders were already
     * requested, so a recreated view neither reloads nor re-requests.
     */
    private View view;
    private ListView lv;
    private View tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so the orders are requested only when it is first created.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(ResourceUtil.getLayoutId(activity, "peldelia_center_tab_order"), container, false);
        lv = (ListView) view.findViewById(ResourceUtil.getViewId(activity, "peldelia_order_lv"));
        tv = view.findViewById(ResourceUtil.getViewId(activity, "peldelia_order_tv"));
        // The empty-text view starts hidden, and only the empty-result branch shows it. A
        // non-empty result leaves the list as the visible view.
        tv.setVisibility(View.GONE);
        request();
        return view;
    }

    private void request() {
        progressBar.show();
        AccountApi.getInstance().getOrders(activity, new RequestCallback() {
            @Override
            protected void onAuthInvalid(Context context) {
                progressBar.cancel();
                // Progress is cancelled before the base handling runs, so it does not stay up over
                // whatever that handling does.
                super.onAuthInvalid(context);
            }

            @Override
            public void onFailure(String tag, int resultCode, HttpRequest.Error error) {
                progressBar.cancel();
                // The server's error message is shown as is, and the list keeps whatever it showed
                // before.
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String tag, String data, String time) {
                progressBar.cancel();
                // data is a JSON array of {orderId, itemId, amount, currency, payType, status, time}.
                JSONArray orders = JSONArray.parseArray(data);
                // Both a null parse result and an empty array count as no orders.
                if (orders == null || orders.isEmpty()) {
                    lv.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    return;
                }
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < orders.size(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    // Each row fills the row string resource's seven placeholders in this field
                    // order. A field that is missing from an order is passed as null.
                    rows.add(activity.getString(ResourceUtil.getStringId(activity, "peldelia_order_row"),
                            o.getString("orderId"), o.getString("itemId"), o.getString("amount"), o.getString("currency"),
                            o.getString("payType"), o.getString("status"), o.getString("time")));
                }
                // ArrayAdapter's single-resource constructor sets each row string on that layout,
                // so the item layout must be a TextView.
                lv.setAdapter(new ArrayAdapter<>(activity, ResourceUtil.getLayoutId(activity, "peldelia_order_item"), rows));
            }
        });
    }
}
