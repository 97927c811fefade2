/*
 * Shows the outcome of a paid order. On start it requests the order result for the intent's
 * order_id and puts the returned text in resultText. The network callback runs off the main
 * thread, so it sends numbered messages to messageHandler, which shows or hides loading, toasts
 * errors, or shows payResult on message 3. Tapping the root layout closes the screen, and the
 * detail button opens F41Activity.
 */
package com.example.a13724.ztrj.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class F36Activity extends BaseActivity {

	Context context;
	/**
	 * Replaced in initHandler before loadOrderResult sends anything to it.
	 */
	Handler messageHandler = new Handler();
	PercentRelativeLayout rootLayout;
	TextView resultText;
	Button detailButton;

	String payResult;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_f36);
		initViews();
		// Must run before initListeners and loadOrderResult, because it sets the context they use
		// and the handler that the request reports to.
		initHandler();
		initListeners();
		loadOrderResult();
	}

	@SuppressLint("WrongViewCast")
	public void initViews() {
		rootLayout = (PercentRelativeLayout) findViewById(R.id.relativeLayout);
		resultText = (TextView) findViewById(R.id.textView);
		detailButton = (Button) findViewById(R.id.button);
	}

	public void initHandler() {
		context = this;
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
					case 3:
						resultText.setText(payResult);
						break;
				}
			}
		};
	}

	public void initListeners() {
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, F41Activity.class);
				startActivity(intent);
			}
		});
	}

	public void loadOrderResult() {
		messageHandler.sendEmptyMessage(0);
		String urls = "https://app.mall.example/V2/Order/result?or_id=" + getIntent().getStringExtra("order_id");
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(urls)
				.get()
				.build();
		Log.i("url", urls);
		client.newCall(request).enqueue(new Callback() {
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
									// payResult is written on the OkHttp thread and read by
									// message 3 on the main thread.
									payResult = data.optString("pay_result");
									messageHandler.sendEmptyMessage(3);
								}
								break;
							// For code 10404, the server's msg is shown as the result text instead
							// of as a toast.
							case 10404:
								payResult = msg;
								messageHandler.sendEmptyMessage(3);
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
					// A non-200 reply closes the body and toasts the HTTP status message.
					response.close();
					messageHandler.sendMessage(messageHandler.obtainMessage(2, response.message()));
				}
			}
		});
	}
}
