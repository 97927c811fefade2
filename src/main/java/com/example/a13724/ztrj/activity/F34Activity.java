/*
 * Lets the user enter a name, phone number and delivery address and saves them to the server with
 * a form POST. The screen title comes from the "f" extra, and input is checked for empty fields
 * before the request is sent. On success the returned address is cached in shared preferences, a
 * "tjdz" broadcast tells the order screen to reload, and this screen closes. Network callbacks
 * reach the UI only through numbered handler messages.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;

import org.json.JSONObject;

public class F34Activity extends BaseActivity {

    RelativeLayout backLayout;
    TextView titleText;
    EditText nameEdit;
    EditText phoneEdit;
    EditText addressEdit;
    Button saveButton;

    String userId;
    Context context;
    /**
     * Replaced in initData by the message-handling handler used by the network callbacks.
     */
    Handler handler = new Handler();
    RefreshReceiver refreshReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f34);

        bindViews();
        initData();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData.
        unregisterReceiver(refreshReceiver);
    }

    public void bindViews() {
        backLayout = findViewById(R.id.relativeLayout);
        titleText = findViewById(R.id.textView);
        nameEdit = findViewById(R.id.editText1);
        phoneEdit = findViewById(R.id.editText2);
        addressEdit = findViewById(R.id.editText3);
        saveButton = findViewById(R.id.button);
    }

    public void initData() {
        context = this;
        // The title text comes from the caller, e.g. the add or edit wording sent by F33Activity.
        titleText.setText(getIntent().getStringExtra("f"));

        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        // Listens for "tjdd", but the receiver body does nothing, so this broadcast has no effect
        // here.
        filter.addAction("tjdd");
        registerReceiver(refreshReceiver,filter);


        // Message 3 broadcasts "tjdz" before finishing, so F33Activity reloads the address while
        // this screen closes.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:// 显示对话框
                        showLoading();
                        break;
                    case 1:// 关闭对话框
                        hideLoading();
                        break;
                    case 2:// 提示信息
                        Toast.makeText(context, (String) msg.obj,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3://返回f33
                        sendBroadcast(new Intent("tjdz"));
                        finish();
                        break;
                }
            }
        };
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order name, phone, address and only the first empty one is
                // reported; TextUtils.isEmpty checks for zero length only, so spaces alone pass.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    Toast.makeText(context,"请输入您的姓名",Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(phoneEdit.getText())) {
                    Toast.makeText(context,"请输入您的手机号",Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(addressEdit.getText())) {
                    Toast.makeText(context,"请输入您的收货地址",Toast.LENGTH_SHORT).show();
                } else {
                    submitAddress();
                }
            }
        });
    }


    /**
     * Posts the form with the stored user id; any field left out of the form builder below would
     * not reach the server.
     */
    public void submitAddress() {
        handler.sendEmptyMessage(0);
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");
        String url = "https://app.store.example/V2/User/address";
        Log.i("url",url);
        OkHttpClient mOkHttpClient = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("user_id", userId)
                .add("name_zhens",nameEdit.getText().toString())
                .add("phone",phoneEdit.getText().toString())
                .add("delivery",addressEdit.getText().toString()).build();

        Request mRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        mOkHttpClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                //请求失败
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject",jsonObject.toString());
                        if (code == 0){
                            JSONObject data = jsonObject.optJSONObject("data");
                            // Cached under the same keys F33Activity reads, so the order screen
                            // can show them after its reload.
                            if (data != null) {
                                AppSharePreferenceMgr.put(context,"name_zhens",data.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context,"phone",data.optString("phone"));
                                AppSharePreferenceMgr.put(context,"delivery",data.optString("delivery"));

                            }
                            // The server message is toasted before message 3 closes the screen;
                            // the toast still shows after finish.
                            handler.sendMessage(handler.obtainMessage(2,msg));
                            handler.sendEmptyMessage(3);
                        }else{
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }
                    }catch (Exception e){
                        //异常
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                }else{
                    //服务器异常
                    response.close();
                    // A non-200 response shows its HTTP reason phrase and keeps the screen open
                    // for another try.
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }
            }
        });
    }

    /**
     * Receives the "tjdd" action but takes no action.
     */
    public class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
