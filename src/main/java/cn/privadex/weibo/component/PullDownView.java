/*
 * Pull-to-refresh container: a header bar above an AdapterView child slides into view when the
 * list is at its top and the user drags down. The gesture detector feeds onScroll, which calls
 * move to change the shared pull offset mPading and the state; updateView and onLayout then place
 * both children from that offset. On finger up, release starts the Flinger, which replays
 * scrolling through move until the list closes or rests at the header height, where the
 * UpdateHandle is notified. endUpdate later scrolls the header away.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.privadex.weibo.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 使用说明 ：
 * <ul>
 * <li>xml布局文件中，只能有一个子元素，且为AdapterView
 * <li>可以使用PullDownView.UpdateHandle来处理您的更新
 * <li>处理完毕,需要调用{@link #endUpdate(String)}(均在UI线程上)
 * </ul>
 * 
 */
public class PullDownView extends FrameLayout implements GestureDetector.OnGestureListener, Animation.AnimationListener {
	/**
	 * Static, so every instance shares it, and each constructor reloads it from the
	 * updatebar_height dimension. It is the header height in pixels and the pull distance that
	 * arms an update.
	 */
	public static int MAX_LENGHT = 0;

	/**
	 * Nothing pulled: mPading is 0 and the header is gone.
	 */
	public static final int STATE_CLOSE = 1;

	/**
	 * Pulled down less than MAX_LENGHT while dragging.
	 */
	public static final int STATE_OPEN = 2;

	/**
	 * Released short of MAX_LENGHT; the Flinger is scrolling the list back closed.
	 */
	public static final int STATE_OPEN_RELEASE = 3;

	/**
	 * Dragged to at least MAX_LENGHT; the arrow points up and letting go will start an update.
	 */
	public static final int STATE_OPEN_MAX = 4;

	/**
	 * Released at or past MAX_LENGHT; the Flinger scrolls to exactly MAX_LENGHT, and its first
	 * step switches to STATE_UPDATE.
	 */
	public static final int STATE_OPEN_MAX_RELEASE = 5;

	/**
	 * Update running after onUpdate was called; move ignores further pulling down.
	 */
	public static final int STATE_UPDATE = 6;

	/**
	 * Update shown by update or updateWithoutOffset, which do not call onUpdate.
	 */
	public static final int STATE_UPDATE_SCROLL = 7;

	private GestureDetector mDetector;

	/**
	 * True while the Flinger animates; dispatchTouchEvent swallows every touch meanwhile.
	 */
	private boolean mIsAutoScroller;

	/**
	 * Pull offset in pixels, never above 0; -50 means the list sits 50 pixels down and the
	 * header's bottom edge is at y=50.
	 */
	private int mPading;

	private int mState;

	private Flinger mFlinger;

	private Animation mAnimationUp;

	private Animation mAnimationDown;

	private ImageView mArrow;

	private ProgressBar mProgressBar;

	private FrameLayout mUpdateContent;

	private UpdateHandle mUpdateHandle;

	/**
	 * Time text shown in the header title; if still null, the first updateView fills it with the
	 * current time as MM-dd HH:mm.
	 */
	private String mDate;

	private TextView mTitle;

	/**
	 * Drives automatic scrolls: a Scroller runs along x from 0 to -distance, and each frame passes
	 * the change since the last frame to move as a non-drag step, so the release rules in move
	 * apply.
	 */
	class Flinger implements Runnable {
		private int mLastFlingX;

		private Scroller mScroller = new Scroller(getContext());

		private boolean mIsStart;

		public void run() {
			Scroller scroller = mScroller;
			// 不是最后一个，递归调用。
			boolean more = scroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// x falls each frame, so delta is positive and moves mPading toward 0; the deltas of
			// one run add up to the distance, e.g. 120 for closing from -120.
			int delta = mLastFlingX - x;
			move(delta, false);
			updateView();
			if (more) {
				mLastFlingX = mScroller.getCurrX();
				post(this);
			} else {
				// Clearing the flag lets dispatchTouchEvent handle touches again.
				mIsAutoScroller = false;
				removeCallbacks(this);
			}
		}

		private void startCommon() {
			removeCallbacks(this);
		}

		public void startUsingDistance(int distance, int duration) {
			// 该判断是因为Scroller传入0.
			if (distance == 0)
				distance--;
			startCommon();
			// Reset so the first frame's delta is measured from the scroll's start at 0.
			mLastFlingX = 0;
			// 使用Scroller,参数是需要滑动的距离，不是最终的坐标
			mScroller.startScroll(0, 0, -distance, 0, duration);
			mIsAutoScroller = true;
			post(this);
		}
	}

