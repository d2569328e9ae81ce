/*
 * A compose box built into this frame layout: an EditText for input plus a second text view
 * holding an original message. After every change, a text watcher measures the input in units,
 * reports how many of 140 remain to the callback, and can undo an edit that goes far over. Insert
 * helpers put plain text, topic text or face images at the cursor. onMeasure stretches the two
 * children so together they fill the height this layout is given.
 */
package cn.privadex.weibo.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.privadex.weibo.R;
import cn.privadex.weibo.entity.WbtoFace;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.Task;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicroBlogInputEditText extends FrameLayout {
	private View rootView;
	private TextView txtOriginalMsg;
	private EditText et_content;
	private OnEditTextFocusChangeListener onEditTextFocusChangeListener;// 获得焦点的事件

	/**
	 * A mention is @, then a letter, then letters, digits, _ or -; a topic is 1 to 20 non-#
	 * characters between two #.
	 */
	private final Pattern pattern_User = Pattern.compile("@[a-zA-Z][a-zA-Z0-9_-]*");
	private final Pattern pattern_Topic = Pattern.compile("#[^#]{1,20}#");

	private TextWatcher contentTextWatcher;
	/**
	 * Must be set before the first text change, because the watcher calls it with no null check.
	 */
	private ICallBack callBack;

	public void setCallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	public MicroBlogInputEditText(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
		// Created before init() because init registers this watcher on the edit field.
		contentTextWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, 
					int count) {
				// For example, 150 units gives -10, and that negative count is still reported.
				mLastLenRemain = 140 - strLen2(getText());
				// Only below -140, meaning over twice the limit, is the text this edit put in taken
				// out again, and what then remains is reported.
				if (mLastLenRemain < -140) {// 超出输入范围,若粘贴的文本大于打完的字数
					// Removes the count characters just inserted at start, puts the cursor back
					// there and recounts.
					et_content.getText().delete(start, start + count);
					mLastLenRemain = 140 - strLen2(getText());
					et_content.setSelection(start);
				}
				// Sent on every change, as a string inside a result tagged
				// TASK_UPDATE_LAST_REMAIN.
				Result result = new Result();
				result.setTaskid(Task.TASK_UPDATE_LAST_REMAIN);
				result.setObject(String.valueOf(mLastLenRemain));
				callBack.call(result);
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

		};
		init();
	}

	private Context context;
	private int mLastLenRemain = 140;

	/**
	 * Counts each char outside 0x00 to 0xFF as one unit and every other char as half a unit, with
	 * the halves rounded down. "ab" plus one Chinese char gives 1 + (3 - 1) / 2 = 2.
	 */
	private int strLen2(String str) {
		int length = str.length();
		int count = 0;
		String regEx = "[^\\x00-\\xff]"; // 双字节编码
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(str);
		while (matcher.find())
			count++;
		return count + (length - count) / 2;
	}

	/**
	 * Half a unit for ASCII letters, digits and non-letters, one unit for any other letter,
	 * rounded half up. "a" gives 0.5, which becomes 1; null or empty gives 0.
	 */
	private int strlen(String value) {
		int valueLength = 0;
		if (value == null || value.length() <= 0)
			return valueLength;
		double dVal = 0.0;
		for (int i = (value.length() - 1); i >= 0; --i) {
			char c = value.charAt(i);
			if ((c >= '0') && (c <= '9') || (c >= 'a') && (c <= 'z')
					|| (c >= 'A') && (c <= 'Z'))
				dVal += 0.5;
			else if (Character.isLetter(c))
				dVal += 1;
			else
				dVal += 0.5;
		}
		BigDecimal bd = new BigDecimal(dVal);
		BigDecimal bd2 = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
		return bd2.intValue();
	}

	/**
	 * Registers the watcher on the et_content found inside v; init passes the root that holds the
	 * cached field.
	 */
	private void addListener(View v) {
		EditText et_content = (EditText) v.findViewById(R.id.et_content);
		et_content.addTextChangedListener(this.contentTextWatcher);
	}

	private void init() {
		// Attaches the layout to this view and keeps inputEditTextItem as the root whose height
		// adjustContentMinHeight compares with this view's height.
		rootView = ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.microbloginput_edittext, this, true).findViewById(
				R.id.inputEditTextItem);
		rootView.setClickable(true);
		et_content = (EditText) rootView.findViewById(R.id.et_content);
		// A click on the field, not a real focus change, notifies the listener with true; nothing
		// here ever reports false.
		et_content.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (onEditTextFocusChangeListener != null)
					onEditTextFocusChangeListener.OnEditTextFocusChange(true);
			}
		});
		txtOriginalMsg = (TextView) rootView
				.findViewById(R.id.txtOriginalMsg);
		addListener(rootView);
	}

	public void setEditTextFocusChangeListener(
			OnEditTextFocusChangeListener listener) {
		this.onEditTextFocusChangeListener = listener;
	}

	public interface OnEditTextFocusChangeListener {
		public void OnEditTextFocusChange(boolean isFocus);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Minimum heights are cleared first so the previous pass's stretching does not inflate
		// this measurement. adjustContentMinHeight returns true in every case, so the second pass
		// always runs.
		et_content.setMinHeight(0);
		txtOriginalMsg.setMinHeight(0);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		boolean needReMeasure = this.adjustContentMinHeight();
		if (needReMeasure) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void clearText() {
		et_content.setText(""); // clear input text
	}

	public void insertText(CharSequence insertTxt) {
		int startIdx = et_content.getSelectionStart();
		Editable et = et_content.getText();
		et_content.getEditableText().insert(startIdx, insertTxt);
		// Text that begins and ends with # gets its inside selected. Inserting the 5-char "#tag#"
		// at 5 selects 6 to 9, so typing replaces "tag".
		if (insertTxt.toString().startsWith("#")
				&& insertTxt.toString().endsWith("#")) {
			Selection.setSelection(et, startIdx + 1, startIdx
					+ insertTxt.length() - 1);
		}
	}

	/**
	 * Inserts the face as "[content]" text rendered with its image at the cursor.
	 */
	public void insertImage(WbtoFace wbtoFace) {
		int cursorIndex = et_content.getSelectionStart();
		String str = "[" + wbtoFace.content + "]";
		SpannableString ss = new SpannableString(str);
		// If no drawable comes back, the bracketed text is still inserted, just without an image.
		Drawable d = getResources().getDrawable(wbtoFace.RId);
		if (d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
			// Text typed at either edge does not join the image span.
			ss.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// The watcher counts the bracketed text, not the image, toward the limit.
		et_content.getText().insert(cursorIndex, ss);
	}

	public void initText(CharSequence initTxt) {
		int startIdx = et_content.getSelectionStart();
		et_content.getEditableText().insert(startIdx, initTxt);
		// Inserts at the cursor, then moves the cursor to the very start.
		et_content.setSelection(0);
	}

	public void initTextEnd(CharSequence initTxt) {
		int startIdx = et_content.getSelectionStart();
		et_content.getEditableText().insert(startIdx, initTxt);
		// Leaves the cursor just after the inserted text.
		et_content.setSelection(startIdx + initTxt.length());
	}

	public String getText() {
		return et_content.getText().toString();
	}

	/**
	 * Gives the gap between this view's height and the root's height to the children. When the
	 * original message is visible, the field gets whole lines only and the message gets the rest:
	 * a 100 px gap with 30 px lines gives 90 and 10. Otherwise the field takes the whole gap. With
	 * no gap, nothing changes.
	 */
	private boolean adjustContentMinHeight() {
		int popHeight = this.getMeasuredHeight();
		int rootHeight = rootView.getMeasuredHeight();
		if (rootHeight < popHeight) {
			int extraHeight = popHeight - rootHeight;
			if (txtOriginalMsg
						.getVisibility() == View.VISIBLE) {
				int etConLineHeight = et_content.getLineHeight();
				int extraConHeight = extraHeight / etConLineHeight * etConLineHeight;
				et_content.setMinHeight(et_content.getMeasuredHeight()
						+ extraConHeight);
				txtOriginalMsg.setMinHeight(txtOriginalMsg
							.getMeasuredHeight()
							+ (extraHeight - extraConHeight));
			} else {
				et_content.setMinHeight(et_content.getMeasuredHeight()
						+ extraHeight);
				txtOriginalMsg.setMinHeight(0);
			}
		}
		return true;
	}

}
