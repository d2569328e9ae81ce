/*
 * Binds one direct message as a chat bubble in the msgitem layout. Messages whose sender is the
 * logged-in account sit on the right with a green background and a wide left margin. All other
 * messages sit on the left with a gray background and a wide right margin. Each bind sets
 * alignment, margins, background, text and time, so nothing from a reused row carries over.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.TextViewLink;
import cn.privadex.weibo.util.TimeUtils;

public class DirectMessageItem implements ListItem {
    private ImageView headImage;

    private WbtoDirectMessage directMsg;

    public DirectMessageItem(WbtoDirectMessage message) {
        this.directMsg = message;
    }

    @Override
    public int getLayoutId() {
        return R.layout.msgitem;
    }

    @Override
    public String cursorId() {
        return directMsg.id;
    }

    @Override
    public View getViewForListElement(LayoutInflater inflater, Context context, View cv) {
        RelativeLayout layout;
        ItemViewHolder viewCache;
        // A reused pagination view is not turned into a bubble; a fresh layout is inflated
        // instead.
        if ((cv == null) || ((cv instanceof PaginationListItem))) {
            layout = (RelativeLayout) inflater.inflate(getLayoutId(), null);
            viewCache = new ItemViewHolder(layout);
            layout.setTag(viewCache);
        } else {
            layout = (RelativeLayout) cv;
            viewCache = (ItemViewHolder) layout.getTag();
        }
        // These layout params are edited in place, so on a reused row they still hold the previous
        // message's alignment rules.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCache.tvMsg.getLayoutParams();
        if (directMsg.sender.id.equals(StaticInfo.wbid)) {
            params.leftMargin = 40;
            params.rightMargin = 10;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Clearing the opposite alignment rule keeps a reused bubble from being pinned to both
            // sides. The margins are pixel values: 40 on the far side and 10 on the near side.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            viewCache.tvMsg.setLayoutParams(params);
            viewCache.tvMsg.setBackgroundResource(R.drawable.wb_message_green_selector);
        } else {
            params.leftMargin = 10;
            params.rightMargin = 40;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            viewCache.tvMsg.setLayoutParams(params);
            viewCache.tvMsg.setBackgroundResource(R.drawable.wb_message_gray_selector);
        }
        TextViewLink.rebulidText(directMsg.text, viewCache.tvMsg, false);
        viewCache.tvTime.setText(TimeUtils.getTimeDesc(context, directMsg.createdAt));
        return layout;
    }

    @Override
    public String getId() {
        return String.valueOf(directMsg.id);
    }

    @Override
    public String creatAt() {
        return String.valueOf(directMsg.createdAt);
    }

    @Override
    public Object getItemData() {
        return directMsg;
    }

    /**
     * Holds only the bubble text and time views. Because it is declared inside this class, the
     * name ItemViewHolder here refers to this class, not the package-level holder.
     */
    class ItemViewHolder {

        TextView tvMsg;

        TextView tvTime;

        public ItemViewHolder(View convertView) {
            tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        }
    }
}
