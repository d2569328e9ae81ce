/*
 * Wraps one status as a list row: it inflates or reuses a row view, then fills it from the status
 * with name, verified badge, thumbnails, text, the reposted original, counts, source and platform
 * icon. The isComment flag switches the row to a comment layout, which hides the reposted block
 * and the counts row. StaticInfo.readMode controls images: modes 1 and 2 load the avatar, mode 3
 * hides it, and only mode 1 loads thumbnails. Each image load runs as an ImageLoadTask, and its
 * handle is stored on the row's ItemViewHolder.
 */
package cn.privadex.weibo.ui.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.privadex.weibo.R;
import cn.privadex.weibo.component.PaginationListItem;
import cn.privadex.weibo.entity.WbtoStatus;
import cn.privadex.weibo.service.ImageLoadTask;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.util.StringUtils;
import cn.privadex.weibo.util.TextViewLink;
import cn.privadex.weibo.util.TimeUtils;
import cn.privadex.weibo.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WblogListItem implements ListItem, java.io.Serializable{


		/**
		 * Every accessor and fillView dereference this without a null check, so a row needs a
		 * non-null status.
		 */
		private WbtoStatus wbtoStatus; 
		
		/**
		 * When true, the reposted-original block and the repost and comment counts are hidden.
		 */
		private boolean isComment = false;
		
		class UpdType {
			public static final String IMAGE = "IMAGE";
			public static final String HEAD = "HEAD";
		}
		
		
		public WblogListItem(WbtoStatus wbtoStatus) {
			this.wbtoStatus = wbtoStatus;			
		}
		
		
		public WblogListItem(WbtoStatus wbtoStatus,boolean isComnet) {
			this.wbtoStatus = wbtoStatus;			
			isComment = isComnet;
		}
		
		@Override
		public String cursorId() {
			return wbtoStatus.cursorId;
		}


		@Override
		public int getLayoutId() {
			return (R.layout.wblogitem);
		}

		@Override
		public View getViewForListElement(LayoutInflater layoutInflater, Context context,
				View inView) {
			View view = inView;
			RelativeLayout rl = null;
			ItemViewHolder viewCache = null;
			
			// The pagination footer view carries no ItemViewHolder tag, so when it comes back as
			// the recycled view a fresh row is inflated instead of reading its tag.
			if (view == null || view instanceof PaginationListItem) {
				rl = (RelativeLayout) layoutInflater.inflate(this.getLayoutId(), null);
				viewCache = new ItemViewHolder(rl);					
				rl.setTag(viewCache);
				view = rl;
			} else {
				viewCache = (ItemViewHolder)view.getTag();
			}
			// A recycled view still shows the previous status, so its loads are cancelled and its
			// holder is reset before any field is filled.
			viewCache.recycle();
			viewCache.reset();
						
			this.fillView(viewCache,context);
			
			return view;
		}
		

		
		private void fillView(ItemViewHolder viewCache, Context context) {
			
			
			//头像
			this.initHead(viewCache,context);
			
			
			//昵称
			viewCache.nameView.setText(this.wbtoStatus.user.screenName);
			TextPaint tp = viewCache.nameView.getPaint();
			tp.setFakeBoldText(true);  //中粗字体
			
			//认证用户
			if(this.wbtoStatus.user.verified){
				viewCache.verifiedImageView.setVisibility(View.VISIBLE);
			}else{
				viewCache.verifiedImageView.setVisibility(View.GONE);
			}
			
			//配图
			viewCache.contentImageView.setVisibility(View.GONE);
			viewCache.oringalContentImageView.setVisibility(View.GONE);
			// An original post takes its thumbnail from the status itself; a repost takes it from
			// the reposted status and shows it in the original block. A thumbnail counts as absent
			// when it is null, empty or the literal text "null".
			if(this.wbtoStatus.restatus == null){
				//图标
				if(this.wbtoStatus.thumbnailPic!=null && !"".equals(this.wbtoStatus.thumbnailPic) && !"null".equals(this.wbtoStatus.thumbnailPic)){
					viewCache.piciconImageView.setVisibility(View.VISIBLE);
					// In other read modes only the small picture icon shows and no thumbnail is
					// fetched.
					if(StaticInfo.readMode == 1){
						viewCache.contentImageTask = this.getImage(this.wbtoStatus.thumbnailPic, viewCache.contentImageView, viewCache.contentImageTask);	
						viewCache.contentImageView.setVisibility(View.VISIBLE);
					}
					
					
				}else{
					viewCache.piciconImageView.setVisibility(View.GONE);
				}				
										
			}else{
				if(this.wbtoStatus.restatus.thumbnailPic!=null && !"".equals(this.wbtoStatus.restatus.thumbnailPic) && !"null".equals(this.wbtoStatus.restatus.thumbnailPic)){
					viewCache.piciconImageView.setVisibility(View.VISIBLE);
					if(StaticInfo.readMode == 1){
						viewCache.oringalContentImageView.setVisibility(View.VISIBLE);
						viewCache.oringalContentImageTask = this.getImage(this.wbtoStatus.restatus.thumbnailPic, viewCache.oringalContentImageView, viewCache.oringalContentImageTask);	
					}
				}else{
					viewCache.piciconImageView.setVisibility(View.GONE);
				}
			}
			//定位
			viewCache.locationImageView.setVisibility(View.GONE);
			// 时间
			viewCache.createAtView.setText(TimeUtils.getTimeDesc(context,
					this.wbtoStatus.creat_at));

			// 微博内容
			
			String text = this.wbtoStatus.text;	
			// Null or empty text hides the content view rather than leaving an empty gap.
			if(text!=null && !"".equals(text)){
				TextViewLink.rebulidText(text, viewCache.contentView, false);
				viewCache.contentView.setVisibility(View.VISIBLE);
			}else{
				viewCache.contentView.setVisibility(View.GONE);
			}			
			
			//转发/原文
			if(!isComment){
				if(this.wbtoStatus.restatus != null){
					viewCache.rlayout.setVisibility(View.VISIBLE);
					// For example, a reposted user "abc" with text "hi" gives "@abc:hi", which is
					// then turned into linked text.
					text = "@"+this.wbtoStatus.restatus.user.screenName+":"+this.wbtoStatus.restatus.text;
					TextViewLink.rebulidText(text, viewCache.oringalContentView, false);
				}else{
					viewCache.rlayout.setVisibility(View.GONE);
				}
			}else{
				viewCache.rlayout.setVisibility(View.GONE);
			}
			
			//转发数 / 评论数
			if(isComment){
				viewCache.exinfo.setVisibility(View.GONE);
			}else{
				viewCache.exinfo.setVisibility(View.VISIBLE);
				// The counts are turned into strings, since TextView.setText(int) would treat an
				// int as a resource id.
				viewCache.rNum.setText(""+this.wbtoStatus.repostsCount);
				viewCache.cNum.setText(""+this.wbtoStatus.commentsCount);
			}
			
			
			//来自
			try {
				// The source is parsed as a JSON object and its "text" field is appended to the
				// localized prefix; if parsing fails, the whole counts row is hidden.
				viewCache.comefrom.setText(context.getString(R.string.str_comefrom)+new JSONObject(this.wbtoStatus.source).getString("text"));
			} catch (JSONException e) {
				viewCache.exinfo.setVisibility(View.GONE);						
			}
			
			
			//平台
			if(Utils.isConverge()){
				// The platform id selects the drawable level; outside converge mode the icon's
				// level is left unchanged.
				viewCache.platform.setImageLevel(this.wbtoStatus.pid);
			}					
			
				
			
			return;
		}
		
		
		private void initHead(ItemViewHolder viewCache,Context context) {
			//头像
			switch (StaticInfo.readMode) {
			case 1:
			case 2:							
				viewCache.headImageView.setVisibility(View.VISIBLE);
				// With no avatar URL, no task is started and headTask is not replaced.
				if(StringUtils.isNotEmpty(this.wbtoStatus.user.profileImageUrl)){
					viewCache.headTask = new ImageLoadTask(viewCache.headImageView, this.wbtoStatus.user.profileImageUrl);
					viewCache.headTask.execute();
				}						
				break;				
			case 3:
				viewCache.headImageView.setVisibility(View.GONE);
				break;																		
			}
		}
		
		/**
		 * 获取图片的逻辑
		 * @param url
		 * @param imageView
		 * @param imageTask
		 */
		private ImageLoadTask getImage(String url, ImageView imageView,ImageLoadTask imageTask) {
			
					// Starts a new load for the url and returns it, so the caller can store it in
					// the holder in place of the old task.
					imageTask = new ImageLoadTask(imageView, url);
					imageTask.execute();
					return imageTask;
		}

		@Override
		public String getId() {
			return this.wbtoStatus.id;
		}

		@Override
		public String creatAt() {
			// The creation time goes through String.valueOf, so any type of creat_at yields a
			// string.
			return String.valueOf(this.wbtoStatus.creat_at);
		}
		
		@Override
		public Object getItemData() {
			return this.wbtoStatus;
		}

}
