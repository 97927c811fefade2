/*
 * Shows a user agreement in a WebView. The page first loads the default agreementUrl, then fetches
 * the agreement address for the txt_id intent extra over HTTP and reloads the WebView with it.
 * OkHttp callbacks run off the main thread, so all UI work goes through numbered messages to
 * handler: 0 shows the loading view, 1 hides it, 2 toasts the text in obj, and 3 reloads the
 * WebView from agreementUrl. Tapping relativeLayout closes the screen.
 */
package com.example.a13724.ztrj.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementActivity extends BaseActivity {


    RelativeLayout relativeLayout;
    WebView webView;
    Context context;
    Handler handler = new Handler();
    /**
     * Starts as a default page and is overwritten on the network thread just before message 3 asks
     * the main thread to load it.
     */
    String agreementUrl = "www.quizapp.example";

    /**
     * 获取用户协议
     */
    public void loadAgreement(String id) {
        // Loading is shown before the request is queued, and each callback path sends 1 first, so
        // the indicator is hidden whether the request succeeds or fails.
        handler.sendEmptyMessage(0);
        // The id is appended as it is; a null extra becomes the text null in the query through
        // Java string concatenation.
        String url = "https://app.quizapp.example/V2/Product/protocol?txt_id="+id;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url", url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only 200 from code() is parsed. Any other value is toasted through message 2 with
                // message().
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        // The body's own code field decides success: 0 means the agreement is in
                        // data, and any other value toasts msg.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 0) {
                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                            // If data is missing, nothing is loaded and no message is shown, so
                            // the WebView keeps the default page.
                            if (jsonObject2 != null) {
                               String html = jsonObject2.optString("agreement");
                                // The agreement field is used as the address for loadUrl; it is
                                // stored before message 3 is sent so the main thread reads the new
                                // value.
                                agreementUrl = html;
                                handler.sendEmptyMessage(3);
                            }
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }

            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        webView = (WebView) findViewById(R.id.webView);
        context = this;

        // The default page is loaded at once so something is shown while the request runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(agreementUrl);

        // This replaces the plain Handler from the field initializer before loadAgreement runs, so
        // every message from the request reaches this switch on the main thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        showLoading();
                        break;
                    case 1:
                        hideLoading();
                        break;
                    case 2:
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.loadUrl(agreementUrl);
                        break;
                }
            }
        };
        // The caller's txt_id extra selects which agreement is fetched.
        loadAgreement(getIntent().getStringExtra("txt_id"));
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
