/*
 * A RelativeLayout that inflates the userinfo_head layout into itself and keeps references to its
 * nick and name texts, its head and arrow images and a verified badge. Callers fill it through the
 * setters and can reach the head and arrow views directly.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;

public class UserInfoHeader extends RelativeLayout {
	private TextView mNick;
	private TextView mName;
	private ImageView mHead;
	private ImageView mVerity;
	private ImageView mArrow;

	public UserInfoHeader(Context context) {
		super(context);
		init();
	}

	public UserInfoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this layout itself, so the lookups search its
		// new children.
		View view = inflater.inflate(R.layout.userinfo_head, this, true);
		mNick = (TextView) view.findViewById(R.id.tv_nick);
		mName = (TextView) view.findViewById(R.id.tv_name);
		mHead = (ImageView) view.findViewById(R.id.iv_head);
		mVerity = (ImageView) view.findViewById(R.id.iv_verityicon);
		mArrow = (ImageView) view.findViewById(R.id.arrow_image);
	}

	public View getArrowView() {
		return mArrow;
	}
	public ImageView getHeadView() {
		return mHead;
	}
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setArrowVisibility(int visibleOrGone) {
		mArrow.setVisibility(visibleOrGone);
	}

	public void setName(CharSequence name) {
		mName.setText(name);
	}

	public void setNick(CharSequence nickName) {
		mNick.setText(nickName);
	}

	/**
	 * An unverified user gets INVISIBLE rather than GONE, so the badge keeps its space in the
	 * layout.
	 */
	public void setVerify(boolean verity) {
		if (verity)
			mVerity.setVisibility(View.VISIBLE);
		else
			mVerity.setVisibility(View.INVISIBLE);
	}
}
