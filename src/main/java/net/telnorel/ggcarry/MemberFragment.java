/*
 * Shows the member account screen for the account stored in the app's cache. When the host
 * activity is created, it binds the views, then loads the profile in the background. If the server
 * confirms the profile, it fills in the account name and avatar, starts the balance and count
 * loaders, and schedules a balance refresh every three minutes. Each navigation tap first checks
 * that the cached account string is non-empty; if it is empty, it opens LoginActivity and finishes
 * the host. Results from the profile, task and message screens return through onActivityResult()
 * and trigger selective refreshes. The inner AsyncTask classes parse a JSON reply with status and
 * error fields off the main thread, then update views in onPostExecute.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must implement OnFragmentInteractionListener, or onAttach() throws before any view is
 * built.
 */
public class MemberFragment extends android.support.v4.app.Fragment {

	/**
	 * Assigned in onActivityCreated(). Every click listener and inner task reads the host through
	 * this field rather than calling getActivity() again.
	 */
	private Activity activity;
	
	/**
	 * Static, so every instance shares the one tracker assigned in onActivityCreated() from the application.
	 */
	private static com.google.android.gms.analytics.Tracker tracker;
	
	/**
	 * All these widgets are found through activity.findViewById() in onActivityCreated(), so they
	 * are looked up in the host's whole view tree, not just this fragment's inflated layout.
	 */
	TextView versionText, userIdText, goldCountText, bonusCountText, silverCountText, loginText;
	Button depositButton, withdrawalButton, messageCountButton, taskCountButton, logoutButton;
	LinearLayout goBetRecordLayout, goHistoryLayout, goMessageLayout, goTaskLayout, goProfileLayout, 
				 goTutorialLayout, goLogoutLayout;
	
	private CircleImageView profileImage;
	private ImageView profileBackground;
	
	private View goMessageView, goTaskView, goProfileView;
	
	
	/**
	 * These codes are matched in onActivityResult(int, int, Intent). Bet record and history share 3000, and that
	 * method has no branch for 3000.
	 */
	int betRecordRequestCode = 3000, profileRequestCode = 5000, taskRequestCode = 7000, messageRequestCode = 8000;
	/**
	 * Filled from the "push_identifier" argument. The empty default matches no case in the switch,
	 * so no screen opens automatically.
	 */
	String pushIdentifier = "";
	
	private OnFragmentInteractionListener listener;
	
