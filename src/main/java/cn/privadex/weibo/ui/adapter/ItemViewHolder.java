/*
 * Caches the child views of a status-style row, looked up once when the row is inflated. It also
 * holds placeholder drawables and up to three image load tasks, for the avatar, the content
 * picture and the original-content picture. recycle cancels and drops those tasks. reset restores
 * placeholders, hides the image views and drops the tasks without cancelling them, so recycle must
 * run first when loads should stop.
 */
package cn.privadex.weibo.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.service.ImageLoadTask;
import cn.privadex.weibo.service.StaticInfo;
import bravelio.util.WeiboCanstants;

public class ItemViewHolder {
    ImageLoadTask headTask;
    ImageLoadTask contentImageTask;
    ImageLoadTask oringalContentImageTask;
    ImageView headImageView;
    TextView nameView;
    ImageView verifiedImageView;
    ImageView piciconImageView;
    ImageView locationImageView;
    TextView createAtView;
    TextView contentView;
    TextView oringalContentView;
    ImageView contentImageView;
    ImageView oringalContentImageView;
    RelativeLayout rlayout;
    RelativeLayout oringal;
    RelativeLayout exinfo;
    TextView rNum, cNum, comefrom, count;
    ImageView platform;
    Drawable headDrawable;
    Drawable imageDrawable;

    /**
     * Each holder loads its own portrait and default picture drawables from the row's resources.
     */
    public ItemViewHolder(View cv) {
        headDrawable = cv.getResources().getDrawable(R.drawable.portrait);
        imageDrawable = cv.getResources().getDrawable(R.drawable.default_pic);
        headImageView = (ImageView) cv.findViewById(R.id.HeadImage);
        nameView = (TextView) cv.findViewById(R.id.Id);
        verifiedImageView = (ImageView) cv.findViewById(R.id.Verityicon);
        piciconImageView = (ImageView) cv.findViewById(R.id.Picicon);
        locationImageView = (ImageView) cv.findViewById(R.id.Location);
        createAtView = (TextView) cv.findViewById(R.id.Time);
        contentView = (TextView) cv.findViewById(R.id.Content);
        oringalContentView = (TextView) cv.findViewById(R.id.OringalContent);
        contentImageView = (ImageView) cv.findViewById(R.id.iv_content);
        oringalContentImageView = (ImageView) cv.findViewById(R.id.iv_oringalContent);
        // rlayout and oringal both look up R.id.oringal, so they hold the same view.
        rlayout = (RelativeLayout) cv.findViewById(R.id.oringal);
        rNum = (TextView) cv.findViewById(R.id.rnum);
        cNum = (TextView) cv.findViewById(R.id.cnum);
        comefrom = (TextView) cv.findViewById(R.id.comefrom);
        exinfo = (RelativeLayout) cv.findViewById(R.id.exinfo);
        count = (TextView) cv.findViewById(R.id.count);
        platform = (ImageView) cv.findViewById(R.id.platform);
        oringal = (RelativeLayout) cv.findViewById(R.id.oringal);
        // The platform icon is made visible only on the wbto platform; on other platforms it keeps
        // the layout's own visibility.
        if (StaticInfo.wb == WeiboCanstants.wbto) {
            platform.setVisibility(View.VISIBLE);
        }
    }

    public void recycle() {
        if (headTask != null)
            headTask.cancel(true);
        headTask = null;
        if (contentImageTask != null)
            contentImageTask.cancel(true);
        contentImageTask = null;
        if (oringalContentImageTask != null)
            oringalContentImageTask.cancel(true);
        oringalContentImageTask = null;
    }

    public void reset() {
        // findViewById yields null for views a layout lacks, so each image view is checked before
        // use.
        if (headImageView != null) {
            headImageView.setVisibility(View.GONE);
            headImageView.setImageDrawable(headDrawable);
        }
        if (contentImageView != null) {
            contentImageView.setImageDrawable(imageDrawable);
            contentImageView.setVisibility(View.GONE);
        }
        if (oringalContentImageView != null) {
            oringalContentImageView.setImageDrawable(imageDrawable);
            oringalContentImageView.setVisibility(View.GONE);
        }
        contentImageTask = null;
        oringalContentImageTask = null;
        headTask = null;
    }
}
