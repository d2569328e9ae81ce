/*
 * Binds one direct-message conversation into the wblogitem row layout, using the package-level
 * ItemViewHolder kept in the row's tag. It shows one party's avatar and screen name, the
 * dialogsCount value, the time and the text, and hides the status-only parts of the layout.
 * Avatars come from ImageCache. On a miss, a ListAsyncTask is started with a parameter map holding
 * only the URL, not the image view.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.privadex.weibo.R;
import cn.privadex.weibo.cache.ImageCache;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoDirectMessage;
import cn.privadex.weibo.service.ListAsyncTask;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;
import cn.privadex.weibo.util.TextViewLink;
import cn.privadex.weibo.util.TimeUtils;
import cn.privadex.weibo.util.Utils;

import java.util.HashMap;

public class DialogsItem implements ListItem {

    private WbtoDirectMessage directMsg;

    /**
     * Image view from the most recent bind; each getViewForListElement call overwrites it.
     */
    private ImageView headImage;

    public DialogsItem(WbtoDirectMessage message) {
        this.directMsg = message;
    }

    @Override
    public int getLayoutId() {
        return R.layout.wblogitem;
    }

    @Override
    public String cursorId() {
        return directMsg.id + "";
    }

    @Override
    public View getViewForListElement(LayoutInflater inflater, Context context, View cv) {
        RelativeLayout layout = null;
        ItemViewHolder viewCache;

        // A reused pagination view cannot act as a message row, so a fresh layout is inflated for
        // it as well as when nothing is reused.
        if ((cv == null) || ((cv instanceof PaginationListItem))) {
            layout = (RelativeLayout) inflater.inflate(getLayoutId(), null);
            viewCache = new ItemViewHolder(layout);
            layout.setTag(viewCache);
        } else {
            layout = (RelativeLayout) cv;
            viewCache = (ItemViewHolder) layout.getTag();
        }
        boolean isMsgSender;
        // True when the logged-in account is the recipient. In that case the sender's avatar and
        // name are shown; otherwise the recipient's are shown.
        if (directMsg.recipient.id.equals(StaticInfo.wbid)) {
            isMsgSender = true;
        } else {
            isMsgSender = false;
        }

        String profileImageUrl = null;
        if (isMsgSender) {
            profileImageUrl = directMsg.sender.profileImageUrl;
        } else {
            profileImageUrl = directMsg.recipient.profileImageUrl;
        }

        headImage = viewCache.headImageView;
        ImageCache cache = ImageCache.getInstance(context);
        // The URL is stored as the view's tag; on a cache miss a type-3 task is started to fetch
        // the image, and the placeholder shows until then.
        Bitmap bitmap = cache.get(profileImageUrl);
        if (bitmap != null) {
            headImage.setTag(profileImageUrl);
            headImage.setImageBitmap(bitmap);
        } else {
            headImage.setImageDrawable(viewCache.headDrawable);
            headImage.setTag(profileImageUrl);
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("url", profileImageUrl);
            Task task = new Task(Task.TASK_GET_USER_IMAGE_ICON, param);
            ListAsyncTask iatask = new ListAsyncTask(context);
            iatask.execute(task);
        }

        String name = null;
        if (isMsgSender) {
            name = directMsg.sender.screenName;
        } else {
            name = directMsg.recipient.screenName;
        }
        viewCache.nameView.setText(name);
        viewCache.nameView.getPaint().setFakeBoldText(true);

        // A positive count shows as bold bracketed text, so 5 gives [5]; zero or less hides the
        // view.
        if (directMsg.dialogsCount > 0) {
            viewCache.count.setVisibility(View.VISIBLE);
            viewCache.count.setText("[" + directMsg.dialogsCount + "]");
            viewCache.count.getPaint().setFakeBoldText(true);
        } else {
            viewCache.count.setVisibility(View.GONE);
        }

        // Picture and location icons are hidden on every bind, since a conversation row has
        // neither.
        viewCache.piciconImageView.setVisibility(View.GONE);
        viewCache.locationImageView.setVisibility(View.GONE);

        viewCache.createAtView.setText(TimeUtils.getTimeDesc(context, directMsg.createdAt));

        // Null or empty text hides the content view; other text is laid into it through
        // TextViewLink.rebulidText.
        if (directMsg.text != null && !"".equals(directMsg.text)) {
            String text = directMsg.text;
            TextViewLink.rebulidText(text, viewCache.contentView, false);
            viewCache.contentView.setVisibility(View.VISIBLE);
        } else {
            viewCache.contentView.setVisibility(View.GONE);
        }
        viewCache.oringal.setVisibility(View.GONE);
        viewCache.exinfo.setVisibility(View.GONE);
        // The platform icon level is set to pid only when Utils.isConverge() is true; otherwise
        // the view keeps whatever level it had before.
        if (Utils.isConverge()) {
            viewCache.platform.setImageLevel(directMsg.pid);
        }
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

}
