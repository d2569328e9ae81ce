/*
 * Lists titled rows, each with an optional leveled icon, over the list passed in. Each filled row
 * is handed to CornerListAdapter.getView, which picks a rounded or square background from the
 * row's position. The list is kept by reference, so addItem also changes the caller's list and the
 * count.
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

public class ConcernListAdapter extends CornerListAdapter {
    private List<CornerItem> listTopic;

    private LayoutInflater inflater;

    public ConcernListAdapter(Context context, List<CornerItem> listItem) {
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

    public void addItem(CornerItem item) {
        listTopic.add(item);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused view is taken as is, since every position uses the same webviewitem layout.
        convertView = (convertView == null) ? inflater.inflate(R.layout.webviewitem, null)
                : convertView;
        TextView webTitle = (TextView) convertView.findViewById(R.id.web_title);
        CornerItem item = listTopic.get(position);
        webTitle.setText(item.topic);
        // A nonzero levl shows the title icon at that drawable level; level 0 hides it.
        if (item.levl != 0) {
            ImageView img = (ImageView) convertView.findViewById(R.id.title_image);
            img.setVisibility(View.VISIBLE);
            img.getDrawable().setLevel(item.levl);
        } else {
            convertView.findViewById(R.id.title_image).setVisibility(View.GONE);
        }
        // The parent only sets the background, using this class's getCount, and returns the same
        // view.
        return super.getView(position, convertView, parent);
    }
}
