/*
 * Drives the sign-in screen. A two-page pager holds a login form and a signup form, and each
 * submit button runs a background task that calls the API, parses the JSON status and then, on the
 * UI thread, shows dialogs or moves on to MainActivity. A successful login passes the returned
 * data to AppUtils, swaps push tags and, if error logs are queued locally, uploads them through a
 * further task. A successful signup offers a button that chains straight into a login. A cached
 * session found at the end of onCreate skips the screen, and arriving from a push notification
 * also runs a version check that can force or suggest an update.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The form widgets are activity fields because the pager adapter assigns them when it inflates
 * each page, so they stay null until that page has been instantiated. Each time a page is inflated
 * again, they are rebound to the new views.
 */
public class LoginActivity extends AppCompatActivity {

	private ViewPager viewPager;
	private TabLayout tabLayout;

	private EditText loginUserId;							// 會員登入帳號
	private EditText loginUserPwd;							// 會員登入密碼
	private EditText signupUserId;							// 註冊帳號
	private EditText signupUserPwd;							// 註冊密碼
	private EditText signupUserCode;						// 推廣碼
	private CheckBox agreeAgeCheck;							// 年齡確認
	private CheckBox rememberCheck;							// 記住我的帳號
	private CheckBox agreeLicenceCheck;						// 遊戲條款
	LinearLayout mainLayout;


	SharedPreferences prefs;
	/**
	 * Shared by LoginTask and SignUpTask: each task's onPreExecute replaces it with a new dialog,
	 * and its result handler dismisses whichever dialog the field holds at that moment.
	 */
	ProgressDialog progressDialog;
	com.umeng.message.PushAgent pushAgent;
	/**
	 * Holds "" until the advertising id task completes on the UI thread and overwrites it through
	 * onAdvertisingIdReady.
	 */
	String advertisingId = "";

	ImageView showPwdImage;									// 顯示/隱藏密碼

	Button loginSubmitButton;								// 會員登入送出
	Button signupSubmitButton;								// 註冊送出
	TextView resetPwdText;									// 重設密碼
	TextView closeText;										// 暫不登入/暫時關閉
	TextView licence1Text;									// 條款文字
	TextView licence2Text;									// 條款連結
	String statusText = "";
	/**
	 * These version fields are filled by VersionCheckTask's background parse of the version
	 * response; each one keeps "" when its key is absent or null in the JSON, and each stays set
	 * after the task ends.
	 */
	String maintainDesc = "";
	String latestVersion = "";
	String latestVersionDesc = "";
	String downloadUrl = "";
	String downloadPage = "";
	String upgradeFlag = "";

	/**
	 * Copied from the "from" intent extra. "start" relabels the close text and selects the skip_*
	 * analytics events, "push" triggers a version check, and the value is forwarded to
	 * MainActivity as its own "from" extra.
	 */
	String fromSource = "";
	/**
	 * Static, so all LoginActivity instances share one reference; it is reassigned from the
	 * application object on each onCreate.
	 */
	private static com.google.android.gms.analytics.Tracker tracker;
	String logTag = "UmengTag";

	/**
	 * The only message code redirectHandler acts on; other what values fall through its switch and
	 * are ignored.
	 */
	private static final int MSG_START = 0x0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Obtain the shared Tracker instance.
		UmengApplication application = (UmengApplication)getApplication();
		tracker = application.getTracker();

		// Registers app start with the push agent; the same agent later supplies the registration
		// id sent with a login and manages the device's push tags.
		pushAgent = com.umeng.message.PushAgent.getInstance(this);
		pushAgent.onAppStart();

		mainLayout = (LinearLayout) findViewById(R.id.login_LLayout_main);

		tabLayout = (TabLayout) findViewById(R.id.tablayout_login);
		// Page 0 is shown first, so the left-half background matches the login page from the
		// start.
		tabLayout.setBackground(getResources().getDrawable(R.drawable.tab_two_left));
		// applyTabFont walks the tab strip's child views, so it must run after tabLayout has been
		// looked up.
		applyTabFont();

		closeText = (TextView) findViewById(R.id.login_textView_close);

