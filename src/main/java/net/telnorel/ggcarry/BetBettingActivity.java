/*
 * Lets the user build a stake from fixed chip buttons and submit it as a bet for one room, then
 * reports the outcome. onCreate reads the room's details from the Intent extras into string
 * fields, shows them, themes the screen by point type and game option, and wires the chip, clear
 * and back buttons. The stake lives only in voteAmountText: each chip click parses it, checks the
 * sum against maxBottomLine and writes the sum back. Submitting copies that text into voteAmount
 * and runs BetSubmitTask, which calls ApiClient.placeBet off the main thread, stores the response
 * fields, and then shows a success, login, deposit or error dialog on the main thread.
 */
package net.telnorel.ggcarry;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BetBettingActivity extends AppCompatActivity
{
	int betLimit = 9000;
	/**
	 * Every field starts as an empty string so the screen can be built without extras; voteAmount
	 * starts at "0" because it is the first text of the stake display. totalVotedPoint grows after
	 * each successful bet, so a second bet on the same screen adds to the first.
	 */
	private String roomId = "", pointType = "", contest = "", result = "",totalCount = "", contestTime = "", startTime = "", option = "", bottomLine = "", maxBottomLine = "", totalVotedPoint = "", voteAmount = "0";
	ImageView roomBackgroundView,  betTypeIcon, betTypeIcon2;
	TextView resultText, totalAmountText, contestDateText, resultStartDateText, tipMinText, tipMaxText, tipMinAmountText, tipMaxAmountText, voteAmountText;
	ImageView backButton, clearAmountButton, bet20Button, bet50Button, bet100Button, bet200Button, bet500Button;
	Button submitButton;
	/**
	 * Held by the activity rather than the task so that onDestroy can reach the dialog the task
	 * opened.
	 */
	ProgressDialog progressDialog;
	/**
	 * Taken from the application in onCreate; every analytics send in this class goes through it
	 * alongside the MobclickAgent event of the same name.
	 */
	private static com.google.android.gms.analytics.Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bet_betting);

		tracker = ((UmengApplication) getApplication()).getTracker();

		// Each missing extra becomes an empty string, so later calls such as option.toUpperCase()
		// and the equals checks never see null.
		if (null != getIntent() && null != getIntent().getExtras())
		{
			roomId = (null == getIntent().getExtras().getString("RoomID")) ? "" : getIntent().getExtras().getString("RoomID");
			pointType = (null == getIntent().getExtras().getString("PointType")) ? "" : getIntent().getExtras().getString("PointType");
			contest = (null == getIntent().getExtras().getString("Contest")) ? "" : getIntent().getExtras().getString("Contest");
			result = (null == getIntent().getExtras().getString("Result")) ? "" : getIntent().getExtras().getString("Result");
			totalCount = (null == getIntent().getExtras().getString("TotalCount")) ? "" : getIntent().getExtras().getString("TotalCount");
			contestTime = (null == getIntent().getExtras().getString("contest_time")) ? "" : getIntent().getExtras().getString("contest_time");
			startTime = (null == getIntent().getExtras().getString("start_time")) ? "" : getIntent().getExtras().getString("start_time");
			option = (null == getIntent().getExtras().getString("option")) ? "" : getIntent().getExtras().getString("option");
			bottomLine = (null == getIntent().getExtras().getString("bottom_line")) ? "" : getIntent().getExtras().getString("bottom_line");
			maxBottomLine = (null == getIntent().getExtras().getString("max_bottom_line")) ? "" : getIntent().getExtras().getString("max_bottom_line");
			totalVotedPoint = (null == getIntent().getExtras().getString("total_voted_point")) ? "" : getIntent().getExtras().getString("total_voted_point");
		}
		resultText = (TextView) findViewById(R.id.betting_textView_result);
		resultText.setText(result);
		totalAmountText = (TextView) findViewById(R.id.betting_textView_totalAmount);
		totalAmountText.setText(totalCount);
		contestDateText = (TextView) findViewById(R.id.betting_textView_betContestDate);
		contestDateText.setText(contestTime);
		resultStartDateText = (TextView) findViewById(R.id.betting_textView_resultStartDate);
		resultStartDateText.setText(startTime);
		roomBackgroundView = (ImageView) findViewById(R.id.betting_imageView_roomBackground);
		betTypeIcon = (ImageView) findViewById(R.id.betting_imageView_betType);
		betTypeIcon2 = (ImageView) findViewById(R.id.betting_imageView_betType2);

		tipMinText = (TextView) findViewById(R.id.betBetting_textView_tipMin);
		tipMaxText = (TextView) findViewById(R.id.betBetting_textView_tipMax);
		tipMinAmountText = (TextView) findViewById(R.id.betBetting_textView_tipMinAmount);
		tipMaxAmountText = (TextView) findViewById(R.id.betBetting_textView_tipMaxAmount);
		// Both limits are shown as given; only maxBottomLine is used again, as the cap in
		// isWithinLimit.
		tipMinAmountText.setText(bottomLine);
		tipMaxAmountText.setText(maxBottomLine);

		backButton = (ImageView) findViewById(R.id.betting_imageView_back);
		clearAmountButton = (ImageView) findViewById(R.id.betting_imageView_clearAmount);
		bet20Button = (ImageView) findViewById(R.id.betting_imageView_bet20);
		bet50Button  = (ImageView) findViewById(R.id.betting_imageView_bet50);
		bet100Button = (ImageView) findViewById(R.id.betting_imageView_bet100);
		bet200Button  = (ImageView) findViewById(R.id.betting_imageView_bet200);
		bet500Button = (ImageView) findViewById(R.id.betting_imageView_bet500);
		voteAmountText = (TextView) findViewById(R.id.betting_textView_voteAmount);
		voteAmountText.setText(voteAmount);
		submitButton = (Button) findViewById(R.id.betting_button_submit);

		// The three setup calls run after every findViewById above, because each one writes to or
		// listens on those views.
		setupBetTypeViews();
		setupClickListeners();
		applyFont();

		submitButton.setOnClickListener(new AppUtils.ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				// The amount is read from the display at click time, so whatever the chip buttons
				// left there is what gets sent and what showResult later adds to the totals.
				voteAmount = voteAmountText.getText().toString();
				// The array order is the order placeBet receives its arguments: the cached value
				// from AppUtils.readCache, point type, result, room, stake, contest.
				new BetSubmitTask(BetBettingActivity.this).execute(new String[] {AppUtils.readCache(BetBettingActivity.this), pointType, result, roomId, voteAmount, contest});
				MobclickAgent.onEvent(BetBettingActivity.this, "fpk_detail_confirm_deposit");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_detail_confirm_deposit").build());
			}
		});
	}

	/**
	 * Chooses gold or silver art for the coin icons, chip buttons and tip labels, then picks the
	 * room background from option.
	 */
	private void setupBetTypeViews()
	{
		// Only the exact string "1" gives the gold theme; any other value, including an empty one,
		// gives silver.
		if (("1").equals(pointType))
		{
			betTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
			betTypeIcon2.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_gold));
			bet20Button.setBackground(getResources().getDrawable(R.drawable.imageview_goldbet20));
			bet50Button.setBackground(getResources().getDrawable(R.drawable.imageview_goldbet50));
			bet100Button.setBackground(getResources().getDrawable(R.drawable.imageview_goldbet100));
			bet200Button.setBackground(getResources().getDrawable(R.drawable.imageview_goldbet200));
			bet500Button.setBackground(getResources().getDrawable(R.drawable.imageview_goldbet500));
			tipMinText.setText(getResources().getString(R.string.betBetting_label_tipGoldMin));
			tipMaxText.setText(getResources().getString(R.string.betBetting_label_tipGoldMax));
		}
		else
		{
			betTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
			betTypeIcon2.setImageDrawable(getResources().getDrawable(R.drawable.item_icon_coin_silver));
			bet20Button.setBackground(getResources().getDrawable(R.drawable.imageview_silverbet20));
			bet50Button.setBackground(getResources().getDrawable(R.drawable.imageview_silverbet50));
			bet100Button.setBackground(getResources().getDrawable(R.drawable.imageview_silverbet100));
			bet200Button.setBackground(getResources().getDrawable(R.drawable.imageview_silverbet200));
			bet500Button.setBackground(getResources().getDrawable(R.drawable.imageview_silverbet500));
			tipMinText.setText(getResources().getString(R.string.betBetting_label_tipSilverMin));
			tipMaxText.setText(getResources().getString(R.string.betBetting_label_tipSilverMax));
		}
		// Upper-casing lets "lol" or "Lol" match the LOL case; an empty or unknown option falls to
		// the default, which uses the LOL background.
		switch (option.toUpperCase())
		{
			case "LOL":
				roomBackgroundView.setBackground(getResources().getDrawable(R.drawable.room_bet_roomlol));
				break;
			case "CS":
				roomBackgroundView.setBackground(getResources().getDrawable(R.drawable.room_bet_roomcs));
				break;
			case "DOTA":
				roomBackgroundView.setBackground(getResources().getDrawable(R.drawable.room_bet_roomdota));
				break;
			case "KING":
				roomBackgroundView.setBackground(getResources().getDrawable(R.drawable.room_bet_roomking));
				break;
			default:
				roomBackgroundView.setBackground(getResources().getDrawable(R.drawable.room_bet_roomlol));
				break;
		}
	}

	/**
	 * All five chip buttons follow the same steps and differ only in the amount added and the
	 * event name sent.
	 */
	private void setupClickListeners()
	{
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		bet20Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int voteAmountBefore;

				MobclickAgent.onEvent(BetBettingActivity.this, "bet_20");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("bet_20").build());

				// An empty display is reset to "0" first, so the parse below always gets digits
				// rather than an empty string.
				if (("").equals(voteAmountText.getText().toString()))
				{
					voteAmountText.setText("0");
				}
				voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString());
				// Example with a cap of 500: a display of 480 plus 20 gives 500, which is allowed;
				// 480 plus 50 gives 530, so the display stays at 480 and the error toast is shown.
				if (isWithinLimit(voteAmountBefore, 20))
				{
					// The display is parsed a second time here; it still holds the value checked
					// above, so the result is that value plus 20.
					voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString()) + 20;
					voteAmountText.setText(String.valueOf(voteAmountBefore));
				}
				else
				{
					Toast.makeText(BetBettingActivity.this, getResources().getString(R.string.betBetting_toast_errorAmount), Toast.LENGTH_SHORT).show();
				}
			}
		});

		bet50Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int voteAmountBefore;

				MobclickAgent.onEvent(BetBettingActivity.this, "bet_50");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("bet_50").build());

				if (("").equals(voteAmountText.getText().toString()))
				{
					voteAmountText.setText("0");
				}
				voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString());
				if (isWithinLimit(voteAmountBefore, 50))
				{
					voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString()) + 50;
					voteAmountText.setText(String.valueOf(voteAmountBefore));
				}
				else
				{
					Toast.makeText(BetBettingActivity.this, getResources().getString(R.string.betBetting_toast_errorAmount), Toast.LENGTH_SHORT).show();
				}
			}
		});

		bet100Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int voteAmountBefore;

				MobclickAgent.onEvent(BetBettingActivity.this, "bet_100");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("bet_100").build());

				if (("").equals(voteAmountText.getText().toString()))
				{
					voteAmountText.setText("0");
				}
				voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString());
				if (isWithinLimit(voteAmountBefore, 100))
				{
					voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString()) + 100;
					voteAmountText.setText(String.valueOf(voteAmountBefore));
				}
				else
				{
					Toast.makeText(BetBettingActivity.this, getResources().getString(R.string.betBetting_toast_errorAmount), Toast.LENGTH_SHORT).show();
				}
			}
		});

		bet200Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int voteAmountBefore;

				MobclickAgent.onEvent(BetBettingActivity.this, "bet_200");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("bet_200").build());

				if (("").equals(voteAmountText.getText().toString()))
				{
					voteAmountText.setText("0");
				}
				voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString());
				if (isWithinLimit(voteAmountBefore, 200))
				{
					voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString()) + 200;
					voteAmountText.setText(String.valueOf(voteAmountBefore));
				}
				else
				{
					Toast.makeText(BetBettingActivity.this, getResources().getString(R.string.betBetting_toast_errorAmount), Toast.LENGTH_SHORT).show();
				}
			}
		});

		bet500Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int voteAmountBefore;

				MobclickAgent.onEvent(BetBettingActivity.this, "bet_500");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("bet_500").build());

				if (("").equals(voteAmountText.getText().toString()))
				{
					voteAmountText.setText("0");
				}
				voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString());
				if (isWithinLimit(voteAmountBefore, 500))
				{
					voteAmountBefore = Integer.parseInt(voteAmountText.getText().toString()) + 500;
					voteAmountText.setText(String.valueOf(voteAmountBefore));
				}
				else
				{
					Toast.makeText(BetBettingActivity.this, getResources().getString(R.string.betBetting_toast_errorAmount), Toast.LENGTH_SHORT).show();
				}
			}
		});

		clearAmountButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resets the stake display only; totals and totalVotedPoint are left untouched.
				voteAmountText.setText("0");

				// The event name embeds the room id, so each room reports its own cancel event.
				MobclickAgent.onEvent(BetBettingActivity.this, "fpk_detail_" + roomId + "_confirm_cancel");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_detail_" + roomId + "_confirm_cancel").build());
			}
		});
	}

	/**
	 * The sum is inclusive: adding up to exactly maxBottomLine passes. The parse relies on the
	 * max_bottom_line extra holding a whole number.
	 */
	private boolean isWithinLimit(int currentAmount, int addAmount)
	{
		return (currentAmount + addAmount) <= Integer.parseInt(maxBottomLine);
	}

	private void applyFont()
	{
		// The font is loaded from the app's assets each time the screen is created and applied to
		// both amount displays.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/impact.ttf");
		voteAmountText.setTypeface(font);
		totalAmountText.setTypeface(font);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// A bet still running no longer shows its result here, so its loading dialog is closed.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only the first touch of a gesture is checked, so moves and lifts go through normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			View currentFocus = getCurrentFocus();
			// getCurrentFocus can return null; the helper returns false for null, so the window
			// token below is read only from a real focused EditText.
			if (isTouchOutsideEditText(currentFocus, ev))
			{
				if (hideKeyboard(currentFocus.getWindowToken()))
				{
					// The tap is consumed only when the keyboard was actually hidden; otherwise it
					// reaches the views as usual.
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the touch point with the view's box in window coordinates; a touch exactly on an
	 * edge counts as outside. For a field at x 100 with width 200, x 100 and x 300 are outside and
	 * x 150 is inside.
	 */
	private boolean isTouchOutsideEditText(View view, MotionEvent ev)
	{
		if (view != null && view instanceof EditText)
		{
			int[] location = {0, 0};
			view.getLocationInWindow(location);
			return ev.getX() <= location[0]
					|| ev.getX() >= location[0] + view.getWidth()
					|| ev.getY() <= location[1]
					|| ev.getY() >= location[1] + view.getHeight();
		}
		return false;
	}

	/**
	 * Returns whether the input method reports the keyboard as hidden; a null token gives false
	 * without asking it.
	 */
	private boolean hideKeyboard(IBinder windowToken)
	{
		if (windowToken != null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			return inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}

	/**
	 * Runs the bet request and hands its outcome to showResult; it uses the outer activity's
	 * fields and dialogs, so it is a non-static inner class.
	 */
	@SuppressLint("StaticFieldLeak")
	private class BetSubmitTask extends AsyncTask
	{
		private final Context context;
		/**
		 * Filled from the response on the background thread and read later in showResult; they
		 * stay empty when the response cannot be parsed.
		 */
		String status = "", errorId = "", errorCode = "", errorMessage = "";

		BetSubmitTask(Context c) { this.context = c; }

		/**
		 * The caller passes a String array, which is cast back here before being passed on as the
		 * request parameters.
		 */
		@Override protected Object doInBackground(Object[] o) { return parseResponse((String[]) o); }

		/**
		 * showResult decides by the status field, not by the returned string, so "ok" or null only
		 * tells whether parsing finished.
		 */
		@Override protected void onPostExecute(Object o) { showResult((String) o); }

		@Override
		protected void onPreExecute()
		{
			// Created before the request starts and stored in the activity field so that both
			// showResult and onDestroy can dismiss it.
			progressDialog = new ProgressDialog(context,R.style.progressDialog);
			progressDialog.show();
		}

		protected String parseResponse(String... params)
		{
			String parseResult = null;
			// Runs on the background thread; everything it needs comes in through params.
			String apiResponse = ApiClient.placeBet(params);

			try
			{
				JSONObject json = new JSONObject(apiResponse);

				// Each key is copied only when present and not JSON null, so absent keys leave the
				// field at its empty default.
				if (!json.isNull("status")) status = json.getString("status");
				if (!json.isNull("err_id")) errorId = json.getString("err_id");
				if (!json.isNull("err_code")) errorCode = json.getString("err_code");
				if (!json.isNull("err_msg")) errorMessage = json.getString("err_msg");

				// Set only after every read succeeded; any exception above skips it and the method
				// returns null.
				parseResult = "ok";

			}
			catch (Exception e) { e.printStackTrace(); }
			return parseResult;
		}

		protected void showResult(String result)
		{
			String message;
			AlertDialog.Builder builder;
			super.onPostExecute(result);
			// Nothing is shown when the activity is going away or being recreated, since dialogs
			// need a live window.
			if (isFinishing() || isChangingConfigurations()) return;

			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			// Only the exact string "true" counts as success; "false" leads to the error branches,
			// and any other value, including an empty status after a failed parse, leads to the
			// generic error dialog.
			if (("true").equals(status))
			{
				MobclickAgent.onEvent(BetBettingActivity.this, "fpk_success");
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_success").build());
				// Both totals are parsed here, so totalAmountText and total_voted_point must hold
				// integers. For example, a total of 1200 and a stake of 300 give 1500. votedPoint is
				// shown in the message and kept in totalVotedPoint for the next bet on this screen.
				int totalAmount = Integer.parseInt(totalAmountText.getText().toString()) + Integer.parseInt(voteAmount);
				int votedPoint = Integer.parseInt(totalVotedPoint) + Integer.parseInt(voteAmount);
				totalVotedPoint = String.valueOf(votedPoint);
				// The spaces pad the two numbers so they sit above their labels on the line below.
				message = "      " + voteAmount + "                        " + votedPoint + "\n" + getResources().getString(R.string.betBetting_message_success_voteAmount) + "           " + getResources().getString(R.string.betBetting_message_success_totalAmount);
				totalAmountText.setText(String.valueOf(totalAmount));
				builder = new AlertDialog.Builder(context,R.style.alertDialog);
				builder.setTitle(getResources().getString(R.string.betBetting_message_success_title));
				builder.setMessage(message);
				// The close button does nothing, so the dialog closes and the user stays on this
				// screen with the updated totals.
				builder.setNegativeButton(getResources().getString(R.string.betBetting_message_success_close), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
					}
				});
				builder.setPositiveButton(getResources().getString(R.string.betBetting_message_success_continueBet), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						Intent intent = new Intent();
						intent.setClass(BetBettingActivity.this, BetContentActivity.class);
						intent.putExtra("RESULT", "RESULT_CLOSE");
						// The calling screen gets RESULT_OK with RESULT set to RESULT_CLOSE before
						// this screen finishes.
						BetBettingActivity.this.setResult(RESULT_OK, intent);
						finish();
					}
				});
				builder.show();
			}
			else if (("false").equals(status))
			{
				AlertDialog.Builder dialog;
				// Every "false" response is written to the error log with the device model and the
				// request details that ApiClient holds, before any dialog is chosen.
				final String currentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
				ApiErrorLogDao errorLogDao = new ApiErrorLogDao(BetBettingActivity.this);
				errorLogDao.insert(Build.MODEL, ApiClient.clientOs, ApiClient.lastErrorUrl, ApiClient.lastErrorMethod, ApiClient.lastErrorHeaders, ApiClient.lastErrorBody, currentTime);

				// For this code, the login button or cancelling the dialog leads to LoginActivity. The
				// cache is deleted straight after the dialog is shown.
				if (("710101").equals(errorCode))
				{
					dialog = new AlertDialog.Builder(context,R.style.alertDialog);
					dialog.setTitle(getResources().getString(R.string.message_title));
					dialog.setMessage(errorMessage);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.setPositiveButton(getResources().getString(R.string.message_login), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.create().show();
					AppUtils.deleteCache(context);
				}
				else if(AppUtils.isAllowedCode(errorCode))
				{
					dialog = new AlertDialog.Builder(context,R.style.alertDialog);
					dialog.setTitle(getResources().getString(R.string.message_title));
					dialog.setMessage(errorMessage);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Intent intent = new Intent();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.create().show();
					AppUtils.deleteCache(BetBettingActivity.this);
				}
				else
				{
					dialog = new AlertDialog.Builder(context,R.style.alertDialog);
					dialog.setTitle(getResources().getString(R.string.message_title));
					dialog.setMessage(errorMessage);
					// Any other error code shows the server's message with a cancel button that
					// only closes the dialog.
					dialog.setNegativeButton(getResources().getString(R.string.message_buttton_cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					// This code adds a button that opens PaymentActivity, and only this case sends
					// the fpk_failed event.
					if (("500610006").equals(errorCode))
					{
						dialog.setPositiveButton(getResources().getString(R.string.betBetting_message_error_goDeposit), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent();
								intent.setClass(BetBettingActivity.this, PaymentActivity.class);
								startActivity(intent);
							}
						});
						// Setting the negative button again replaces the one set above, with the
						// same label and no action.
						dialog.setNegativeButton(getResources().getString(R.string.message_buttton_cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});

						MobclickAgent.onEvent(BetBettingActivity.this, "fpk_failed");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("fpk_failed").build());
					}
					dialog.create().show();
				}
			}
			else
			{
				// Shown when status is neither "true" nor "false", including when the response
				// could not be parsed; the server's message is not used here.
				builder = new AlertDialog.Builder(context,R.style.alertDialog);
				builder.setTitle(getResources().getString(R.string.message_title));
				builder.setMessage(getResources().getString(R.string.api_error_message));
				builder.create().show();
			}
		}
	}
}
