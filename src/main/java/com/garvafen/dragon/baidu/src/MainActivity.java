/*
 * Bridges a Unity game to the Baidu game SDK: Unity calls the public BJ methods, most of which
 * post their work to the main looper, and SDK results return to Unity as UnitySendMessage calls on
 * the "BJNormal" object naming BJLoginConfirm, BJExitApp or BJRequestLogOut. onCreate starts the
 * SDK init, and only a successful init registers the account-switch and session-expiry listeners.
 * A failed init finishes the activity. Each successful login registers the same listeners again.
 * onResume and onPause are forwarded to the SDK.
 */
package com.garvafen.dragon.baidu.src;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {

	private static final String TAG = "baidu91u3d";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "init the bd sdk game");
		initBDGameSDK();
	}

	/**
	 * Builds the settings with the release domain and the orientation from Utils, then starts the
	 * asynchronous init; result code 0 is the only success case.
	 */
	private void initBDGameSDK() {
		BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
		mBDGameSDKSetting.setAppID(0);
		mBDGameSDKSetting.setAppKey("YOUR_APP_KEY");
		mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
		mBDGameSDKSetting.setOrientation(Utils.getOrientation(this));

		BDGameSDK.init(this, mBDGameSDKSetting, new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				switch (resultCode) {
				case 0:
					Log.d(TAG, "init the app success");

					Log.i(TAG, "Baidu启动成功");
					// These listeners are first set here after a successful init and set again
					// after every successful login.
					setSuspendWindowChangeAccountListener();
					setSessionInvalidListener();
					BDGameSDK.getAnnouncementInfo(MainActivity.this);
					break;
				default:
					Log.d(TAG, "init the app fail");
					// Any nonzero init code closes the activity, so the game never runs with an
					// uninitialised SDK.
					MainActivity.this.finish();
					break;
				}
			}
		});
	}

	private void loginImpl() {
		BDGameSDK.login(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				Log.d("login", "this resultCode is " + resultCode);
				String hint = "";
				switch (resultCode) {
				case 0:
					// On success the uid and access token are packed with the fixed values status
					// "1", channelId "baidu" and accountType "10" into one JSON object; HashMap
					// order means the key order in the string is not fixed.
					Gson gson = (new GsonBuilder())
							.enableComplexMapKeySerialization().create();
					String uid = BDGameSDK.getLoginUid();

					Map<String, String> frommap = new HashMap<String, String>();
					frommap.put("userId", uid);
					frommap.put("token", BDGameSDK.getLoginAccessToken());
					frommap.put("status", "1");
					frommap.put("channelId", "baidu");
					frommap.put("accountType", "10");

					String frommapstr = gson.toJson(frommap);
					// Success and failure both arrive at BJLoginConfirm; failure sends {"null":0}
					// from loginFail, so the Unity side tells them apart by the payload.
					UnityPlayer.UnitySendMessage("BJNormal", "BJLoginConfirm",
							frommapstr);
					setSuspendWindowChangeAccountListener();
					setSessionInvalidListener();
					BDGameSDK.showFloatView(MainActivity.this);
					hint = "登录成功";
					break;
				default:
					hint = "登录失败";
					loginFail();
					break;
				}
				Toast.makeText(MainActivity.this.getApplicationContext(), hint,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posting to the main looper makes the SDK login run on the UI thread whichever thread Unity
	 * calls from.
	 */
	public void BJLogin() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				loginImpl();
			}
		});
	}

	private void loginFail() {
		UnityPlayer.UnitySendMessage("BJNormal", "BJLoginConfirm",
				"{\"null\":0}");
	}

	public void BJExit() {
		BDGameSDK.logout();
	}

	/**
	 * Starts Baidu's UI update flow on the UI thread; when the check completes,
	 * MyUICheckUpdateCallback sends BJExitApp to Unity.
	 */
	public void BJForceUpdate(final String updateUrl) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "update auto start");
				BDAutoUpdateSDK.uiUpdateAction(MainActivity.this,
						new MyUICheckUpdateCallback());
			}
		});
	}

	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

		@Override
		public void onCheckComplete() {
			UnityPlayer.UnitySendMessage("BJNormal", "BJExitApp",
					"{\"null\":0}");
		}
	}

	/**
	 * Logs the request, then hands it to payImpl on the main looper like the other SDK calls.
	 */
	public void BJPay(final String orderId, final String itemId,
			final double money) {
		Log.i(TAG, "pay 23232ddd" + money + " item id " + itemId + " orderId "
				+ orderId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				payImpl(orderId, itemId, money);
			}
		});

	}

	public void payImpl(String orderId, String itemId, double money) {
		try {
			PayOrderInfo payOrderInfo = new PayOrderInfo();
			payOrderInfo.setCooperatorOrderSerial(orderId);
			payOrderInfo.setProductName(itemId);
			// Money becomes whole cents by multiplying by 100 and casting, which drops any
			// fraction of a cent: 6.5 gives 650.
			long price = (long) (money * 100);
			payOrderInfo.setTotalPriceCent(price);
			payOrderInfo.setRatio(1);
			payOrderInfo.setExtInfo("");

			Log.i(TAG, "pay " + price + " item id " + itemId + " orderId "
					+ orderId);
			BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {

				@Override
				public void onResponse(int resultCode, String resultDesc,
						PayOrderInfo extraData) {

					String resultStr;
					// Only code 0 counts as success; -30 and any unrecognised code both show the
					// cancel text, and -31 shows the failure text with the SDK's description. The
					// outcome is only logged and toasted, not sent to Unity.
					switch (resultCode) {

					case 0: // 支付成功
						StringBuilder sb = new StringBuilder();
						sb.append("支付成功:");
						sb.append(resultDesc);
						resultStr = sb.toString();
						break;
					case -30: // 取消支付
						resultStr = "取消支付";
						break;
					case -31: // 支付失败
						resultStr = "支付失败:" + resultDesc;
						break;
					default:
						resultStr = "取消支付";
						break;
					}

					Log.i(TAG, "Baidu支付结果:" + resultCode + "------" + resultStr);
					Toast.makeText(MainActivity.this.getApplicationContext(),
							resultStr, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Closes the float view, schedules the launcher intent with AlarmManager 100 ms ahead, then
	 * tells Unity to exit; the alarm then starts the app again.
	 */
	public void BJRestartGame() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				BDGameSDK.closeFloatView(MainActivity.this);

				Intent mStartActivity = MainActivity.this
						.getPackageManager()
						.getLaunchIntentForPackage(
								getApplicationContext().getPackageName());
				int mPendingIntentId = 223344;
				// FLAG_CANCEL_CURRENT with the fixed request code 223344 cancels any earlier
				// pending intent with that code before this one is created.
				PendingIntent mPendingIntent = PendingIntent
						.getActivity(getApplicationContext(),
								mPendingIntentId, mStartActivity,
								PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) getApplicationContext()
						.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
						mPendingIntent);
				UnityPlayer.UnitySendMessage("BJNormal", "BJExitApp",
						"{\"null\":0}");
			}
		});

	}

	/**
	 * Exit goes through the SDK's gameExit; BJExitApp is sent to Unity only from its
	 * OnGameExitListener.
	 */
	protected void BJExitGame() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				BJExitGameImpl();
			}
		});

	}

	protected void BJExitGameImpl() {
		BDGameSDK.gameExit(this, new OnGameExitListener() {

			@Override
			public void onGameExit() {
				UnityPlayer.UnitySendMessage("BJNormal", "BJExitApp",
						"{\"null\":0}");

			}
		});
	}

	public void setSuspendWindowChangeAccountListener() {

		Log.i(TAG, "Baidu setSuspendWindowChangeAccountListener");
		BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {

				Log.i(TAG, "Baidu resultCode--" + resultCode + "----resultDesc"
						+ resultDesc);
				// Codes -21 and 0 from the floating window's account change both ask Unity to log
				// out; other codes are only logged.
				switch (resultCode) {
				case -21:
					loginOutCallback();
					break;
				case 0:
					loginOutCallback();
					break;
				default:
					break;
				}
			}

		});
	}

	private void setSessionInvalidListener() {
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {

				Log.i(TAG, "Baidu setSessionInvalidListener resultCode--"
						+ resultCode + "----resultDesc" + resultDesc);
				// Only code 0 from the session-expiry listener triggers the logout request.
				if (resultCode == 0) {
					loginOutCallback();
				}
			}
		});
	}

	protected void loginOutCallback() {
		UnityPlayer.UnitySendMessage("BJNormal", "BJRequestLogOut",
				"{\"null\":0}");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The SDK is told about resume here and about pause in onPause, each after the superclass
		// call.
		BDGameSDK.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BDGameSDK.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
