/*
 * A title bar that inflates its own layout into itself and uses a header type code to choose which
 * side buttons, embedded tab group and title are shown. Setters for button text and background
 * store their values in fields, so a later setHeaderType call reapplies them; colors and listeners
 * go straight to the views. The right button also serves as a busy indicator. showProgress swaps
 * its background and spins it, and hideProgress stops the spin and puts the stored right
 * background back. Four title buttons form a tab group, and updateTitleButtonStatus sets which one
 * looks selected.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.service.StaticInfo;
import bravelio.util.WeiboCanstants;

public class MicroBlogHeader extends RelativeLayout {
	/**
	 * only show the left button.
	 */
	public static final int ONLYSHOWLEFT = 1;
	/**
	 * only show the right button.
	 */
	public static final int ONLYSHOWRIGHT = 2;
	/**
	 * show both left and right buttons.
	 */
	public static final int SHOWLEFTRIGHT = 3;
	/**
	 * show none of the left and right buttons.
	 */
	public static final int SHOWNONE = 0;

	public static final int STATUS_NONE = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_SENT = 3;

	private static final String TAG = "WBlogHeader";
	private Button mBtnLeft;
	private Button mBtnRight;
	private TextView mTitle;
	private LinearLayout titleembededButtons;

	private ImageView wbiconImageView;
	private ImageView ivArrow;

	private Button meButton;
	private Button atButton;
	private Button commentButton;
	private Button msgButton;

	private RelativeLayout mHeader;

	/**
	 * setHeaderType reads these backgrounds. The left and right ones are replaced by the
	 * ImageBackgroundResource setters, while the edit and switcher ones are used only by type 5.
	 */
	private int mLeftResId = R.drawable.title_refresh_selector;
	private int mRightResId = R.drawable.title_edit_selector;
	private int mEditResId = R.drawable.title_edit_selector;
	private int mSwicherResId = R.drawable.title_switcher_selector;

	/**
	 * Null until the text setters run; setHeaderType reads the two button texts every time it is
	 * called.
	 */
	private CharSequence mLeftText;
	private CharSequence mRightText;
	private CharSequence mTitleText;

	private Animation animation = null;

	/**
	 * Default type applied by both constructors: both side buttons shown.
	 */
	private int mType = SHOWLEFTRIGHT;

	public MicroBlogHeader(Context context) {
		super(context);
		inflate();
	}

	public MicroBlogHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate();
	}

	/**
	 * setHeaderType runs while the stored texts are still null, so the buttons first appear with
	 * empty text and the default backgrounds.
	 */
	private void inflate() {
		View view = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wblogheader,
				this, true);
		mBtnLeft = (Button) view.findViewById(R.id.btn_left);
		mBtnRight = (Button) view.findViewById(R.id.btn_right);
		mTitle = (TextView) view.findViewById(R.id.title);
		titleembededButtons=(LinearLayout) view.findViewById(R.id.titleembededButtons);
		// The header background is applied to the left button's parent, so btn_left must sit
		// directly in the RelativeLayout that forms the header.
		mHeader = ((RelativeLayout) mBtnLeft.getParent());
		// With attachToRoot true, inflate returns this view itself, so searching this and
		// searching view reach the same children.
		meButton = (Button) this.findViewById(R.id.titleme);
		atButton = (Button) this.findViewById(R.id.titleat);
		commentButton = (Button) this.findViewById(R.id.titlecomment);
		msgButton = (Button) this.findViewById(R.id.titlemessage);
		wbiconImageView = (ImageView) this.findViewById(R.id.wbicon);
		ivArrow = (ImageView) this.findViewById(R.id.iv_arrow);

		setHeaderType(mType);

		animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.rotate_indefinitely);
		// A linear interpolator makes the rotation run at a constant speed instead of easing in
		// and out.
		LinearInterpolator lir = new LinearInterpolator();
		animation.setInterpolator(lir);
	}

	/**
	 * true shows the up arrow and false the down arrow; only the background image changes, not the
	 * visibility.
	 */
	public void updateArrow(boolean flag) {
		if (flag) {
			ivArrow.setBackgroundResource(R.drawable.title_arrow_up);
		} else {
			ivArrow.setBackgroundResource(R.drawable.title_arrow_down);
		}
	}

	/**
	 * @return the mBtnLeft
	 */
	public Button getLeftButton() {
		return mBtnLeft;
	}

	/**
	 * @return the mBtnRight
	 */
	public Button getRightButton() {
		return mBtnRight;
	}

	/**
	 * Duration 0 plus clearAnimation stops the spin, and the stored right background replaces the
	 * reload image that showProgress set.
	 */
	public void hideProgress() {
		animation.setDuration(0);
		mBtnRight.clearAnimation();
		mBtnRight.setBackgroundResource(mRightResId);
	}

	public void setHeaderBackgroundResource(int resid) {
		mHeader.setBackgroundResource(resid);
	}

	/**
	 * Unknown codes are stored but change no view. Only type 4 shows the embedded group and hides
	 * the title, and no other case reverses that, so switching away from 4 leaves the group
	 * showing and the title gone.
	 */
	public void setHeaderType(int type) {
		mType = type;

		switch (mType) {
		case SHOWNONE:
			mBtnLeft.setText("");
			// Resource 0 removes the background. INVISIBLE, unlike GONE, keeps each button's
			// layout space.
			mBtnLeft.setBackgroundResource(0);
			mBtnLeft.setVisibility(View.INVISIBLE);
			mBtnRight.setText("");
			mBtnRight.setBackgroundResource(0);
			mBtnRight.setVisibility(View.INVISIBLE);
			break;
		case SHOWLEFTRIGHT:
			mBtnLeft.setText(mLeftText);
			mBtnLeft.setBackgroundResource(mLeftResId);
			mBtnLeft.setVisibility(View.VISIBLE);
			mBtnRight.setText(mRightText);
			mBtnRight.setBackgroundResource(mRightResId);
			mBtnRight.setVisibility(View.VISIBLE);
			break;
		case ONLYSHOWLEFT:
			mBtnLeft.setText(mLeftText);
			mBtnLeft.setBackgroundResource(mLeftResId);
			mBtnLeft.setVisibility(View.VISIBLE);
			// The invisible right button mirrors the left button's text and background while it
			// keeps its space.
			mBtnRight.setText(mLeftText);
			mBtnRight.setBackgroundResource(mLeftResId);
			mBtnRight.setVisibility(View.INVISIBLE);
			break;
		case ONLYSHOWRIGHT:
			// Mirror of the case above: the invisible left button copies the right button's text
			// and background.
			mBtnLeft.setText(mRightText);
			mBtnLeft.setBackgroundResource(mRightResId);
			mBtnLeft.setVisibility(View.INVISIBLE);
			mBtnRight.setText(mRightText);
			mBtnRight.setBackgroundResource(mRightResId);
			mBtnRight.setVisibility(View.VISIBLE);
			break;
		case 4:
			// title with the embedded button group instead of side buttons
			mBtnLeft.setText("");
			mBtnLeft.setBackgroundResource(0);
			mBtnLeft.setVisibility(View.INVISIBLE);
			mBtnRight.setText("");
			// Only the text is cleared on the right button; its background is left as it was.
			mBtnRight.setVisibility(View.INVISIBLE);

			titleembededButtons.setVisibility(View.VISIBLE);
			
			// The comment tab is hidden unless StaticInfo.wb equals one of the six listed
			// constants. Nothing in this class makes it visible again.
			if(!(StaticInfo.wb == WeiboCanstants.sina || StaticInfo.wb == WeiboCanstants.wb_163 ||StaticInfo.wb == WeiboCanstants.sohu || StaticInfo.wb == WeiboCanstants.wb_139 || StaticInfo.wb == WeiboCanstants.hexun||StaticInfo.wb == WeiboCanstants.wbto)){
				commentButton.setVisibility(View.GONE);
			}
			
			mTitle.setVisibility(View.GONE);

			break;

		// Keeps the stored texts but uses the edit and switcher drawables instead of the stored
		// left and right backgrounds.
		case 5:
			mBtnLeft.setText(mLeftText);
			mBtnLeft.setBackgroundResource(mEditResId);
			mBtnLeft.setVisibility(View.VISIBLE);
			mBtnRight.setText(mRightText);
			mBtnRight.setBackgroundResource(mSwicherResId);
			mBtnRight.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Shows the weibo icon and the arrow.
	 * 
	 * @param drawableId
	 *            the drawable level selecting which weibo icon is shown
	 */
	public void setWbicon(int drawableId) {
		wbiconImageView.setVisibility(View.VISIBLE);
		// The argument is applied as the drawable's level, not used as a resource id; the
		// drawable's levels decide which icon is drawn.
		wbiconImageView.getDrawable().setLevel(drawableId);
		ivArrow.setVisibility(View.VISIBLE);
	}

	/**
	 * update title's button status
	 * 
	 * @param status
	 *            the status of the buttons
	 */
	public void updateTitleButtonStatus(int status) {
		// Statuses 1 to 4 select me, at, comment and message. Each case gives the chosen button
		// its selected left, middle or right image and gives the rest their normal ones. The right
		// side button is visible only for 4; other values change nothing.
		switch (status) {
		case 1:
			meButton.setBackgroundResource(R.drawable.title_button_group_left_selected);
			atButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			commentButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			msgButton.setBackgroundResource(R.drawable.title_button_group_right_normal);
			mBtnRight.setVisibility(View.GONE);
			break;
		case 2:
			meButton.setBackgroundResource(R.drawable.title_button_group_left_normal);
			atButton.setBackgroundResource(R.drawable.title_button_group_middle_selected);
			commentButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			msgButton.setBackgroundResource(R.drawable.title_button_group_right_normal);
			mBtnRight.setVisibility(View.GONE);
			break;
		case 3:
			meButton.setBackgroundResource(R.drawable.title_button_group_left_normal);
			atButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			commentButton.setBackgroundResource(R.drawable.title_button_group_middle_selected);
			msgButton.setBackgroundResource(R.drawable.title_button_group_right_normal);
			mBtnRight.setVisibility(View.GONE);
			break;
		case 4:
			meButton.setBackgroundResource(R.drawable.title_button_group_left_normal);
			atButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			commentButton.setBackgroundResource(R.drawable.title_button_group_middle_normal);
			msgButton.setBackgroundResource(R.drawable.title_button_group_right_selected);
			mBtnRight.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * A null listener leaves that tab with no click action.
	 */
	public void setTitleButtonOnClickListener(android.view.View.OnClickListener meOnClick,
			android.view.View.OnClickListener atOnCLick,
			android.view.View.OnClickListener cmtOnClick,
			android.view.View.OnClickListener msgOnClick) {
		meButton.setOnClickListener(meOnClick);
		atButton.setOnClickListener(atOnCLick);
		commentButton.setOnClickListener(cmtOnClick);
		msgButton.setOnClickListener(msgOnClick);
	}

	public void setLeftButtonImageBackgroundResource(int resid) {
		// Storing the id lets setHeaderType reuse it, including in the mirrored cases.
		mLeftResId = resid;
		mBtnLeft.setBackgroundResource(resid);
	}

	public void setLeftButtonOnClickListener(OnClickListener l) {
		mBtnLeft.setOnClickListener(l);
	}

	public void setLeftButtonText(CharSequence text) {
		// Stored so that setHeaderType shows this text again after a type change.
		mLeftText = text;
		mBtnLeft.setText(text);
	}

	public void setLeftButtonTextColor(int color) {
		mBtnLeft.setTextColor(color);
	}

	public void setLeftButtonTextColor(ColorStateList colors) {
		mBtnLeft.setTextColor(colors);
	}

	public void setRightButtonImageBackgroundResource(int resid) {
		// This is also the background that hideProgress restores after a spin.
		mRightResId = resid;
		mBtnRight.setBackgroundResource(resid);
	}

	public void setRightButtonOnClickListener(OnClickListener l) {
		mBtnRight.setOnClickListener(l);
	}

	public void setRightButtonText(CharSequence text) {
		// Stored so that setHeaderType shows this text again after a type change.
		mRightText = text;
		mBtnRight.setText(text);
	}

	public void setRightButtonTextColor(int color) {
		mBtnRight.setTextColor(color);
	}

	public void setRightButtonTextColor(ColorStateList colors) {
		mBtnRight.setTextColor(colors);
	}

	/**
	 * One listener serves both the title text and the icon. It replaces any listener set through
	 * setTitleOnClickListener, because both methods write to the same title view.
	 */
	public void setWeiboIconOnClickListener(OnClickListener l) {
		mTitle.setOnClickListener(l);
		wbiconImageView.setOnClickListener(l);
	}

	public void setTitleOnClickListener(OnClickListener l) {
		mTitle.setOnClickListener(l);
	}

	public void setTitleText(CharSequence text) {
		mTitleText = text;
		mTitle.setText(text);
	}

	public void setTitleTextColor(int color) {
		mTitle.setTextColor(color);
	}

	/**
	 * Returns the view itself, so callers can change its text or style directly.
	 */
	public TextView getTitleText() {
		return mTitle;
	}

	/**
	 * Each call starts a fresh 800 ms rotation on the right button, and the reload image stays
	 * until hideProgress is called.
	 */
	public void showProgress() {
		if (animation != null) {
			animation.setDuration(800);
			mBtnRight.setBackgroundResource(R.drawable.title_reload_selected);
			mBtnRight.startAnimation(animation);
		}
	}
}
