/*
 * Adapts a list of users for picking who to mention. Each row shows an avatar, a verified badge, a
 * nickname and a check box, and one pagination row always follows the data. Callers fill the list
 * with addList and empty it with clearList. They set the pagination state with update, which is
 * pushed into the shared pagination view the next time the last row is drawn. Avatars load through
 * ImageLoadTask, and the task is kept in the row holder so a reused row can cancel it.
 * getSelectUser turns the checked users into a mention string.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoAt;
import cn.privadex.weibo.service.ImageLoadTask;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.StringUtils;

import java.util.ArrayList;
import bravelio.util.WeiboCanstants;

public class AtItemAdapter extends BaseAdapter {

    private ArrayList<WbtoAt> resultList;

    private LayoutInflater inflater;

    /**
     * One pagination view, inflated once in the constructor; getItem and getView hand out this
     * same instance for the last position.
     */
    private PaginationListItem pageItem;

    private Drawable headDrawable;

    /**
     * Pagination state last passed to update, starting at READY; it reaches pageItem only when
     * getView draws the last row.
     */
    private int paginationItemState;

    public AtItemAdapter(Context context) {
        headDrawable = context.getResources().getDrawable(R.drawable.portrait);
        resultList = new ArrayList<WbtoAt>();
        inflater = LayoutInflater.from(context);
        paginationItemState = PaginationListItem.READY;
        pageItem = (PaginationListItem) inflater.inflate(R.layout.pagination_list_item, null);
    }

    @Override
    public int getCount() {
        // 多1,是因为最后一项应该是分页项
        return resultList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == getCount() - 1) {
            return pageItem;
        } else {
            return resultList.get(position);
        }
    }

    public int getState() {
        return paginationItemState;
    }

    public void addList(ArrayList<WbtoAt> elements) {
        // Null or empty input is ignored; anything else is appended after the existing users, and
        // duplicates are kept.
        if (elements != null && elements.size() > 0) {
            resultList.addAll(elements);
        }
    }

    public void update(int state) {
        this.paginationItemState = state;
    }

    public void clearList() {
        resultList.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the pagination row, so with three users position 3 is type 1
        // and positions 0 to 2 are type 0.
        if (position == getCount() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (getItemViewType(position) == 1) {
            pageItem.setState(paginationItemState);
            view = pageItem;
        } else {
            ViewHolder holder;
            // A reused pagination view cannot serve as a user row, so a fresh row layout is
            // inflated in that case as well as when nothing is reused.
            if ((convertView == null) || ((convertView instanceof PaginationListItem))) {
                view = inflater.inflate(R.layout.wblogatitem, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Runs before rebinding so a recycled row does not keep a previous user's avatar, nor
            // get it from a load still running.
            holder.reset();
            holder.recycle();

            WbtoAt atUser = resultList.get(position);

            // 头像
            initHead(holder, view.getContext(), atUser);

            if (atUser.ve) {
                holder.ivVerity.setVisibility(View.VISIBLE);
            } else {
                holder.ivVerity.setVisibility(View.GONE);
            }
            // On the qq platform the nickname reads name@userId, for example alice@123; on other
            // platforms it reads @alice.
            if (StaticInfo.wb == WeiboCanstants.qq) {
                holder.txNick.setText(atUser.name + "@" + atUser.userId);
            } else {
                holder.txNick.setText("@" + atUser.name);
            }
            // The check box shows the stored hasSel flag, and getSelectUser reads that flag rather
            // than the check box.
            holder.cbSelUser.setChecked(atUser.hasSel);
        }
        return view;
    }

    /**
     * 初始化头像
     */
    private void initHead(final ViewHolder viewCache, Context context, final WbtoAt atUser) {
        // Mode 3 hides the avatar. Modes 1 and 2 show it and start a load only when headUrl is not
        // empty, keeping the task in the holder so the next bind can cancel it. Any other mode
        // leaves the avatar's visibility unchanged.
        switch (StaticInfo.readMode) {
            case 3:
                viewCache.ivHead.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                viewCache.ivHead.setVisibility(View.VISIBLE);
                if (StringUtils.isNotEmpty(atUser.headUrl)) {
                    viewCache.imageTask = new ImageLoadTask(viewCache.ivHead, atUser.headUrl);
                    viewCache.imageTask.execute();
                }
                break;
            default:
        }
    }

    /**
     * 选中的
     */
    public String getSelectUser() {
        // Adds one @ token and a trailing space per checked user, in list order, using userId on
        // qq and name elsewhere. For example, checked users a and b give "@a @b ", and no checked
        // user gives an empty string.
        String ret = "";
        for (int i = 0; i < resultList.size(); i++) {
            WbtoAt atUser = resultList.get(i);
            if (atUser.hasSel) {
                if (WeiboCanstants.qq == StaticInfo.wb) {
                    ret = ret + "@" + atUser.userId + " ";
                } else {
                    ret = ret + "@" + atUser.name + " ";
                }
            }
        }
        return ret;
    }

    private void getImage(String url, ImageView ivHead, ImageLoadTask task) {
        task = new ImageLoadTask(ivHead, url);
        task.execute();
    }

    class ViewHolder {
        public ViewHolder(View view) {
            txNick = (TextView) view.findViewById(R.id.txNick);
            ivHead = (ImageView) view.findViewById(R.id.ivHead);
            ivVerity = (ImageView) view.findViewById(R.id.Verityicon);
            cbSelUser = (CheckBox) view.findViewById(R.id.cb_selfans);
        }

        TextView txNick;

        ImageView ivHead;

        ImageView ivVerity;

        CheckBox cbSelUser;

        ImageLoadTask imageTask;

        /**
         * Cancels the avatar load with interruption allowed, then drops the reference so the next
         * bind starts without a task.
         */
        public void recycle() {
            if (imageTask != null) {
                imageTask.cancel(true);
            }
            imageTask = null;
        }

        /**
         * Acts only when a load was started for this row: it hides the avatar and restores the
         * placeholder portrait. It must run before recycle, which sets imageTask to null and would
         * turn this into a no-op.
         */
        public void reset() {
            if (imageTask != null) {
                ivHead.setVisibility(View.GONE);
                ivHead.setImageDrawable(headDrawable);
            }
        }
    }
}