	public PullDownView(Context context) {
		this(context, null);
	}

	/**
	 * Sets up the detector, the flinger and the header bar, for both constructors.
	 */
	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(this);
		mFlinger = new Flinger();
		mState = STATE_CLOSE;
		// init needs mDetector to exist; addUpdateBar runs before any XML children are added, so
		// the header becomes child 0 and the AdapterView child 1.
		init();
		addUpdateBar();
	}

	/**
	 * Both animations report to onAnimationEnd, which swaps the arrow image; the arrow and the
	 * spinner are stacked in the header's iv_content frame, and move and updateView toggle which
	 * one shows.
	 */
	private void addUpdateBar() {
		mAnimationUp = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
		mAnimationUp.setAnimationListener(this);
		mAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
		mAnimationDown.setAnimationListener(this);
		View head = LayoutInflater.from(getContext()).inflate(R.layout.update_bar, null);
		head.setVisibility(View.INVISIBLE);
		this.addView(head);
		mArrow = new ImageView(getContext());
		mArrow.setBackgroundColor(0xfff4f4f4);
		mArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mArrow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mArrow.setImageResource(R.drawable.down);
		// getChildAt(0) is the header added just above, as nothing else has been added yet.
		mUpdateContent = (FrameLayout) this.getChildAt(0).findViewById(R.id.iv_content);
		mUpdateContent.addView(mArrow);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleInverse);
		mProgressBar.setBackgroundColor(0xfff4f4f4);
		int size = getResources().getDimensionPixelSize(R.dimen.updatebar_padding);
		mProgressBar.setPadding(size, size, size, size);
		mProgressBar.setLayoutParams(lp);
		mUpdateContent.addView(mProgressBar);
		mTitle = (TextView) this.findViewById(R.id.tv_title);
	}

	private void init() {
		// Overwrites the shared static value every time an instance is built.
		MAX_LENGHT = getResources().getDimensionPixelSize(R.dimen.updatebar_height);
		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		setClipChildren(false);
		mDetector.setIsLongpressEnabled(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mIsAutoScroller)
			// 在动画的时候不能有别的处理。应该做一个保护方法，在大敌当前的时候，不做任何事情。
			return true;
		// The detector sees each event first so onScroll can move the header before the children
		// get it.
		boolean scroll = mDetector.onTouchEvent(event);
		boolean result;
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			release();
		} else {
			// 更新状态下，布局就不再处理。
			if ((mState == STATE_UPDATE) || (mState == STATE_UPDATE_SCROLL)) {
				updateView();
				return super.dispatchTouchEvent(event);
			}
			if (scroll || (mState == STATE_OPEN) || (mState == STATE_OPEN_MAX)
					|| (mState == STATE_OPEN_MAX_RELEASE) || (mState == STATE_OPEN_RELEASE)) {
				// Once the list has been pushed down, the children receive a cancel instead, so
				// the list neither scrolls nor clicks while the header is dragged.
				if (this.getChildAt(1).getTop() != 0) {
					// 让子类不再处理
					event.setAction(MotionEvent.ACTION_CANCEL);
					updateView();
					return super.dispatchTouchEvent(event);
				}
			}
		}
		// Reached only for a real cancel, since the rewritten cancel above returns early.
		if (action == MotionEvent.ACTION_CANCEL) {
			release();
		}
		updateView();
		result = super.dispatchTouchEvent(event);
		return result;
	}

	/**
	 * Offsets both children so the content top equals -mPading and the header sits right above it,
	 * then sets the title for the state; e.g. mPading -30 with MAX_LENGHT 100 puts the content top
	 * at 30 and the header top at -70.
	 */
	private void updateView() {
		View header = this.getChildAt(0);
		View content = this.getChildAt(1);
		if (mDate == null)
			mDate = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
		switch (mState) {
		case STATE_OPEN_MAX:
		case STATE_OPEN_MAX_RELEASE: {
			int contentTop = content.getTop();
			// offsetTopAndBottom is relative, so the current top is subtracted to reach an
			// absolute position.
			int contentOffset = -mPading - contentTop;
			content.offsetTopAndBottom(contentOffset);
			if (header.getVisibility() != View.VISIBLE) {
				header.setVisibility(View.VISIBLE);
			}
			int headerTop = header.getTop();
			int headerOffset = -MAX_LENGHT - mPading - headerTop;
			header.offsetTopAndBottom(headerOffset);
			mTitle.setText(getResources().getString(R.string.str_release_update) + "\n"
					+ getResources().getString(R.string.str_update_time) + mDate);
			break;
		}
		case STATE_OPEN_RELEASE:
		case STATE_OPEN: {
			int contentTop = content.getTop();
			int contentOffset = -mPading - contentTop;
			content.offsetTopAndBottom(contentOffset);
			if (header.getVisibility() != View.VISIBLE) {
				header.setVisibility(View.VISIBLE);
			}
			int headerTop = header.getTop();
			int headerOffset = -MAX_LENGHT - mPading - headerTop;
			header.offsetTopAndBottom(headerOffset);
			mTitle.setText((getResources().getString(R.string.str_drop_dowm) + "\n"
					+ getResources().getString(R.string.str_update_time) + mDate));
			break;
		}
		case STATE_CLOSE:
			if (header.getVisibility() != View.GONE) {
				header.setVisibility(View.GONE);
			}
			// Puts the content back at top 0.
			int offset = -content.getTop();
			content.offsetTopAndBottom(offset);
			break;
		case STATE_UPDATE_SCROLL:
		case STATE_UPDATE: {
			int contentTop = content.getTop();
			int contentOffset = -mPading - contentTop;
			content.offsetTopAndBottom(contentOffset);

			int headerTop = header.getTop();
			if (mProgressBar.getVisibility() != View.VISIBLE) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			if (mArrow.getVisibility() != View.GONE) {
				mArrow.setVisibility(View.GONE);
			}
			mTitle.setText(getResources().getString(R.string.str_doing_update) + "\n"
					+ getResources().getString(R.string.str_update_time) + mDate);
			int headerOffset = -MAX_LENGHT - mPading - headerTop;
			header.offsetTopAndBottom(headerOffset);
			if (header.getVisibility() != View.VISIBLE) {
				header.setVisibility(View.VISIBLE);
			}
			break;
		}
		default:
			break;
		}
		invalidate();
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		// distanceY is the previous minus the current position, so a downward drag is negative;
		// halving it makes the header follow at half the finger's speed, e.g. a 40-pixel drag
		// pulls 20.
		float y = (float) (0.5 * arg3);
		AdapterView<?> adapterView = (AdapterView<?>) this.getChildAt(1);
		if (adapterView.getCount() == 0) {
			return false;
		}
		// Pulling starts only when the list is non-empty and its first row sits flush at the top;
		// an upward drag is taken only while the header is open, to push it back.
		if (adapterView.getFirstVisiblePosition() == 0) {
			if (adapterView.getChildAt(0) != null && adapterView.getChildAt(0).getTop() == 0) {
				// 下拉
				if (y < 0) {
					return move(y, true);
				} else {
					if (mPading < 0) {
						return move(y, true);
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Adds y to the offset and advances the state; isScroll is true for finger drags and false for
	 * Flinger steps, and only Flinger steps start an update or close from a released state.
	 * Returns true so the gesture counts as handled.
	 */
	private boolean move(float y, boolean isScroll) {
		if (mState == STATE_UPDATE) {
			if (y < 0) {
				return true;
			}
		}
		// The int compound assignment drops the fraction, e.g. -10 plus -0.9 leaves -10; the clamp
		// stops the header going past closed.
		mPading += y;
		if (mPading > 0) {
			mPading = 0;
		}
		if (!isScroll) {
			if (mState == STATE_OPEN_MAX_RELEASE) {
				// The first Flinger step after releasing past the threshold starts the update and
				// notifies the handle, if one is set.
				mState = STATE_UPDATE;
				if (mUpdateHandle != null)
					mUpdateHandle.onUpdate();
			} else {
				if (mState == STATE_UPDATE && mPading == 0) {
					mState = STATE_CLOSE;
				}
				if (mState == STATE_OPEN_RELEASE && mPading == 0) {
					mState = STATE_CLOSE;
				}
				if (mState == STATE_UPDATE_SCROLL && mPading == 0) {
					mState = STATE_CLOSE;
				}
			}
		}
		switch (mState) {
		case STATE_CLOSE:
			// abs is never below 0, so any move from closed opens; the check at the end closes
			// again if the offset is still 0.
			if (Math.abs(mPading) >= 0) {
				mState = STATE_OPEN;
				mProgressBar.setVisibility(View.GONE);
				mArrow.setVisibility(View.VISIBLE);
			}
			break;
		case STATE_OPEN:
			// Crossing the header height turns the arrow up.
			if (Math.abs(mPading) >= MAX_LENGHT) {
				mState = STATE_OPEN_MAX;
				mProgressBar.setVisibility(View.INVISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mArrow.startAnimation(mAnimationUp);
			}
			break;
		case STATE_OPEN_RELEASE:
		case STATE_OPEN_MAX_RELEASE:
			// Dragging back past the threshold arms the update again; a Flinger step below it
			// returns to STATE_OPEN with the arrow turning down.
			if (isScroll) {
				if (Math.abs(mPading) >= MAX_LENGHT) {
					mState = STATE_OPEN_MAX;
					mProgressBar.setVisibility(View.INVISIBLE);
					mArrow.setVisibility(View.VISIBLE);
					mArrow.startAnimation(mAnimationUp);
				}
			} else {
				if (Math.abs(mPading) < MAX_LENGHT) {
					mState = STATE_OPEN;
					mProgressBar.setVisibility(View.INVISIBLE);
					mArrow.setVisibility(View.VISIBLE);
					mArrow.startAnimation(mAnimationDown);
				}
			}
			break;
		case STATE_OPEN_MAX:
			if (Math.abs(mPading) < MAX_LENGHT) {
				mState = STATE_OPEN;
				mProgressBar.setVisibility(View.INVISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mArrow.startAnimation(mAnimationDown);
			}
			break;
		}
		// Whatever state was reached, an offset of 0 means closed.
		if (mPading == 0) {
			mState = STATE_CLOSE;
		}
		invalidate();
		return true;
	}

	/**
	 * Runs on finger up or cancel and does nothing unless the header is pulled. At or past
	 * MAX_LENGHT it scrolls to the header height to start an update, otherwise back to closed; in
	 * the update states it leaves the offset as it is.
	 */
	private boolean release() {
		if (mPading >= 0) {
			return false;
		} else {
			switch (mState) {
			case STATE_OPEN_MAX:
			case STATE_OPEN_MAX_RELEASE:
				mState = STATE_OPEN_MAX_RELEASE;
				scrollToUpdate();
				break;
			case STATE_OPEN:
			case STATE_OPEN_RELEASE: {
				if (Math.abs(mPading) < MAX_LENGHT) {
					mState = STATE_OPEN_RELEASE;
				}
				scrollToClose();
				break;
			}
			default:
				break;
			}

			return true;
		}
	}

	private void scrollToClose() {
		// y为方向负
		int delta = -mPading;
		mFlinger.startUsingDistance(delta, 300);
	}

	private void scrollToUpdate() {
		// 过界值超过下拉需要出现的最大值
		int delta = -mPading - MAX_LENGHT;
		mFlinger.startUsingDistance(delta, 300);
	}

	/**
	 * The date becomes the header's time text; a pulled header scrolls closed, and move sets
	 * STATE_CLOSE once the offset reaches 0.
	 */
	public void endUpdate(String date) {
		mDate = date;
		if (mPading != 0) {
			scrollToClose();
		} else {
			mState = STATE_CLOSE;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View header = this.getChildAt(0);
		// The header fills the MAX_LENGHT pixels right above the content, whose top is at
		// -mPading; at mPading 0 the header lies wholly above the view.
		header.layout(0, -MAX_LENGHT - mPading, this.getMeasuredWidth(), -mPading);
		View content = this.getChildAt(1);
		content.layout(0, -mPading, this.getMeasuredWidth(), this.getMeasuredHeight() - mPading);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning false keeps these gestures from counting as handled in dispatchTouchEvent.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Notified from move when a release past MAX_LENGHT starts an update; update and
	 * updateWithoutOffset do not call it.
	 */
	public interface UpdateHandle {

		public void onUpdate();

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

	/**
	 * Takes effect the next time updateView sets the title.
	 */
	public void setUpdateDate(String date) {
		mDate = date;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Shows the down arrow after an animation ends in the open states, the up arrow otherwise.
		if (mState == PullDownView.STATE_OPEN || mState == PullDownView.STATE_OPEN_RELEASE)
			mArrow.setImageResource(R.drawable.down);
		else
			mArrow.setImageResource(R.drawable.up);
	}

	public void setUpdateHandle(UpdateHandle updateHandle) {
		this.mUpdateHandle = updateHandle;

	}

	/**
	 * Shows the update header without a drag and without notifying the handle: the offset jumps to
	 * the header height, and the posted Flinger run calls updateView to lay it out; with no scroll
	 * running its move step changes nothing.
	 */
	public void update() {
		mPading = -MAX_LENGHT;
		mState = STATE_UPDATE_SCROLL;
		// 更新的时候。变更持有属性
		postDelayed(mFlinger, 10);
	}

	/**
	 * Only changes the state; the header moves on the next updateView, from a touch or a Flinger
	 * step.
	 */
	public void updateWithoutOffset() {
		mState = STATE_UPDATE_SCROLL;
		invalidate();
	}

}
