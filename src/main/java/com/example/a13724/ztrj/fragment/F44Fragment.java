/*
 * Lets the user view and edit a delivery contact, made up of a name, a phone number and an
 * address, for the stored user id. onCreateView binds the three fields and the button, builds the
 * main-thread handler, wires validation to the button and then fetches the saved address. Both
 * requests run on OkHttp threads and report only through handler messages: 0 and 1 show and hide
 * loading, 2 shows a toast and 3 refills the fields. Server data is written to shared preferences
 * first, and message 3 reads it back from there, so preferences carry the values from the network
 * callback to the views.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class F44Fragment extends BaseFragment {

    EditText nameEdit;
    EditText phoneEdit;
    EditText addressEdit;

    Button submitButton;

    Context context;

    /**
     * Replaced in initHandler, and both requests start only after that, so their messages reach
     * the dispatching handler.
     */
    Handler handler = new Handler();

    String userId;

    /**
     * Checks name, phone and address in that order and stops at the first empty one with its own
     * toast; saveAddress runs only when all three hold text. TextUtils.isEmpty counts
     * whitespace-only input as filled.
     */
    public void bindSubmitListener(){

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(nameEdit.getText())){

                    Toast.makeText(context,"请输入您的姓名",Toast.LENGTH_SHORT).show();
                    return;

                }else if(TextUtils.isEmpty(phoneEdit.getText())){

                    Toast.makeText(context,"请输入您的手机号",Toast.LENGTH_SHORT).show();
                    return;

                }else if(TextUtils.isEmpty(addressEdit.getText())){

                    Toast.makeText(context,"请输入您的收货地址",Toast.LENGTH_SHORT).show();
                    return;
                }

                saveAddress();

            }
        });

    }

    //加载地址
    public void loadAddress(){
        // Sent from the main thread, so showLoading runs after the current call returns and before
        // any message from the network reply.
        handler.sendEmptyMessage(0);

        // Falls back to an empty string if no user id has been stored.
        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");

        final String url = "https://app.example/V2/User/address?user_id=" + userId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Log.i("url",url);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure, loading is hidden and then the exception text is shown as a toast.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Loading is hidden for every response before it is parsed.
                handler.sendEmptyMessage(1);

                if(response.code() == 200){

                    try {

                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject",jsonObject.toString());

                        // This endpoint signals success with code 0, unlike the order list, which
                        // expects 200.
                        if(code == 0){

                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");

                            if(jsonObject2 != null){

                                // The values are stored before message 3 is sent, because that
                                // message fills the fields from preferences.
                                AppSharePreferenceMgr.put(context,"name_zhens",jsonObject2.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context,"phone",jsonObject2.optString("phone"));
                                AppSharePreferenceMgr.put(context,"delivery",jsonObject2.optString("delivery"));

                                // Sent only when a data object exists; without one the fields stay
                                // empty and no toast appears.
                                handler.sendEmptyMessage(3);

                            }

                        }else{

                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }

                    }catch (JSONException e){
                        e.printStackTrace();

                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }

                }else{
                    response.close();
                    // Closes the unread body before reporting the HTTP status message.
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }

            }
        });
    }


    //保存地址
    public void saveAddress(){
        // Shows loading before the POST, as loadAddress does.
        handler.sendEmptyMessage(0);

        userId = (String) AppSharePreferenceMgr.get(context,"user_id","");

        String url = "https://app.example/V2/User/address";

        Log.i("url",url);

        OkHttpClient okHttpClient = new OkHttpClient();

        // Form-encoded body with the user id and the current text of all three fields, which the
        // submit listener has already checked are not empty.
        FormBody requestBody = new FormBody.Builder()
                .add("user_id",userId)
                .add("name_zhens",nameEdit.getText().toString())
                .add("phone",phoneEdit.getText().toString())
                .add("delivery",addressEdit.getText().toString())
                .build();

        Request request = new Request.Builder().url(url).post(requestBody).build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                handler.sendEmptyMessage(1);

                if(response.code() == 200){
                    try {

                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        Log.i("jsonObject",jsonObject.toString());

                        if(code == 0){

                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");

                            // Without data, nothing is stored and message 3 does not run, so the
                            // fields keep what the user typed.
                            if(jsonObject2 != null){

                                AppSharePreferenceMgr.put(context,"name_zhens",jsonObject2.optString("name_zhens"));
                                AppSharePreferenceMgr.put(context,"phone",jsonObject2.optString("phone"));
                                AppSharePreferenceMgr.put(context,"delivery",jsonObject2.optString("delivery"));

                            }

                            // The success toast is sent whenever code is 0, ahead of the optional
                            // refill, so it shows even when data is missing.
                            handler.sendMessage(handler.obtainMessage(2,"修改成功"));

                            if(jsonObject2 != null){
                                handler.sendEmptyMessage(3);
                            }
                        }else{
                            handler.sendMessage(handler.obtainMessage(2,msg));
                        }

                    }catch (Exception e){
                        // Any exception while reading or parsing, not only a JSON error, becomes a
                        // toast here.
                        handler.sendMessage(handler.obtainMessage(2,e.getMessage()));
                    }
                }else{
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2,response.message()));
                }

            }
        });

    }

    /**
     * Views are bound before the handler exists so that message 3 finds the EditTexts, and
     * initHandler runs before loadAddress so the load's messages reach the dispatching handler.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f42,container,false);

        bindViews(view);

        initHandler();

        bindSubmitListener();

        loadAddress();

        return view;
    }

    public void bindViews(View v){

        nameEdit = v.findViewById(R.id.editText1);
        phoneEdit = v.findViewById(R.id.editText2);
        addressEdit = v.findViewById(R.id.editText3);
        submitButton = v.findViewById(R.id.button);

    }

    public void initHandler(){

        // The host activity serves as the context for toasts and preference access.
        context = getActivity();

        // Runs on the main thread, where it turns the request callbacks' message codes into
        // loading, toast and field updates.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0://请求开始
                        showLoading();
                        break;

                    case 1://请求结束
                        hideLoading();
                        break;

                    case 2:

                        Toast.makeText(context, (String) msg.obj,Toast.LENGTH_SHORT).show();

                        break;

                    case 3:

                        // Keys that are missing read back as empty strings.
                        nameEdit.setText((String) AppSharePreferenceMgr.get(context,"name_zhens",""));
                        phoneEdit.setText((String) AppSharePreferenceMgr.get(context,"phone",""));

                        // When the stored delivery is the text null, the field is cleared instead
                        // of showing that word; org.json's optString can return that text for a
                        // JSON null value.
                        if(AppSharePreferenceMgr.get(context,"delivery","").equals("null")){
                            addressEdit.setText("");
                        }else {
                            addressEdit.setText((String) AppSharePreferenceMgr.get(context,"delivery",""));
                        }

                        break;
                }
            }
        };
    }

}
