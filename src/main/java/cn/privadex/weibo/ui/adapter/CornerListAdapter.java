/*
 * Gives grouped rows rounded ends. A lone row gets layout_selector, the first row a top-rounded
 * background, the last a bottom-rounded one, and the others square. With four rows, positions 0 to
 * 3 get up, angle, angle, down.
 */
package cn.privadex.weibo.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.privadex.weibo.R;

public class CornerListAdapter extends BaseAdapter {

    public int getCount() {

        return 0;
    }

    public Object getItem(int position) {

        return null;
    }

    public long getItemId(int position) {

        return 0;
    }

    /**
     * Subclasses must pass an inflated, non-null convertView; it is styled and returned as is.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getCount() == 1) {
            convertView.setBackgroundResource(R.drawable.layout_selector);
        } else {
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.wb_concern_bar_bg_halfround_up);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.wb_concern_bar_bg_halfround_down);
            } else {
                convertView.setBackgroundResource(R.drawable.wb_concern_bar_bg_angle);
            }
        }
        return convertView;
    }
}
