/*
 * Registers a new account. The button validates the four fields, then sends username, password and
 * email as a TASK_USER_REGISTER task through BaseAsyncTask. call reads the JSON reply: a non-empty
 * retcode shows the server's msg; otherwise the entered account and password are copied to
 * StaticInfo and the screen closes.
 */
package cn.privadex.weibo.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.privadex.weibo.R;
import cn.privadex.weibo.base.BaseActivity;
import cn.privadex.weibo.service.BaseAsyncTask;
import cn.privadex.weibo.service.ICallBack;
import cn.privadex.weibo.service.Result;
import cn.privadex.weibo.service.StaticInfo;
import cn.privadex.weibo.service.Task;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterAcitvity extends BaseActivity implements ICallBack {
	public static final String TAG = "RegisterAcitvity";
	private EditText account;
	private EditText password;
	private EditText password2;
	private EditText email;

	private Button commitBut;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToScreenStack();
		setContentView(R.layout.register);
		account = (EditText) findViewById(R.id.wbto_account);
		password = (EditText) findViewById(R.id.wbto_password);
		password2 = (EditText) findViewById(R.id.wbto_password2);
		email = (EditText) findViewById(R.id.wbto_email);
		commitBut = (Button) findViewById(R.id.but_commit);
		commitBut.setOnClickListener(onClick);

	}

	@Override
	public void call(Result result) {
		try {
			// Any exception while reading the reply, such as a missing key or a null object, is
			// logged and shown as a generic failure toast.
			if (result.taskid == Task.TASK_USER_REGISTER) {
				JSONObject json = (JSONObject) result.getObject();
				String code = json.getString("retcode");
				// Any non-empty retcode counts as failure.
				if (!"".equals(code)) {
					toast(json.getString("msg"));
				} else {
					// The fields are read again when the reply arrives, so edits made during the
					// request are what get stored.
					StaticInfo.username = account.getText().toString();
					StaticInfo.password = password.getText().toString();
					closeActivity(this);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			toast("获取数据失败，请稍后重试");
		}
	}

	/**
	 * 检测editText信息是否有效
	 * 
	 * @return
	 */
	private boolean checkEditText() {
		// Checks run in order and only the first failure is shown: empty fields, then mismatched
		// passwords, then email format. Returns true only if all pass.
		if ("".equals(account.getText().toString())) {
			toast(R.string.error_info_no_user);
		} else if ("".equals(password.getText().toString())) {
			toast(R.string.error_info_no_password);
		} else if ("".equals(password2.getText().toString())) {
			toast(R.string.error_info_no_password2);
		} else if ("".equals(email.getText().toString())) {
			toast(R.string.error_info_no_email);
		} else if (!password.getText().toString().equals(password2.getText().toString())) {
			toast(R.string.error_info_no_eq);
		} else if (!isEmail(email.getText().toString())) {
			toast(R.string.error_info_email);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 判断email地址是否有效
	 * @param email
	 * @return
	 */
	private boolean isEmail(String email) {
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		// find() accepts a match anywhere in the text, so extra characters around the address,
		// such as spaces, do not fail the check.
		return m.find();
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 检查输入数据是否有效
			if (checkEditText()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("username", account.getText().toString());
				param.put("password", password.getText().toString());
				param.put("email", email.getText().toString());

				Task task = new Task(Task.TASK_USER_REGISTER, param);
				new BaseAsyncTask(RegisterAcitvity.this).execute(task);
			}
		}

	};
}
