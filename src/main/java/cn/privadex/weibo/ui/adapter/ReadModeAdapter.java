/*
 * Lists titled rows with an optional leveled icon, and hides each row's go view. CornerListAdapter
 * then sets a rounded or square background from the row's position. The list passed in is kept
 * rather than copied, so the count follows it.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;

import java.util.List;

public class ReadModeAdapter extends CornerListAdapter {
    private List<CornerItem> listTopic;

    private LayoutInflater inflater;

    public ReadModeAdapter(Context context, List<CornerItem> listItem) {
        this.listTopic = listItem;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return listTopic.size();
    }

    public Object getItem(int position) {
        return listTopic.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = (convertView == null) ? inflater.inflate(R.layout.webviewitem, null)
                : convertView;
        TextView webTitle = (TextView) convertView.findViewById(R.id.web_title);
        CornerItem item = listTopic.get(position);
        webTitle.setText(item.topic);
        // Level 0 hides the title icon; any other value shows it at that drawable level.
        if (item.levl != 0) {
            ImageView img = (ImageView) convertView.findViewById(R.id.title_image);
            img.setVisibility(View.VISIBLE);
            img.getDrawable().setLevel(item.levl);
        } else {
            convertView.findViewById(R.id.title_image).setVisibility(View.GONE);
        }
        // The go view is hidden on every bind, so no row in this list shows it.
        ImageView go = (ImageView) convertView.findViewById(R.id.go);
        go.setVisibility(View.GONE);
        return super.getView(position, convertView, parent);
    }
}