	/**
	 * Runs refreshTask on the thread that constructed the fragment, which is the thread that then
	 * updates the balance views.
	 */
	private Handler handler = new Handler();
    /**
     * After each run it posts itself again with a delay of 1000 * 60 * 3 = 180000 ms, so once
     * showProfile() starts it, it repeats until onDestroy() removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000 * 60 * 3);
        }

        // Reloads only the three balances; the message and task badges are refreshed only through
        // refreshCounts().
        void refresh() {
        	refreshBalances();
        }
    };
	
	/**
	 * Created by ProfileLoader.onPreExecute() and dismissed by ProfileLoader.showProfile(), so
	 * these two calls bracket a single profile request.
	 */
	private ProgressDialog progressDialog;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    /**
     * Only inflates the layout. Views are looked up later, in onActivityCreated(), once the host's
     * view tree holds this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_member, container, false);
    }

    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException naming the host, since the cast on the next line
        // would otherwise be unchecked.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Restores the top bar that onActivityCreated() hid.
        activity.findViewById(R.id.main_RLayout_topBar).setVisibility(View.VISIBLE);
    }

    
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// The cast requires the application object to be a UmengApplication; any other application
		// class throws ClassCastException here.
		UmengApplication application = (UmengApplication) activity.getApplication();
		tracker = application.getTracker();
		
		// Hidden while this screen is set up. onDetach() makes it visible again.
		activity.findViewById(R.id.main_RLayout_topBar).setVisibility(View.GONE);
		
		versionText = (TextView) activity.findViewById(R.id.member_textView_versionNumber);
		
		profileImage = (CircleImageView) activity.findViewById(R.id.member_circleImage_profile);
		profileBackground = (ImageView) activity.findViewById(R.id.member_imageView_profileBackground);
		
		depositButton = (Button) activity.findViewById(R.id.member_button_deposit);
		withdrawalButton = (Button) activity.findViewById(R.id.member_button_withdrawal);
		userIdText = (TextView) activity.findViewById(R.id.member_textView_userId);
		loginText = (TextView) activity.findViewById(R.id.member_textView_showlogin);
		messageCountButton = (Button) activity.findViewById(R.id.member_button_messageCount);
		taskCountButton = (Button) activity.findViewById(R.id.member_button_taskCount);
		
		goBetRecordLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goBetRecord);
		goHistoryLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goHistory);
		goMessageLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goMessage);
		goTaskLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goTask);
		goProfileLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goProfile);
		goTutorialLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goToturial);
		
		logoutButton = (Button) activity.findViewById(R.id.member_button_logout);
		
		goLogoutLayout = (LinearLayout) activity.findViewById(R.id.member_LLayout_goLogout);
		
		goMessageView = activity.findViewById(R.id.view_goMessage);
		goTaskView = activity.findViewById(R.id.view_goTask);
		goProfileView = activity.findViewById(R.id.view_goProfile);
		
		goldCountText = (TextView) activity.findViewById(R.id.member_textView_goldCount);
		silverCountText = (TextView) activity.findViewById(R.id.member_textView_silverCount);
		bonusCountText = (TextView) activity.findViewById(R.id.member_textView_bonusCount);
		
		// Shows the version string that AppUtils.getVersionDisplay() builds for this host.
		versionText.setText(AppUtils.getVersionDisplay(activity));
		
		// Must run after the deposit, withdrawal and three balance views are bound above, because
		// it sets typefaces on them directly.
		applyFonts();
		
		// The cached account is passed even when it is empty. In that case showProfile() gets a
		// status other than "true" and shows the login link.
		new ProfileLoader(activity).execute(AppUtils.readCache(activity));
		
		// Opens the login screen tagged with "from" = "member" and finishes the host. finish()
		// only schedules teardown, so the analytics calls after it still run.
		loginText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("from", "member");
				intent.setClass(activity, LoginActivity.class);
				activity.startActivity(intent);
				activity.finish();
				
				com.umeng.analytics.MobclickAgent.onEvent(activity, "login_from_profile");
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("login_from_profile").build());
			}
		});
		
		// A non-empty cache counts as logged in. PaymentActivity receives "from" = "deposit" here
		// and "withdrawal" in the next listener. The analytics event is sent on both branches.
		depositButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.putExtra("from", "deposit");
					intent.setClass(activity, PaymentActivity.class);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
				
				com.umeng.analytics.MobclickAgent.onEvent(activity, "deposit_from_profile");
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("deposit_from_profile").build());
			}
		});
		
		withdrawalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.putExtra("from", "withdrawal");
					intent.setClass(activity, PaymentActivity.class);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
				
				com.umeng.analytics.MobclickAgent.onEvent(activity, "withdraw_from_profile");
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("withdraw_from_profile").build());
			}
		});
		
		// Opens the bet record with a slide-in transition. If no account is cached, it goes to the
		// login screen instead.
		goBetRecordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.setClass(activity, BetRecordActivity.class);
					activity.startActivityForResult(intent, betRecordRequestCode);
					activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		goHistoryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.setClass(activity, BetRecordHistoryActivity.class);
					activity.startActivityForResult(intent, betRecordRequestCode);
					activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		
		// Started for result so that a returned GET_MESSAGE flag can refresh the badges in
		// onActivityResult().
		goMessageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.setClass(activity, MessageActivity.class);
					activity.startActivityForResult(intent, messageRequestCode);
					activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		// Started for result so that a returned GET_TASK flag can refresh balances and counts in
		// onActivityResult().
		goTaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.setClass(activity, TaskActivity.class);
					activity.startActivityForResult(intent, taskRequestCode);
					activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		// Started for result so that a returned "return_pic" image can replace the avatar and
		// blurred background in onActivityResult().
		goProfileLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(AppUtils.readCache(activity))) {
					Intent intent = new Intent();
					intent.setClass(activity, ProfileActivity.class);
					activity.startActivityForResult(intent, profileRequestCode);
					activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent();
					intent.putExtra("from", "member");
					intent.setClass(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
		});
		
		// The tutorial needs no login, so there is no cache check and the host is not finished.
		goTutorialLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, TutorialActivity.class);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		// Asks for confirmation first. The analytics event is sent right after the dialog is
		// shown, whichever button the user later chooses.
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alertDialog);
		        builder.setTitle(getResources().getString(R.string.logout_message_title));
		        builder.setMessage(getResources().getString(R.string.logout_message_message));
		        builder.setPositiveButton(getResources().getString(R.string.logout_message_button_yes), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// The account string is read and handed to LogoutTask before deleteCache()
		            	// runs, so the request still carries the account even though the cache is
		            	// cleared right after.
		            	if (!"".equals(AppUtils.readCache(activity))) {
		            		new LogoutTask(activity).execute(AppUtils.readCache(activity));
		            		AppUtils.deleteCache(activity);
		            	}
		            	// Login is opened and the host finished whether or not an account was
		            	// cached. Unlike the other redirects, this one sets no "from" extra.
		            	Intent intent = new Intent();
		            	intent.setClass(activity, LoginActivity.class);
		            	activity.startActivity(intent);
		            	activity.finish();
		            }
		        });
		        builder.setNegativeButton(getResources().getString(R.string.logout_message_button_no), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	// CANCEL
		            }
		        });
		        builder.show();
		        
		        com.umeng.analytics.MobclickAgent.onEvent(activity, "logout");
				tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("logout").build());
			}
		});
		
		
		// Opens a screen named by a push notification: "BetGameResult" opens the bet history and
		// "Payout" opens messages. Each opens only when an account is cached, with no login
		// redirect otherwise.
		if (getArguments() != null) {
			pushIdentifier = getArguments().getString("push_identifier", "");
			switch (pushIdentifier) {
				case "BetGameResult":
					if (!"".equals(AppUtils.readCache(activity))) {
						Intent intent = new Intent();
						intent.setClass(activity, BetRecordHistoryActivity.class);
						activity.startActivityForResult(intent, betRecordRequestCode);
					}
					break;
				case "Payout":
					if (!"".equals(AppUtils.readCache(activity))) {
						Intent intent = new Intent();
						intent.setClass(activity, MessageActivity.class);
						// Started without a request code, so returning from here does not reach
						// the messageRequestCode branch in onActivityResult(int, int, Intent).
						activity.startActivity(intent);
					}
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Uses one asset font for the two payment buttons and another for the three balance figures.
	 * The views must already be bound.
	 */
	private void applyFonts() {
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/hyzhuzichaorantiw.ttf");
		depositButton.setTypeface(typeface);
		withdrawalButton.setTypeface(typeface);
		
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/impact.ttf");
		goldCountText.setTypeface(typeface);
		silverCountText.setTypeface(typeface);
		bonusCountText.setTypeface(typeface);
	}
	
	
	/**
	 * The three checks are independent ifs, but the request codes differ, so at most one branch
	 * runs for any result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == profileRequestCode) {
			if (resultCode == ProfileActivity.RESULT_OK) {
				// A missing "return_pic" extra becomes "" and leaves both images unchanged. The
				// string is decoded twice, once for the avatar and once as the source for the
				// blurred background.
				String imageString = (data.getStringExtra("return_pic") == null) ? "" : data.getStringExtra("return_pic");
				if (!"".equals(imageString)) {
					profileImage.setImageBitmap(AppUtils.decodeBase64Image(imageString));
					profileBackground.setImageBitmap(new AppUtils.BlurTransformation(activity).renderScript(AppUtils.decodeBase64Image(imageString)));
				}
			}
		}
		
		if (requestCode == taskRequestCode) {
			if (resultCode == TaskActivity.RESULT_OK) {
				// Stays "" unless an extras bundle exists. A missing GET_TASK key gives null,
				// which also fails the "true" comparison below.
				String getTask = "";
				if (data != null) {
					if (data.getExtras() != null) {
						getTask = data.getExtras().getString("GET_TASK");
					}
				}
				if ("true".equals(getTask)) {
					// Finishing a task refreshes both balances and badge counts, whereas a
					// returned message refreshes only the counts.
					refreshBalances();
					refreshCounts();
				}
			}
		}
		
		if (requestCode == messageRequestCode) {
			if (resultCode == MessageActivity.RESULT_OK) {
				String getMessage = "";
				if (data != null) {
					if (data.getExtras() != null) {
						getMessage = data.getExtras().getString("GET_MESSAGE");
					}
				}
				if ("true".equals(getMessage)) {
					refreshCounts();
				}
			}
		}
	}
	
	
	/**
	 * Starts three independent loaders, one per balance type. Each writes only its own text view,
	 * so they may finish in any order.
	 */
	void refreshBalances() {
		new BalanceLoader(activity).execute(AppUtils.readCache(activity), "gold");
		new BalanceLoader(activity).execute(AppUtils.readCache(activity), "silver");
		new BalanceLoader(activity).execute(AppUtils.readCache(activity), "bonus");
	}
	
