/*
 * Shows the payment screen for an order. It reads the total and order numbers from the launching
 * intent, fetches the user's points balance, works out how much the points deduct and what is left
 * to pay, then submits the order and starts the matching payment flow. Network callbacks run off
 * the main thread, so they post numbered messages to messageHandler, which shows or hides loading,
 * toasts errors, and on messages 3 and 4 either starts a payment or opens F36Activity. Alipay
 * results come back through resultHandler. Every path that opens F36Activity passes along the
 * intent's order_id.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.wx.WXPayUtils;
import com.example.a13724.ztrj.zfb.AuthResult;
import com.example.a13724.ztrj.zfb.H5PayDemoActivity;
import com.example.a13724.ztrj.zfb.OrderInfoUtil2_0;
import com.example.a13724.ztrj.zfb.PayResult;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class F35Activity extends BaseActivity {

	/**
	 * Credentials for authV2, which runs its auth flow only when the partner id, app id and target
	 * id are non-empty and at least one of the two private keys is non-empty.
	 */
	public static final String PARTNER_ID = "";
	public static final String APPID = "";
	public static final String TARGET_ID = "";
	public static final String RSA2_PRIVATE = "";
	public static final String RSA_PRIVATE = "";

	Context context;
	RelativeLayout backLayout;
	LinearLayout integralInfoLayout, integralLayout, alipayLayout;
	TextView orderNumberText, totalText, deductionText, payableText;
	ImageView integralCheck, alipayCheck;
	Button payButton;

	/**
	 * Replaced in initData, which onCreate runs before loadIntegral or any click can post to this
	 * field.
	 */
	Handler messageHandler = new Handler();

	String userId;

	/**
	 * Order total from the intent extra "c"; it is 0 when the extra is absent.
	 */
	double totalPrice = 0;
	/**
	 * Number of clicks on the points row; its parity decides the next click. An even count turns
	 * points off and an odd count turns them on. It starts at 0 while useIntegral starts at 1, so
	 * the first click turns points off.
	 */
	int integralToggles = 0;
	/**
	 * Points balance; every 100 points deduct 1 from the total.
	 */
	double integral = 0;
	double deduction = 0;
	double payable = 0;

	/**
	 * Sent as pay_type. The value 1 makes submitOrder read pay_info as a string and send message
	 * 4; any other value reads it as an object and sends message 3.
	 */
	int payType = 1;
	/**
	 * Sent as use_dk: 1 when the points deduction applies, 0 when it does not.
	 */
	int useIntegral = 1;
	String orderNumber;

	/**
	 * The pay_info string from submitOrder, passed unchanged to PayTask.payV2.
	 */
	String payInfo;

	/**
	 * Payment parameters copied from the pay_info object in submitOrder and handed to WXPayUtils
	 * by wxPay.
	 */
	String appId;
	String partnerId;
	String prepayId;
	String packageValue;
	String nonceStr;
	String timestamp;
	String sign;

	PayDoneReceiver payDoneReceiver;

	private static final int MSG_PAY = 1;
    private static final int MSG_AUTH = 2;

	/**
	 * When a broadcast with the action registered in initData arrives, opens the result page for
	 * this order and closes this screen.
	 */
	public class PayDoneReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent intent1 = new Intent(context, F36Activity.class);
			intent1.putExtra("order_id", getIntent().getStringExtra("order_id"));
			startActivity(intent1);
			finish();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_f35);
		// Order matters: initViews must come before initData, which writes into the text views,
		// and initData must come before loadIntegral, which uses the handler and context it sets.
		initViews();
		initData();
		initListeners();
		loadIntegral();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initData.
		unregisterReceiver(payDoneReceiver);
	}

	public void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		integralInfoLayout = (LinearLayout) findViewById(R.id.linearLayout);
		integralLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		alipayLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		orderNumberText = (TextView) findViewById(R.id.textView1);
		totalText = (TextView) findViewById(R.id.textView2);
		deductionText = (TextView) findViewById(R.id.textView3);
		payableText = (TextView) findViewById(R.id.textView4);
		integralCheck = (ImageView) findViewById(R.id.imageView1);
		alipayCheck = (ImageView) findViewById(R.id.imageView2);
		payButton = (Button) findViewById(R.id.button);
	}

	public void initData() {
		context = this;
		payDoneReceiver = new PayDoneReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts carrying exactly this action string reach PayDoneReceiver.
		filter.addAction("IWXAPIEventHandler");
		registerReceiver(payDoneReceiver, filter);

		totalPrice = getIntent().getDoubleExtra("c", 0);
		orderNumber = getIntent().getStringExtra("or_number");
		orderNumberText.setText("订单号：" + orderNumber);
		totalText.setText("" + totalPrice);
		// A zero total hides the points section, since there is nothing to deduct from.
		if (totalPrice == 0) {
			integralInfoLayout.setVisibility(View.GONE);
			payType = 1;
		}
		else {
			integralInfoLayout.setVisibility(View.VISIBLE);
		}

		// Created on the main thread, so OkHttp callbacks send it messages instead of touching
		// views. Message 0 shows loading, 1 hides it, and 2 toasts msg.obj, which must be a
		// String. Messages 3 and 4 follow a submitted order.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						showLoading();
						break;
					case 1:
						hideLoading();
						break;
					case 2:
						Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
						break;
					// Sent after a successful submit when payType is not 1. If nothing is left to
					// pay, the order is complete and the result page opens instead of a payment.
					case 3:
						if (payable > 0) {
							wxPay();
						}
						else {
							Intent intent1 = new Intent(context, F36Activity.class);
							intent1.putExtra("order_id", getIntent().getStringExtra("order_id"));
							startActivity(intent1);
							finish();
						}
						break;
					// The same rule for the payType 1 path, which pays with payInfo.
					case 4:
						if (payable > 0) {
							alipayPay();
						}
						else {
							Intent intent1 = new Intent(context, F36Activity.class);
							intent1.putExtra("order_id", getIntent().getStringExtra("order_id"));
							startActivity(intent1);
							finish();
						}
						break;
				}
			}
		};
	}

	public void initListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		integralLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Even count: turn points off and charge the full total.
				if (integralToggles % 2 == 0) {
					useIntegral = 0;
					integralCheck.setImageResource(R.drawable.ztrj_3_8);
					deduction = 0;
					deductionText.setText("" + deduction);
					payable = totalPrice;
					payableText.setText("" + payable);
				}
				else {
					// Odd count: turn points back on and recompute the deduction the same way
					// loadIntegral does.
					useIntegral = 1;
					integralCheck.setImageResource(R.drawable.ztrj_3_5);
					if (totalPrice == 0) {
						deduction = 0;
						payable = 0;
						payableText.setText("" + payable);
					}
					else {
						// Example: 250 points on a total of 10 give a deduction of 2.5 and a
						// payable of 7.50. On a total of 2, the deduction is capped at 2 and
						// payable is 0.
						deduction = integral / 100;
						if (totalPrice >= deduction) {
							payable = totalPrice - deduction;
							// Only the subtracted amount is formatted to two decimals; the other
							// branches print the raw double.
							payableText.setText(String.format("%.2f", payable));
						}
						else {
							deduction = totalPrice;
							payable = 0;
							payableText.setText("" + payable);
						}
					}
					deductionText.setText("" + deduction);
				}
				integralToggles++;
			}
		});

		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				payType = 1;
				alipayCheck.setImageResource(R.drawable.ztrj_3_5);
			}
		});

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// payType 0 asks the user to pick a method. Every other value submits the order,
				// and the payment path is chosen later in submitOrder's callback.
				if (payType == 0) {
					Toast.makeText(context, "请选择支付方式", Toast.LENGTH_SHORT).show();
				}
				else if (payType == 1) {
					submitOrder();
				}
				else {
					submitOrder();
				}
			}
		});
	}

	/**
	 * Fetches the points balance for the stored user, caches it in shared preferences, and then
	 * fills in the deduction and payable amount on the main thread.
	 */
	public void loadIntegral() {
		messageHandler.sendEmptyMessage(0);

		// Kept in a field because submitOrder sends it as user_id. An empty string is used when
		// nothing is stored.
		userId = (String)AppSharePreferenceMgr.get(context, "user_id", "");
		String urls = "https://app.mall.example/V2/User/integral?user_id=" + userId;
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(urls)
				.get()
				.build();
		Log.i("url", urls);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Both failure paths hide loading before showing the error toast.
				messageHandler.sendEmptyMessage(1);
				messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				messageHandler.sendEmptyMessage(1);
				if (response.code() == 200) {
					try {
						JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
						int code = jsonObject.optInt("code");
						String msg = jsonObject.optString("msg");
						Log.i("jsonObject", jsonObject.toString());
						switch (code) {
							case 0:
								JSONObject data = jsonObject.optJSONObject("data");
								if (data != null) {
									AppSharePreferenceMgr.put(context, "integral", data.optString("integral"));
									// The balance is parsed back from the value that was just
									// cached.
									integral = Double.valueOf(AppSharePreferenceMgr.get(context, "integral", "").toString());
									// Posted because this callback runs on an OkHttp thread and
									// the next steps change views.
									messageHandler.post(new Runnable() {
										@Override
										public void run() {
											// A total under 1 or an empty balance gets no
											// deduction. Points are switched off, the row is made
											// unclickable, and integralToggles becomes odd so that
											// its parity matches the off state.
											if (totalPrice == 0 || totalPrice < 1 || integral == 0) {
												deduction = 0;
												payable = totalPrice;
												payableText.setText("" + payable);
												integralToggles++;
												useIntegral = 0;
												integralCheck.setImageResource(R.drawable.ztrj_3_8);
												integralLayout.setClickable(false);
											}
											else {
												// Same formula and cap as the click handler: 100
												// points deduct 1, and the deduction never exceeds
												// the total.
												deduction = integral / 100;
												if (totalPrice >= deduction) {
													payable = totalPrice - deduction;
													payableText.setText(String.format("%.2f", payable));
												}
												else {
													deduction = totalPrice;
													payable = 0;
													payableText.setText("" + payable);
												}
											}
											deductionText.setText("" + deduction);
										}
									});
								}
								break;
							default:
								messageHandler.sendMessage(messageHandler.obtainMessage(2, msg));
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
					}
				}
				else {
					response.close();
					messageHandler.sendMessage(messageHandler.obtainMessage(2, response.message()));
				}
			}
		});
	}

	/**
	 * Posts the order completion with the user id, order id, pay type and points flag. On code 0
	 * it stores the payment data and sends message 3 or 4, which starts the payment.
	 */
	public void submitOrder() {
		messageHandler.sendEmptyMessage(0);

		String urls = "https://app.mall.example/V2/Order/done";
		Log.i("url", urls);
		OkHttpClient client = new OkHttpClient();
		// or_id comes from the intent's order_id, not from the or_number shown on screen. userId
		// was already set synchronously at the start of loadIntegral.
		FormBody formBody = new FormBody.Builder()
				.add("user_id", userId)
				.add("or_id", getIntent().getStringExtra("order_id"))
				.add("pay_type", String.valueOf(payType))
				.add("use_dk", String.valueOf(useIntegral))
				.build();
		Log.i("参数", userId + " " + getIntent().getStringExtra("order_id") + " " + payType + " " + useIntegral);
		client.newCall(new Request.Builder()
				.url(urls)
				.post(formBody)
				.build())
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						messageHandler.sendEmptyMessage(1);
						messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						messageHandler.sendEmptyMessage(1);
						if (response.code() == 200) {
							try {
								JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
								int code = jsonObject.optInt("code");
								String msg = jsonObject.optString("msg");
								Log.i("jsonObject", jsonObject.toString());
								switch (code) {
									case 0:
										JSONObject data = jsonObject.optJSONObject("data");
										if (data != null) {
											// payType decides the format of pay_info: a string for
											// 1 and an object otherwise.
											if (payType == 1) {
												payInfo = data.optString("pay_info");
												// An order that the points cover in full has no pay_info;
												// message 4 then opens the order page.
												if (!payInfo.equals("null") || payable == 0) {
													messageHandler.sendEmptyMessage(4);
												}
											}
											else {
												// This local shadows the string field. A missing
												// object still sends message 3, where a zero payable
												// opens the result page.
												JSONObject payInfo = data.optJSONObject("pay_info");
												if (payInfo == null) {
													messageHandler.sendEmptyMessage(3);
												}
												else {
													appId = payInfo.optString("appid");
													partnerId = payInfo.optString("partnerid");
													prepayId = payInfo.optString("prepayid");
													packageValue = payInfo.optString("package");
													nonceStr = payInfo.optString("noncestr");
													timestamp = payInfo.optString("timestamp");
													sign = payInfo.optString("sign");
													messageHandler.sendEmptyMessage(3);
												}
											}
										}
										break;
									default:
										messageHandler.sendMessage(messageHandler.obtainMessage(2, msg));
								}
							} catch (Exception e) {
								messageHandler.sendMessage(messageHandler.obtainMessage(2, e.getMessage()));
							}
						}
						else {
							response.close();
							messageHandler.sendMessage(messageHandler.obtainMessage(2, response.message()));
						}
					}
				});
	}

	/**
	 * Uses the parameter fields filled by submitOrder, so it is reached only through message 3
	 * after a successful submit. It does not open the result page itself.
	 */
	public void wxPay() {
		WXPayUtils.PayParamsBuilder paramsBuilder = new WXPayUtils.PayParamsBuilder()
				.setAppId(appId)
				.setPartnerId(partnerId)
				.setPrepayId(prepayId)
				.setPackageValue(packageValue)
				.setNonceStr(nonceStr)
				.setTimeStamp(timestamp)
				.setSign(sign);
		paramsBuilder.build().toWXPayNotSign(context);

		Log.i("appid", appId);
		Log.i("partnerid", partnerId);
		Log.i("prepay_id", prepayId);
		Log.i("package", packageValue);
		Log.i("nonce_str", nonceStr);
		Log.i("timestamp", timestamp);
		Log.i("sign", sign);
	}

	public void alipayPay() {
		// payV2 blocks until the user finishes, so it runs on its own thread and sends the result
		// map to resultHandler on the main thread.
		final Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(F35Activity.this);
				Map<String, String> result = alipay.payV2(payInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = MSG_PAY;
				msg.obj = result;
				resultHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 支付宝账户授权业务
	 */
	public void authV2(View v) {
		// When any required value is empty, the method skips the auth thread and shows the
		// missing-parameters message below instead.
		if (!TextUtils.isEmpty(PARTNER_ID) && !TextUtils.isEmpty(APPID)
				&& (!TextUtils.isEmpty(RSA2_PRIVATE) || !TextUtils.isEmpty(RSA_PRIVATE))
				&& !TextUtils.isEmpty(TARGET_ID)) {
			Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(PARTNER_ID, APPID, TARGET_ID, false);
			String info = OrderInfoUtil2_0.buildOrderParam(authInfoMap);

			String sign = OrderInfoUtil2_0.getSign(authInfoMap, RSA_PRIVATE, false);
			// The order string and its signature are joined with "&" to form the auth request.
			final String authInfo = info + "&" + sign;
			Runnable authRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造AuthTask 对象
					AuthTask authTask = new AuthTask(F35Activity.this);
					// 调用授权接口，获取授权结果
					Map<String, String> result = authTask.authV2(authInfo, true);

					Message msg = new Message();
					msg.what = MSG_AUTH;
					msg.obj = result;
					resultHandler.sendMessage(msg);
				}
			};

			Thread authThread = new Thread(authRunnable);
			authThread.start();
			return;
		}
		showMessage(this, getString(R.string.error_auth_missing_partner_appid_rsa_private_target_id));
	}

	/**
	 * 获取支付宝 SDK 版本号
	 */
	public void showSdkVersion(View v) {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		showMessage(this, getString(R.string.alipay_sdk_version_is) + version);
	}

	/**
	 * 打开 H5 支付页面
	 */
	public void h5Pay(View v) {
		// Turns on WebView debugging for the whole app, then opens the H5 page with the url passed
		// in the extras.
		WebView.setWebContentsDebuggingEnabled(true);
		Intent intent = new Intent(this, H5PayDemoActivity.class);
		Bundle extras = new Bundle();
		String url = "https://m.taobao.com";
		extras.putString("url", url);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Receives results from the payment and auth threads and handles them on the main thread.
	 */
	@SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Both outcomes show a dialog and then open the result page, which loads the
                    // order's result from the server.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showMessage(F35Activity.this, "支付成功");
						Intent intent = new Intent(context, F36Activity.class);
						intent.putExtra("order_id", getIntent().getStringExtra("order_id"));
						startActivity(intent);
						finish();
                    } else {
                        showMessage(F35Activity.this, "支付失败");
						Intent intent = new Intent(context, F36Activity.class);
						intent.putExtra("order_id", getIntent().getStringExtra("order_id"));
						startActivity(intent);
						finish();
                    }
                    break;
                }
                case MSG_AUTH: {
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // resultStatus 为9000且 result_code 为200 时视为授权成功
                    if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showMessage(F35Activity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        showMessage(F35Activity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows the text in a dialog with a confirm button and no dismiss action.
     */
    private static void showMessage(Context context, String text) {
        showAlert(context, text, null);
    }

    private static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private static void showAlert(Context context, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(context).setMessage(info).setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss).show();
    }

    /**
     * Formats each entry as key=>value on its own line; a null bundle gives the text "null".
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append(key).append("=>").append(bundle.get(key)).append("\n");
        }
        return sb.toString();
    }
}
