/*
 * Supplies Notice items to an AdapterView, where each row shows the notice image and a title
 * prefixed with its formatted time in brackets. Rows are reused: a ViewHolder stored in the view's
 * tag keeps their child views, so findViewById runs only when a row is first inflated.
 */
package com.peldelia.gamelunesdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelia.gamelunesdk.bean.Notice;
import com.peldelia.gamelunesdk.bitmap.ImageLoader;
import com.peldelia.gamelunesdk.bitmap.ImageConfig;
import com.peldelia.gamelunesdk.bitmap.MemoryCache;
import com.peldelia.gamelunesdk.util.AppUtils;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.ResourceUtil;

import java.util.List;

public class NoticesAdater extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Notice> datas;
    private Context context;

    public NoticesAdater(Context context, List<Notice> datas) {
        this.context = context;
        this.datas = datas;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        // A null list counts as empty. getItem and getView index datas directly, so they are
        // reached only when the count is above zero.
        return datas !=null? datas.size():0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the row position.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A reused row already carries its holder in the tag, which is set when the row is first
        // inflated.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            // Inflated with a null parent, so the root's layout_ attributes from the layout file
            // are not applied against the list.
            view = mInflater.inflate(ResourceUtil.getLayoutId(context, "peldelia_adapter_notices"), null);
            holder = new ViewHolder();
            holder.peldelia_notices_img = (ImageView) view.findViewById(ResourceUtil
                    .getId(context, "peldelia_notices_img"));

            holder.peldelia_notices_title = (TextView) view.findViewById(ResourceUtil
                    .getId(context, "peldelia_notices_title"));

            view.setTag(holder);
        }

        final Notice notice = datas.get(position);

        // A new MemoryCache, disk-cache config and ImageLoader are built on each getView call,
        // then the notice's image value is passed to display for this row's ImageView.
        MemoryCache cache = new MemoryCache();
        ImageConfig config = new ImageConfig(context,
                Constants.DISK_CACHE_DIR);
        ImageLoader imageLoader = new ImageLoader(context, cache, config);
        imageLoader.display(holder.peldelia_notices_img,
                notice.getImg());

        holder.peldelia_notices_title
                .setText(String.format("[%s]%s",AppUtils.formatTimestamp( notice.getTime()),notice.getTitle()));
        return view;
    }

    /**
     * Holds the two child views of a row so a reused view skips the lookups.
     */
    class ViewHolder {
        ImageView peldelia_notices_img;
        TextView peldelia_notices_title;
    }


}