	/**
	 * Updates the message badge and the task badge from two separate requests on the cached
	 * account.
	 */
	void refreshCounts() {
		new NewsCountLoader(activity).execute(AppUtils.readCache(activity));
    	new TaskCountLoader(activity).execute(AppUtils.readCache(activity));
	}
	
	
	/**
	 * Each field defaults to "", so a key missing from the reply leaves it empty. showProfile()
	 * reads only status, account and avatarBase64.
	 */
	@SuppressLint("StaticFieldLeak")
    private class ProfileLoader extends AsyncTask<String, String, String> {
		
		String status = "", errId = "", errCode = "", errMsg = "", uid = "", account = "", userName = "", sex = "", 
			   address = "", birthday = "", tel = "", email = "", avatar = "", 
		       avatarBase64 = "", inviteCode = "", step = "", userIp = "", createTime = "", isVerifyMobile = "",
		       isVerifyEmail = "", isVerifyRealName = "";
		
		JSONObject profile = null;
		
		
		private final Context context;
		
		
        ProfileLoader(Context context) {
            this.context = context;
        }

        /**
         * Runs on the main thread before the request, so the dialog is visible while
         * doInBackground() waits on the network.
         */
        protected void onPreExecute() {
			progressDialog = new ProgressDialog(context, R.style.progressDialog);
        	progressDialog.show();
        }