		// Prepare ViewPager
		viewPager = (ViewPager) findViewById(R.id.viewpager_login);
		viewPager.setAdapter(new LoginPagerAdapter());
		// These two listeners keep pager and tabs in step both ways: swiping moves the tab
		// indicator, and tapping a tab moves the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
		// A third listener swaps the tab strip background so the left or right half looks
		// selected; its setCurrentItem call repeats what the previous listener already does.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				if(tab.getPosition() == 0) {
					tabLayout.setBackground(getResources().getDrawable(R.drawable.tab_two_left));
				}
				else {
					tabLayout.setBackground(getResources().getDrawable(R.drawable.tab_two_right));
				}
			}
		});

		// Any non-null "from" extra is kept; without one, fromSource stays "".
		if(getIntent().getStringExtra("from") != null) {
			fromSource = getIntent().getStringExtra("from");
		}

		// The mere presence of a "return" extra, whatever its value, opens the signup page at
		// index 1.
		if(getIntent().getStringExtra("return") != null) {
			viewPager.setCurrentItem(1);
		}

		if("start".equals(fromSource)) {
			closeText.setText(R.string.login_button_waiting);
		}

		// Only launches whose "from" is "push" run the version check from this screen.
		if("push".equals(fromSource)) {
			new VersionCheckTask(LoginActivity.this).execute();
		}

		// Leaves without signing in: opens MainActivity with "from" and the incoming extras, then
		// finishes. The analytics event name combines the origin ("start" gives skip_, anything
		// else gives giveup_) with the visible tab, where 0 is login and 1 is signup.
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				intent.putExtra("from",fromSource);
				// The incoming bundle is merged after putExtra, so its keys overwrite any of the
				// same name, including "from".
				if (null != getIntent().getExtras()) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				// finish() only schedules the activity to close, so the analytics code below still
				// runs in this click.
				finish();
				if("start".equals(fromSource)) {
					if(tabLayout.getSelectedTabPosition() == 0) {
						MobclickAgent.onEvent(LoginActivity.this,"skip_login");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("skip_login").build());
					}
					else {
						MobclickAgent.onEvent(LoginActivity.this,"skip_signup");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("skip_signup").build());
					}
				}
				else {
					if(tabLayout.getSelectedTabPosition() == 0) {
						MobclickAgent.onEvent(LoginActivity.this,"giveup_login");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("giveup_login").build());
					}
					else {
						MobclickAgent.onEvent(LoginActivity.this,"giveup_signup");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("giveup_signup").build());
					}
				}
			}
		});

		// get advertising id
		fetchAdvertisingId();

		// Redirect to Main directly, make sure this statement at onCreate() endding
		if(!"".equals(AppUtils.readCache(LoginActivity.this))) {
			// A non-empty cache value means a stored session, so the user goes straight to
			// MainActivity with the incoming extras. All the setup above has already run by this
			// point, and unlike the close button no separate "from" extra is added.
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MainActivity.class);
			if (null != getIntent().getExtras()) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Assumes the TabLayout's first child is the tab strip and that each of its children is a
	 * ViewGroup; every TextView directly inside a tab gets the font loaded from assets.
	 */
	private void applyTabFont(){
		ViewGroup vg= (ViewGroup)tabLayout.getChildAt(0);
		int tabsCount = vg.getChildCount();
		for (int j = 0; j < tabsCount; j++) {
			ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
			int tabChildsCount = vgTab.getChildCount();
			for (int i = 0; i < tabChildsCount; i++) {
				View tabViewChild = vgTab.getChildAt(i);
				if (tabViewChild instanceof TextView) {

					// 創建View
					LayoutInflater mInflater = LayoutInflater.from(this);
					TextView tv = (TextView) mInflater.inflate(R.layout.textview_usettf, null);
					// 創建字體
					Typeface mTypeface = Typeface.createFromAsset(getAssets(), "fonts/hyzhuzichaorantiw.ttf");
					tv.setTypeface(mTypeface);
					// 設置字體
					((TextView)tabViewChild).setTypeface(mTypeface);
				}
			}
		}
	}

	public static boolean isWebUrl(String url){
		return Patterns.WEB_URL.matcher(url).matches();
	}

	/**
	 * Handler for MSG_START
	 */
	@SuppressLint("HandlerLeak")
	private Handler redirectHandler = new Handler()
	{
		// 子類別須覆寫此方法接受資料
		@Override
		public void handleMessage(Message msg)
		{
			// The handler is built during activity construction on the main thread, so messages
			// are handled there. MSG_START opens WelcomeActivity with the incoming extras and
			// closes this screen.
			switch (msg.what)
			{
				case MSG_START:
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, WelcomeActivity.class);
					if (null != getIntent().getExtras()) {
						intent.putExtras(getIntent().getExtras());
					}
					startActivity(intent);
					finish();
					break;
			}
		}
	};

	// Advertising ID
	@SuppressLint("StaticFieldLeak")
	AsyncTask<Void, Void, String> advertisingIdTask = new AsyncTask<Void, Void, String>() {
		@Override
		protected String doInBackground(Void[] objects) {
			// Runs off the UI thread because the advertising id lookup blocks and must not be
			// called on the main thread.
			return readAdvertisingId(objects);
		}

		@Override
		protected void onPostExecute(String adId) {
			// Delivered on the UI thread, so the advertisingId field is written on the same thread
			// as the rest of the activity.
			onAdvertisingIdReady(adId);
		}

		// Returns null when the fetch fails, so advertisingId may become null rather than keeping "".
		protected String readAdvertisingId(Void... voids) {
			String adId = null;
			try {
				com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(LoginActivity.this);
				adId = adInfo.getId();
			} catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException | com.google.android.gms.common.GooglePlayServicesRepairableException | IOException e) {
				// Only the three listed failure types are caught and logged; the method then
				// returns the initial null.
				e.printStackTrace();
			}
			return adId;
		}

		protected void onAdvertisingIdReady(String adId) {
			advertisingId = adId;
		}
	};

	public void fetchAdvertisingId() {
		// advertisingIdTask is a single AsyncTask instance and can execute only once, so a second
		// call to fetchAdvertisingId throws IllegalStateException.
		advertisingIdTask.execute();
	}
	/**
	 * Deletes a push tag asynchronously; the callback only logs the result, and a failure is
	 * logged as isSuccess:false with no retry.
	 */
	private void removeTag(final String tag) {
		pushAgent.getTagManager().deleteTags(new com.umeng.message.tag.TagManager.TCallBack() {
			@Override
			public void onMessage(boolean isSuccess, final com.umeng.message.common.inter.ITagManager.Result result) {
				Log.i(logTag, "isSuccess:" + isSuccess);
				if (isSuccess) {
					Log.i(logTag, "deletTag(" + tag + ") was set successfully.");
				}
			}
		}, tag);
	}

	/**
	 * Adds a push tag asynchronously; as with removeTag, the outcome is only logged.
	 */
	private void addTag(final String tag) {
		pushAgent.getTagManager().addTags(new com.umeng.message.tag.TagManager.TCallBack() {
			@Override
			public void onMessage(boolean isSuccess, final com.umeng.message.common.inter.ITagManager.Result result) {
				Log.i(logTag, "isSuccess:" + isSuccess);
				if (isSuccess) {
					Log.i(logTag, "addTag(" + tag + ") was set successfully.");
				}
			}
		}, tag);
	}

	@Override
	public void onResume() {
		// Each resume starts the analytics session that onPause closes and reports a screen view
		// named "Login" to the tracker.
		super.onResume();
		MobclickAgent.onResume(this);
		tracker.setScreenName("Login");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call made in onResume.
		MobclickAgent.onPause(this);
	}

	/**
	 * Login Page Adapter
	 */
	class LoginPagerAdapter extends android.support.v4.view.PagerAdapter {
		/**
		 * Two fixed pages: position 0 is the login form and 1 the signup form. instantiateItem
		 * also binds the activity's widget fields, so they always refer to the most recently
		 * inflated copy of each page.
		 */
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page View itself as the key object, so an identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Item " + (position + 1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v;
			if (position == 0) {
				v = getLayoutInflater().inflate(R.layout.tabitem_login, container, false);
				loginUserId = (EditText) v.findViewById(R.id.login_editText_userId);
				loginUserPwd = (EditText) v.findViewById(R.id.login_editText_userPwd);
				resetPwdText = (TextView) v.findViewById(R.id.login_textView_resetPwd);
				rememberCheck = (CheckBox) v.findViewById(R.id.login_checkBox_remember);

				// The checkbox starts ticked on every inflation, whatever was chosen before; a
				// stored id, when one exists, is prefilled into the id field.
				rememberCheck.setChecked(true);
				String lastId = AppUtils.getRememberedUserId(LoginActivity.this);
				if(!"".equals(lastId)) {
					loginUserId.setText(lastId);
				}
				loginSubmitButton = (Button) v.findViewById(R.id.login_button_submit);
				loginSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						// Text is taken exactly as typed, with no trimming, so a field holding
						// only spaces counts as non-empty.
						String userId = loginUserId.getText().toString();
						String userPwd = loginUserPwd.getText().toString();
						// Both fields must be non-empty. The param order {id, password, getRegistrationId()} is
						// what ApiClient.login receives. The remembered id is saved or cleared at
						// submit time, before the result is known.
						if(!"".equals(userId) && !"".equals(userPwd)) {
							String[] params = {userId, userPwd, pushAgent.getRegistrationId()};
							new LoginTask(LoginActivity.this).execute(params);
							MobclickAgent.onEvent(LoginActivity.this, "login");
							tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("login").build());
							if (rememberCheck.isChecked()) {
								AppUtils.saveRememberedUserId(LoginActivity.this, userId);
							} else {
								AppUtils.clearRememberedUserId(LoginActivity.this);
							}
						}
						else {
							// Each blank field is flagged on its own, so two blank fields show two
							// errors.
							if("".equals(userId)) {
								loginUserId.setError(LoginActivity.this.getResources().getString(R.string.editText_blank_error));
							}
							if("".equals(userPwd)) {
								loginUserPwd.setError(LoginActivity.this.getResources().getString(R.string.editText_blank_error));
							}
						}
					}
				});
				// Opens ResetPasswordActivity without finishing this screen, so going back returns
				// here.
				resetPwdText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
						startActivity(intent);
						MobclickAgent.onEvent(LoginActivity.this, "forgot_password");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("forgot_password").build());
					}
				});
				// The page must be added to the container before it is returned, as PagerAdapter
				// expects from instantiateItem.
				container.addView(v);
			} else {
				v = getLayoutInflater().inflate(R.layout.tabitem_signup, container, false);
				signupUserId = (EditText) v.findViewById(R.id.signup_editText_userId);
				signupUserPwd = (EditText) v.findViewById(R.id.signup_editText_userPwd);
				signupUserCode = (EditText) v.findViewById(R.id.signup_editText_userCode);
				showPwdImage = (ImageView) v.findViewById(R.id.signup_imageView_showPwd);
				agreeAgeCheck = (CheckBox) v.findViewById(R.id.signup_checkBox_agreeAge);
				agreeLicenceCheck = (CheckBox) v.findViewById(R.id.signup_checkBox_agreeLicence);
				signupSubmitButton = (Button) v.findViewById(R.id.signup_button_submit);
				licence1Text = (TextView) v.findViewById(R.id.signup_textView_licence1);
				licence2Text = (TextView) v.findViewById(R.id.signup_textView_licence2);

				showPwdImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles visibility: a password shown as plain text is masked again,
						// otherwise it is revealed. Changing the transformation moves the cursor,
						// so it is put back at the end; for a six-character password the selection
						// becomes 6.
						if (signupUserPwd.getTransformationMethod().equals(HideReturnsTransformationMethod.getInstance())) {
							signupUserPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
							int pos = signupUserPwd.getText().length();
							signupUserPwd.setSelection(pos);
						}
						else {
							signupUserPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							int pos = signupUserPwd.getText().length();
							signupUserPwd.setSelection(pos);
						}
					}
				});
				signupSubmitButton.setOnClickListener(new AppUtils.ThrottledClickListener() {
					@Override
					public void onThrottledClick(View v) {
						String userId = signupUserId.getText().toString();
						String userPwd = signupUserPwd.getText().toString();
						String userCode = signupUserCode.getText().toString();
						// Analytics are sent before any validation, so even a click that fails the
						// checks below records a with- or without-affiliate-code event; a
						// non-empty code is passed as the event value.
						if("".equals(userCode)) {
							MobclickAgent.onEvent(LoginActivity.this,"signup_without_affiliate_code");
							tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("signup_without_affiliate_code").build());
						}
						else {
							MobclickAgent.onEvent(LoginActivity.this,"signup_with_affiliate_code",userCode);
							tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("signup_with_affiliate_code").build());
						}

						// A task starts only when both boxes are ticked, both fields are non-empty
						// and AppUtils accepts the password and id. The length checks after it run
						// either way: a five-character id gets the id error message, while six or
						// more characters passes this check.
						if (agreeAgeCheck.isChecked() && agreeLicenceCheck.isChecked() && !"".equals(userId) && !"".equals(userPwd) ) {
							if(AppUtils.isValidPassword(userPwd) && AppUtils.isValidUserId(userId)) {
								String[] params = {userId, userPwd, userCode};
								new SignUpTask(LoginActivity.this).execute(params);
							}
							if(userId.length() < 6) {
								signupUserId.setError(LoginActivity.this.getResources().getString(R.string.login_label_signupiderr));
							}
							if(userPwd.length() < 6) {
								signupUserPwd.setError(LoginActivity.this.getResources().getString(R.string.login_label_signuppassworderr));
							}
						}
						else {
							// Each unmet condition is flagged separately, so several errors can be
							// shown at once.
							if(!agreeAgeCheck.isChecked()) {
								agreeAgeCheck.setError("");
							}
							if(!agreeLicenceCheck.isChecked()) {
								agreeLicenceCheck.setError("");
							}
							if("".equals(userId)) {
								signupUserId.setError(LoginActivity.this.getResources().getString(R.string.editText_blank_error));
							}
							if("".equals(userPwd)) {
								signupUserPwd.setError(LoginActivity.this.getResources().getString(R.string.editText_blank_error));
							}
							// These length checks run after the blank checks, so for an empty id
							// the length message replaces the blank message, because 0 < 6.
							if(userId.length() < 6) {
								signupUserId.setError(LoginActivity.this.getResources().getString(R.string.login_label_signupiderr));
							}
							if(userPwd.length() < 6) {
								signupUserPwd.setError(LoginActivity.this.getResources().getString(R.string.login_label_signuppassworderr));
							}
						}
					}
				});

				// Only the second licence text opens the terms page; licence1Text gets no listener
				// here.
				licence2Text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, LicenceActivity.class);
						startActivity(intent);
					}
				});
				container.addView(v);
			}
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem returned as its key object.
			container.removeView((View) object);
		}
	}

	/**
	 * Login Task
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoginTask extends AsyncTask<String,Void,String> {
		private final Context context;
		/**
		 * These response fields default to "" and are filled only for keys that are present and
		 * non-null. They are written in the background, and AsyncTask makes those writes visible
		 * to onPostExecute, which reads them.
		 */
		String status = "";
		String errId = "";
		String errCode = "";
		String errMsg = "";
		String data = "";
		LoginTask(Context c) {
			this.context = c;
		}
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			// The id in params[0] is saved before the request, so it is stored even when the login
			// then fails.
			AppUtils.saveAccount(context, params[0]);
			return parseResponse(params);
		}
		@Override
		protected void onPostExecute(String status) {
			onLoginResult(status);
		}
		protected String parseResponse(String... params) {
			// ApiClient.login receives the whole array {id, password, registration id}. Any
			// exception while parsing the response makes this method return null.
			String jsonString = ApiClient.login(params);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if(!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
				if(!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
				if(!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
				if(!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
				if(!jsonObject.isNull("data")) {
					data = jsonObject.getString("data");
				}
				// A response without a status returns "", which onLoginResult handles like a
				// network or server failure.
				return status;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		private boolean isNetworkAvailable() { // Avoid NullPointerException if NetworkInfo is null
			ConnectivityManager connectivityManager = (ConnectivityManager) LoginActivity.this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		protected void onLoginResult(String status) {
			super.onPostExecute(status);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Three outcomes: "true", "false", and anything else, meaning null from a failed parse
			// or "" from a missing status, which is shown as a network or server error.
			if("true".equals(status)) {
				// On success, an allowed err_code still shows err_msg and logs out, but the code
				// below runs regardless: the login data is saved, the tags change and MainActivity
				// opens.
				if(AppUtils.isAllowedCode(errCode)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(errMsg);
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_iknow), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					AppUtils.logout(this.context);
				}
				// The raw data string from the response is handed to AppUtils to store; it is also
				// the first parameter of any log upload below.
				AppUtils.saveLoginData(LoginActivity.this, data);
				// Changes the device's push tag from "installed" to "registered"; each call
				// reports its result only through the log.
				addTag("registered");
				removeTag("installed");

				/**
				 * Process Logs
				 */
				new ApiErrorLogDao(LoginActivity.this);
				// A DAO is constructed with this context before each use of its static methods.
				// Stored error logs, if any, are uploaded as {login data, JSON text of all
				// entries}, and LogUploadTask clears them only when the upload reports "true".
				if(ApiErrorLogDao.count() != 0) {
					new ApiErrorLogDao(LoginActivity.this);
					String json = ApiErrorLogDao.getAll().toString();
					String[] paramsLog = {data, json};
					new LogUploadTask(LoginActivity.this).execute(paramsLog);
				}
				// Same handoff as the close button: "from" is set first, then the incoming extras
				// are merged over it.
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				intent.putExtra("from",fromSource);
				if (null != getIntent().getExtras()) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();
				MobclickAgent.onEvent(LoginActivity.this, "login_success");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("login_success" ).build());
			}
			else if("false".equals(status)) {

				// Process Logs
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// The failure is stored with a yyyy/MM/dd HH:mm:ss timestamp in the default time
				// zone, the device model and the request details ApiClient kept from its last
				// error, so a later successful login can upload it.
				String dateString = sdf.format(new Date());
				new ApiErrorLogDao(LoginActivity.this);
				ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,ApiClient.lastErrorBody,dateString);

				// An allowed err_code shows err_msg and logs out. Dismissing that dialog starts a
				// new LoginActivity and finishes this one, giving a fresh login screen.
				if(AppUtils.isAllowedCode(errCode)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(errMsg);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							Intent intent = new Intent();
							intent.setClass(LoginTask.this.context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					});
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_iknow), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					AppUtils.logout(this.context);
				}
				else {
					// Any other code just shows err_msg with an acknowledge button and leaves the
					// form as it was filled in.
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(errMsg);
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_iknow), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				MobclickAgent.onEvent(LoginActivity.this,"login_failed");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("login_failed").build());
			}
			else {
				// With no connected network the network error text is shown; otherwise a generic
				// API error appears, which has no button and can only be cancelled.
				if(!isNetworkAvailable()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.api_neterr_message));
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.api_error_message));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

		}

	}

	/**
	 * SignUp Task
	 */
	@SuppressLint("StaticFieldLeak")
	private class SignUpTask extends AsyncTask<String,Void,String> {
		private final Context context;
		String status = "";
		String errId = "";
		String errCode = "";
		String errMsg = "";
		String data = "";
		String userId, password;

		SignUpTask(Context c) {
			this.context = c;
		}
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(this.context, R.style.progressDialog);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			return parseResponse(params);
		}
		@Override
		protected void onPostExecute(String status) {
			onSignUpResult(status);
		}
		protected String parseResponse(String... params) {
			// Stored on the background thread before the request and read later by the OK handler
			// on the UI thread, after onPostExecute has run.
			userId = params[0];
			password = params[1];
			// params is {id, password, affiliate code}, and the code may be "".
			String jsonString = ApiClient.register(params);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if(!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
				if(!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
				if(!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
				if(!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
				return status;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		private boolean isNetworkAvailable() { // Avoid NullPointerException if NetworkInfo is null
			ConnectivityManager connectivityManager = (ConnectivityManager) LoginActivity.this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected();
		}
		protected void onSignUpResult(String status) {
			super.onPostExecute(status);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// No login happens until OK is pressed; if the dialog is dismissed some other way, the
			// user stays on the signup page.
			if("true".equals(status)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
				builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
				builder.setMessage(LoginActivity.this.getResources().getString(R.string.signup_message_success));
				builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK after a successful signup starts a login with the same id
						// and password plus the getRegistrationId() value.
						String[] params = {userId, password, pushAgent.getRegistrationId()};
						new LoginTask(LoginActivity.this).execute(params);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				MobclickAgent.onEvent(LoginActivity.this, "signup_success");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("signup_success").build());
			}
			else if("false".equals(status)) {

				// Process Logs
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String dateString = sdf.format(new Date());
				new ApiErrorLogDao(LoginActivity.this);
				ApiErrorLogDao.insert(Build.MODEL, ApiClient.clientOs,ApiClient.lastErrorUrl,ApiClient.lastErrorMethod,ApiClient.lastErrorHeaders,ApiClient.lastErrorBody,dateString);

				// Unlike the login flow, an allowed code here shows a fixed logout message rather
				// than err_msg, and the empty dismiss listener leaves the screen in place.
				if(AppUtils.isAllowedCode(errCode)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.api_logout_message));
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					AppUtils.logout(this.context);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(errMsg);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				MobclickAgent.onEvent(LoginActivity.this, "signup_failed");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("signup_failed").build());
			}
			else {
				// Same network-versus-server split as in LoginTask.onLoginResult.
				if(!isNetworkAvailable()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.api_neterr_message));
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.message_buttton_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.api_error_message));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

		}
	}

	/**
	 * Log Upload Task
	 */
	@SuppressLint("StaticFieldLeak")
	private class LogUploadTask extends AsyncTask<String,Void,String> {
		private final Context context;
		String status = "";
		String errId = "";
		String errCode = "";
		String errMsg = "";
		String data = "";
		LogUploadTask(Context c) {
			this.context = c;
		}
		@Override
		protected void onPreExecute(){

		}
		@Override
		protected String doInBackground(String... params) {
			return parseStatus(params);
		}
		@Override
		protected void onPostExecute(String status) {
			handleStatus(status);
		}
		protected String parseStatus(String... params) {
			// params is {login data, JSON array text}, passed unchanged to ApiClient.addWalletLog.
			String jsonString = ApiClient.addWalletLog(params);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if(!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
				if(!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
				if(!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
				if(!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
				return status;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void handleStatus(String status) {
			super.onPostExecute(status);
			if("true".equals(status)) {
				// Clearing goes through an instance method, unlike the static count, getAll and
				// insert used elsewhere.
				ApiErrorLogDao errorLog = new ApiErrorLogDao(LoginActivity.this);
				errorLog.clear();
			}
		}
	}

	/**
	 * Check App Version Task
	 */
	@SuppressLint("StaticFieldLeak")
	private class VersionCheckTask extends AsyncTask<String,Void,String> {
		private final Context context;
		VersionCheckTask(Context c) {
			this.context = c;
		}
		@Override
		protected void onPreExecute(){

		}
		@Override
		protected String doInBackground(String... params) {
			return parseVersionResponse(params);

		}
		@Override
		protected void onPostExecute(String status) {
			checkVersionUpdate(status);
		}
		protected String parseVersionResponse(String... params) {
			// The request carries the formatted installed version. The response values go into the
			// activity's fields, and "ok" means only that the JSON parsed, even if none of the
			// keys were present.
			String jsonString = ApiClient.fetchVersion(AppUtils.getFormattedVersion(this.context));
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if(!jsonObject.isNull("MaintainDesc")) {
					maintainDesc = jsonObject.getString("MaintainDesc");
				}
				if(!jsonObject.isNull("LatestVersion")) {
					latestVersion = jsonObject.getString("LatestVersion");
				}
				if(!jsonObject.isNull("LatestVersionDescript")) {
					latestVersionDesc = jsonObject.getString("LatestVersionDescript");
				}
				if(!jsonObject.isNull("DownloadURL")) {
					downloadUrl = jsonObject.getString("DownloadURL");
				}
				if(!jsonObject.isNull("DownloadPage")) {
					downloadPage = jsonObject.getString("DownloadPage");
				}
				if(!jsonObject.isNull("Upgrade")) {
					upgradeFlag = jsonObject.getString("Upgrade");
				}
				return "ok";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void checkVersionUpdate(String status) {
			super.onPostExecute(status);
			// A failed parse returns null, and then no dialog appears.
			if("ok".equals(status)) {
				boolean needUpdate = false;
				boolean forceUpdate = false;
				String currentVersion = AppUtils.getVersionName(LoginActivity.this);
				// Missing parts default to "0", so "2.1" compares as 2.1.0; a current version
				// without any "." stays 0.0.0.
				String[] versionParts = {"0", "0", "0"};
				String[] cloudVersionParts = {"0", "0", "0"};
				if(currentVersion.contains(".")) {
					int partCount = currentVersion.split("\\.").length;
					for(int i = 0; i < partCount; i++) {
						versionParts[i] = currentVersion.split("\\.")[i];
					}
				}
				if(latestVersion.contains(".")) {
					int partCount = Math.min(latestVersion.split("\\.").length, cloudVersionParts.length);
					for(int i = 0; i < partCount; i++) {
						// Parts past the third are not read. Every "v" in a part is removed, so
						// "v1.3.0" yields 1, 3 and 0. An empty LatestVersion has no "." and stays
						// 0.0.0, which never triggers an update.
						if(latestVersion.split("\\.")[i].contains("v")) {
							cloudVersionParts[i] = latestVersion.split("\\.")[i].replace("v","");
						}
						else {
							cloudVersionParts[i] = latestVersion.split("\\.")[i];
						}
					}
				}
				// Compares major, then minor, then patch as integers. Installed 1.2.9 against
				// v1.3.0: the majors are equal and 2 < 3 on minor, so an update is needed, and it
				// is forced only if Upgrade is exactly "true". Installed 1.4.0 against 1.3.9 stops
				// at minor, because 4 > 3.
				if(Integer.parseInt(versionParts[0]) < Integer.parseInt(cloudVersionParts[0])) {
					needUpdate = true;
					if("true".equals(upgradeFlag)) {
						forceUpdate = true;
					}
				}
				else if (Integer.parseInt(versionParts[0]) == Integer.parseInt(cloudVersionParts[0])) {
					if(Integer.parseInt(versionParts[1]) < Integer.parseInt(cloudVersionParts[1])) {
						needUpdate = true;
						if("true".equals(upgradeFlag)) {
							forceUpdate = true;
						}
					}
					else if (Integer.parseInt(versionParts[1]) == Integer.parseInt(cloudVersionParts[1])) {
						if(Integer.parseInt(versionParts[2]) < Integer.parseInt(cloudVersionParts[2])) {
							needUpdate = true;
							if("true".equals(upgradeFlag)) {
								forceUpdate = true;
							}
						}
					}
				}

				// The forced dialog is not cancelable and has only the update button. With a web
				// URL download page, that button opens the page and finishes; otherwise
				// WelcomeActivity opens after 2000 ms through redirectHandler.
				if (forceUpdate) {
					// this is a forced update
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this,R.style.alertDialog);
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.version_update_title).replace("{x.xx}", "{"+latestVersion+"}"));
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.version_update_button_update), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (LoginActivity.isWebUrl(downloadPage)) {
								Uri uri = Uri.parse(downloadPage);
								if(!downloadPage.startsWith("http://") && !downloadPage.startsWith("https://")) {
									uri = Uri.parse("https://"+downloadPage);
								}
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								finish();
							} else {
								redirectHandler.sendEmptyMessageDelayed(MSG_START, 2000);
							}
						}
					});
					builder.setCancelable(false);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					});
					builder.show();
				}
				else if (needUpdate) {
					// this is a non-forced update
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this,R.style.alertDialog);
					// The optional dialog offers update or cancel, and cancel only closes it,
					// leaving the login screen as it was. If the download page is not a web URL,
					// update just closes the dialog.
					builder.setTitle(LoginActivity.this.getResources().getString(R.string.message_title));
					builder.setCancelable(false);
					builder.setMessage(LoginActivity.this.getResources().getString(R.string.version_update_title).replace("{x.xx}", "{"+latestVersion+"}"));
					builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.version_update_button_update), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (LoginActivity.isWebUrl(downloadPage)) {
								Uri uri = Uri.parse(downloadPage);
								if(!downloadPage.startsWith("http://") && !downloadPage.startsWith("https://")) {
									uri = Uri.parse("https://"+downloadPage);
								}
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								finish();
							}
						}
					});
					builder.setNegativeButton(LoginActivity.this.getResources().getString(R.string.version_update_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setCancelable(false);
					builder.show();
				}

			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Tap anywhere to hide keyboard
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down that falls outside a focused EditText, the keyboard is hidden. The
		// event is consumed only when the hide call reports success; otherwise it reaches the
		// views as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			// isTouchOutside returns false when nothing has focus, so view.getWindowToken() is
			// only reached with a non-null view.
			if (isTouchOutside(view, ev)&&hideSoftInput(view.getWindowToken())) {
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isTouchOutside(View view, MotionEvent event) {
		// Only EditText focus counts; any other focused view returns false, so the touch passes
		// through untouched.
		if (view != null && (view instanceof EditText)) {
			int[] location = {0, 0};
			// Get the x, y location and store it in the location[] array
			// location[0] = x, location[1] = y.
			view.getLocationInWindow(location);

			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			// The bounds are strict, so a touch exactly on an edge counts as outside: for a field
			// at left 40 with width 200, right is 240, and x = 240 is outside.
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean hideSoftInput(IBinder token) {
		// A null token means the view has no window, so nothing is hidden and false is returned.
		if (token != null) {
			InputMethodManager manager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS hides the keyboard unless it was shown forcibly; the return value
			// tells whether anything was actually hidden.
			return manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}
}