        @Override
        protected String doInBackground(String... accounts) {
            return requestProfile(accounts);
        }

        protected void onPostExecute(String result) {
        	showProfile(result);
        }

        /**
         * Runs on the background thread and fills the fields that showProfile() later reads. Any
         * exception, such as a non-JSON reply, returns null and keeps whatever fields were set
         * before it.
         */
        protected String requestProfile(String... accounts) {
            String responseString = ApiClient.fetchAccountInfo(accounts);
        	
        	try {
        		JSONObject jsonObject = new JSONObject(responseString);
        		
        		if (!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
        		
        		if (!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
        		
        		if (!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
        		
        		if (!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
        		
        		if (!jsonObject.isNull("data")) {
        			// "data" is read as a string and parsed again. getString() returns an object
        			// value's JSON text, so a nested object or a JSON-encoded string both parse
        			// here.
        			profile = new JSONObject(jsonObject.getString("data"));
        			
        			if (!profile.isNull("uid")) {
						uid = profile.getString("uid");
					}
        			
        			if (!profile.isNull("account")) {
						account = profile.getString("account");
					}
        			
        			if (!profile.isNull("user_name")) {
						userName = profile.getString("user_name");
					}
        			
        			if (!profile.isNull("sex")) {
						sex = profile.getString("sex");
					}
        			
        			if (!profile.isNull("address")) {
						address = profile.getString("address");
					}
        			
        			if (!profile.isNull("birthday")) {
						birthday = profile.getString("birthday");
					}
        			
        			if (!profile.isNull("tel")) {
						tel = profile.getString("tel");
					}
        			
        			if (!profile.isNull("email")) {
						email = profile.getString("email");
					}
        			
        			if (!profile.isNull("avatar")) {
						avatar = profile.getString("avatar");
					}
        			
        			if (!profile.isNull("invite_code")) {
						inviteCode = profile.getString("invite_code");
					}
        			
        			if (!profile.isNull("step")) {
						step = profile.getString("step");
					}
        			
        			if (!profile.isNull("user_ip")) {
						userIp = profile.getString("user_ip");
					}
        			
        			if (!profile.isNull("create_time")) {
						createTime = profile.getString("create_time");
					}
        			
        			if (!profile.isNull("IsVerifyMobile")) {
						isVerifyMobile = profile.getString("IsVerifyMobile");
					}
        			
        			if (!profile.isNull("IsVerifyEmail")) {
						isVerifyEmail = profile.getString("IsVerifyEmail");
					}
        			
        			if (!profile.isNull("IsVerifyRealName")) {
						isVerifyRealName = profile.getString("IsVerifyRealName");
					}
        			
        			if (!profile.isNull("avatar_base64")) {
						avatarBase64 = profile.getString("avatar_base64");
					}
        		}
        		
        		return "ok";
        		
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }
	    
	    /**
	     * Ignores its argument and goes by status alone. For example, a reply with status "true"
	     * whose "data" fails to parse still counts as a success with empty profile fields.
	     */
	    protected void showProfile(String result) {
            super.onPostExecute(result);
            
            // Returns before touching the dialog or any view when getActivity() yields null.
            if (getActivity() == null) {
            	return;
            }
            
            // Dismissed before the outcome is checked, so the dialog closes on both the success
            // and the logged-out path.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // On success, the account is shown, the login link hidden, the avatar set if present,
            // and the first balance and count loads started at once.
            if ("true".equals(status)) {
            	userIdText.setText(account);
            	loginText.setVisibility(View.GONE);
            	
            	if (!"".equals(avatarBase64)) {
            		profileImage.setImageBitmap(AppUtils.decodeBase64Image(avatarBase64));
            		profileBackground.setImageBitmap(new AppUtils.BlurTransformation(activity).renderScript(AppUtils.decodeBase64Image(avatarBase64)));
            	}
            	
            	refreshBalances();
            	refreshCounts();
            	
            	// set repeating task to refresh the balances
		        handler.postDelayed(refreshTask, 1000 * 60 * 3);
            	
            } else {
            	// Any status other than "true" shows the logged-out state. The cached account is
            	// cleared only when the server answered "false"; an unparseable or failed response,
            	// where status keeps its empty default, keeps the session.
            	if ("false".equals(status)) {
            		AppUtils.deleteCache(activity);
            	}
            	
            	loginText.setVisibility(View.VISIBLE);
            	// Also hides the logout row, so a logged-out view offers only the login link.
            	goLogoutLayout.setVisibility(View.GONE);
            }
        }
        
	}
	
	
	/**
	 * Expects params[0] to be the account and params[1] one of "gold", "silver" or "bonus".
	 * refreshBalances() always passes both.
	 */
	@SuppressLint("StaticFieldLeak")
	private class BalanceLoader extends AsyncTask<String, String, String> {
		
		String status = "", errId = "", errCode = "", errMsg = "", data = "", balanceType = "";
		
		
		private final Context context;
		
		
        BalanceLoader(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return requestBalance(params);
        }

        protected void onPostExecute(String result) {
        	updateBalance(result);
        }

        protected String requestBalance(String... params) {
            // The whole params array goes to ApiClient.fetchBalance(), so the balance type reaches
            // the request as well as being stored below.
            String responseString = ApiClient.fetchBalance(params);
            
            // Stored before parsing, so the type is known even when the reply fails to parse.
            balanceType = params[1];
        	
        	try {
        		JSONObject jsonObject = new JSONObject(responseString);
        		
        		if (!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
        		
        		if (!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
        		
        		if (!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
        		
        		if (!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
        		
        		if (!jsonObject.isNull("data")) {
        			// Kept as a raw string; updateBalance() formats it to one decimal place.
        			data = jsonObject.getString("data");
        		}
        		
        		return "ok";
        		
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }
	    
	    /**
	     * Changes nothing unless status is "true". A type other than the three known ones updates
	     * no view.
	     */
	    protected void updateBalance(String result) {
            super.onPostExecute(result);
            if ("true".equals(status)) {
            	String balanceString = AppUtils.formatWithOneDecimal(data);
            	
            	if ("gold".equals(balanceType)) {
            		goldCountText.setText(balanceString);
            	}
            	if ("silver".equals(balanceType)) {
            		silverCountText.setText(balanceString);
            	}
            	if ("bonus".equals(balanceType)) {
            		bonusCountText.setText(balanceString);
            	}
            }
        }
        
	}
	
	
	/**
	 * Reads "news_count" from the nested "data" object and shows it on the message badge.
	 */
	@SuppressLint("StaticFieldLeak")
	private class NewsCountLoader extends AsyncTask<String, String, String> {
		
		String status = "", errId = "", errCode = "", errMsg = "", newsCount = "";
		
		JSONObject data = null;
		
		
		private final Context context;
		
		
        NewsCountLoader(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... account) {
            return requestNewsCount(account);
        }

        protected void onPostExecute(String result) {
        	updateNewsCount(result);
        }

        protected String requestNewsCount(String... accounts) {
            String responseString = ApiClient.fetchNewsCount(accounts);
        	
        	try {
        		JSONObject jsonObject = new JSONObject(responseString);
        		
        		if (!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
        		
        		if (!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
        		
        		if (!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
        		
        		if (!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
        		
        		if (!jsonObject.isNull("data")) {
        			// As in ProfileLoader, "data" is re-parsed from its string form.
        			data = new JSONObject(jsonObject.getString("data"));
        			
        			if (!data.isNull("news_count")) {
						newsCount = data.getString("news_count");
					}
        		}
        		
        		return "ok";
        		
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }
	    
	    protected void updateNewsCount(String result) {
            super.onPostExecute(result);
            
            if ("true".equals(status)) {
            	// Only the exact string "0" hides the badge. Any other value, including "" when
            	// news_count is missing, is shown as is; for example, "3" shows "3".
            	if (!"0".equals(newsCount)) {
                	messageCountButton.setText(newsCount);
                	messageCountButton.setVisibility(View.VISIBLE);
            	} else {
            		messageCountButton.setVisibility(View.GONE);
            	}
            }
        }
        
	}
	
	
	/**
	 * Counts tasks whose status is "1" and shows that count on the task badge.
	 */
	@SuppressLint("StaticFieldLeak")
	private class TaskCountLoader extends AsyncTask<String, String, String> {
		
		String status = "", errId = "", errCode = "", errMsg = "";
		
		JSONArray tasks = null;
		
		int unreadCount = 0;
		
		
		private final Context context;
		
		
        TaskCountLoader(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... account) {
            return requestTaskCount(account);
        }

        protected void onPostExecute(String result) {
        	updateTaskCount(result);
        }

        protected String requestTaskCount(String... accounts) {
            // The reply's "data" is expected to be an array of task objects, each with an optional
            // "status".
            String responseString = ApiClient.fetchTasks(accounts);
        	
        	try {
        		JSONObject jsonObject = new JSONObject(responseString);
        		
        		if (!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
        		
        		if (!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
        		
        		if (!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
        		
        		if (!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
        		
        		if (!jsonObject.isNull("data")) {
        			tasks = new JSONArray(jsonObject.getString("data"));
        			
        			int taskCount = tasks.length();
        			
        			for (int i = 0; i < taskCount; i++) {
        				// A missing or null status counts as "". getString() turns a numeric 1
        				// into "1", so numeric and string forms both count. For example, statuses
        				// "1", "2", "1" and null give unreadCount = 2.
        				String taskStatus = tasks.getJSONObject(i).isNull("status") ? "" : tasks.getJSONObject(i).getString("status");
        				if ("1".equals(taskStatus)) {
        					unreadCount += 1;
        				}
        			}
        		}
        		
        		return "ok";
        		
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }
	    
	    protected void updateTaskCount(String result) {
            super.onPostExecute(result);
            
            if ("true".equals(status)) {
            	// A count of 0 hides the badge; any positive count is shown as its decimal text.
            	if (unreadCount != 0) {
            		taskCountButton.setText(String.valueOf(unreadCount));
            		taskCountButton.setVisibility(View.VISIBLE);
            		
            	} else {
            		taskCountButton.setVisibility(View.GONE);
            	}
            }
        }
        
	}
	
	
	/**
	 * Sends the logout request for the account captured before the cache was cleared, and clears
	 * cookies only if the server confirms.
	 */
	@SuppressLint("StaticFieldLeak")
    private class LogoutTask extends AsyncTask<String, String, String> {
		
		String status = "", errId = "", errCode = "", errMsg = "";
		
				
		private final Context context;
		
		
        LogoutTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... accounts) {
            return requestLogout(accounts);
        }

        protected void onPostExecute(String s) {
            finishLogout(s);
        }

        /**
         * Reads only the status and error fields. The reply carries no data that this task uses.
         */
        protected String requestLogout(String... accounts) {
            String responseString = ApiClient.logout(accounts);
        	
        	try {
        		JSONObject jsonObject = new JSONObject(responseString);
        		
        		if (!jsonObject.isNull("status")) {
					status = jsonObject.getString("status");
				}
        		
        		if (!jsonObject.isNull("err_id")) {
					errId = jsonObject.getString("err_id");
				}
        		
        		if (!jsonObject.isNull("err_code")) {
					errCode = jsonObject.getString("err_code");
				}
        		
        		if (!jsonObject.isNull("err_msg")) {
					errMsg = jsonObject.getString("err_msg");
				}
        		
        		return "ok";
        		
            } catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
        }
	    
	    /**
	     * With any status other than "true", including a failed parse, the cookies are left in
	     * place.
	     */
	    protected void finishLogout(String s) {
            super.onPostExecute(s);
            
            if ("true".equals(status)) {
            	// clear the cookies
            	AppUtils.clearCookies(activity);
            }
        }
        
	}
	
	
	/**
	 * Removing the callback stops the three-minute loop. Without it, refreshTask would keep
	 * reposting itself through the handler.
	 */
	@Override
    public void onDestroy() {
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }
    
    
    /**
     * Has no methods. The host only has to implement it for onAttach(Context) to succeed.
     */
    public interface OnFragmentInteractionListener {}
	
}
