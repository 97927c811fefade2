/*
 * Shows and edits the signed-in user's profile: avatar, nickname, delivery text and phone, and can
 * also cancel the account. onCreate binds the views, builds the message Handler, attaches
 * listeners and then loads the profile, so the handler exists before any request posts to it.
 * Profile data is kept in AppSharePreferenceMgr: the load request writes the server's fields there
 * and the UI reads them back. saveProfile compares the edit boxes with those stored values to
 * decide which fields to send. Network callbacks run off the main thread and reach the UI only
 * through handler messages or posted Runnables.
 */
package com.example.a13724.ztrj.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.imageview.Config;
import com.example.a13724.ztrj.imageview.ShowImagesDialog;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.example.a13724.ztrj.utils.DataCleanManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonActivity extends BaseActivity {
    TextView backText;
    TextView saveText;
    TextView pickAvatarText;
    TextView editNicknameText;
    TextView phoneText;
    TextView editDeliveryText;
    RoundedImageView avatarImage;
    EditText nicknameEdit;
    EditText deliveryEdit;

    Context context;
    Handler handler = new Handler();
    /**
     * Full URL of the saved avatar, shown in the full-screen viewer when the avatar is tapped;
     * refreshed after a load or a successful save.
     */
    String headImageUrl;
    /**
     * Paths returned by the image selector. The selector runs in single mode, so at most the first
     * entry is used, and a non-empty list makes saveProfile upload it as the avatar.
     */
    ArrayList<String> selectedImages = new ArrayList<>();
    int editMode = 0;//保存成功后置1，退出时发送F4Fragment广播

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        initViews();
        initHandler();
        bindListeners();
        loadUserInfo();
    }

    /**
     * The back key is consumed here so it follows the same rule as the on-screen back text: a
     * broadcast is sent only when a save has succeeded (editMode 1). Other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {//按了back键
            if(editMode == 0){
                finish();
            }
            else{
                sendBroadcast(new Intent("F4Fragment"));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);//继续执行父类其他点击事件
    }

    public void initViews(){
        backText = (TextView) findViewById(R.id.textView1);
        saveText = (TextView) findViewById(R.id.textView2);
        pickAvatarText = (TextView) findViewById(R.id.textView3);
        editNicknameText = (TextView) findViewById(R.id.textView4);
        phoneText = (TextView) findViewById(R.id.textView5);
        editDeliveryText = (TextView) findViewById(R.id.textView6);
        avatarImage = (RoundedImageView) findViewById(R.id.imageView);
        nicknameEdit = (EditText) findViewById(R.id.editText1);
        deliveryEdit = (EditText) findViewById(R.id.editText2);
    }

    /**
     * Sets a fresh StrictMode VM policy, installs the message handler and records the screen size
     * in Config's static fields. Call it on the main thread before any request so the handler is
     * bound to the UI thread.
     */
    @SuppressLint("NewApi")
    public void initHandler(){
        context = this;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();


        // Codes: 0 show loading, 1 hide loading, 2 toast obj. Code 3 toasts obj, opens
        // LoginActivity with position 1, closes this screen and clears all stored preferences;
        // cancelAccount sends it after a successful cancellation.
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
                        Toast.makeText(context,(String)msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("position", 1);
                        startActivity(intent);
                        finish();
                        AppSharePreferenceMgr.clear(context);
                        break;
                    default:
                        break;
                }
            }
        };
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        Config.EXACT_SCREEN_HEIGHT = m.heightPixels;
        Config.EXACT_SCREEN_WIDTH = m.widthPixels;
    }

    public void bindListeners(){
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode == 0){
                    finish();
                }
                else{
                    sendBroadcast(new Intent("F4Fragment"));
                    finish();
                }
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        pickAvatarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAvatarImage();
            }
        });

        editNicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit boxes stay disabled until their edit link is tapped; saving disables
                // them again. The cursor is put at the end of the existing text.
                nicknameEdit.setEnabled(true);
                nicknameEdit.setSelection(nicknameEdit.getText().toString().length());
            }
        });

        editDeliveryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliveryEdit.setEnabled(true);
                deliveryEdit.setSelection(deliveryEdit.getText().toString().length());
            }
        });

        // Opens the full-screen viewer on the current headImageUrl at index 0. This view is made
        // unclickable once a new image has been picked and becomes clickable again after a
        // successful save.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> imgUrl = new ArrayList<>();
                imgUrl.add(headImageUrl);
                new ShowImagesDialog(context, imgUrl,0).show();
            }
        });
    }

    /**
     * Fetches the profile with the stored user_id and token as query parameters; the logged URL
     * omits the token. On success it clears the app cache, stores the returned fields, then fills
     * the views on the main thread. A non-200 JSON code toasts the message and sends the user to
     * LoginActivity with position 4 after clearing the stored preferences.
     */
    public void loadUserInfo(){
        handler.sendEmptyMessage(0);

        String user_id = (String)AppSharePreferenceMgr.get(context, "user_id","");
        String tokenStr = (String)AppSharePreferenceMgr.get(context, "token","");

        String url = "https://api.service.example/V2/UcWy/saveInfo?user_id="+user_id+"&token="+tokenStr;
        Log.i("url", "https://api.service.example/V2/UcWy/saveInfo?user_id="+user_id);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        // A body that cannot be parsed, or a success response without a data
                        // object, ends in the catch below and its message is toasted.
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            DataCleanManager.clearAllCache(context);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            AppSharePreferenceMgr.put(context, "user_id", dataObject.optString("user_id"));
                            AppSharePreferenceMgr.put(context, "phone", dataObject.optString("phone"));
                            // The server returns a relative image path, so the host is prefixed to
                            // it before storing.
                            AppSharePreferenceMgr.put(context, "head_img", "http://api.service.example" + dataObject.optString("head_img"));
                            AppSharePreferenceMgr.put(context, "name", dataObject.optString("name"));
                            AppSharePreferenceMgr.put(context, "delivery", dataObject.optString("delivery"));

                            // The views are filled inside a Runnable posted to the main-thread
                            // handler, because this callback runs on a background thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    headImageUrl = (String)AppSharePreferenceMgr.get(context, "head_img","");
                                    Glide.with(context).load(headImageUrl).into(avatarImage);
                                    nicknameEdit.setText((String)AppSharePreferenceMgr.get(context, "name",""));
                                    // optString turns a JSON null into the text "null", so that
                                    // case shows an empty delivery box instead.
                                    if(AppSharePreferenceMgr.get(context, "delivery","").equals("null")){
                                        deliveryEdit.setText("");
                                    }
                                    else{
                                        deliveryEdit.setText((String)AppSharePreferenceMgr.get(context, "delivery",""));
                                    }
                                    phoneText.setText((String)AppSharePreferenceMgr.get(context, "phone",""));
                                }
                            });
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 4);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                } else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }


    /**
     * The storage read permission is checked on JELLY_BEAN and later. If it is missing, a
     * permission request is made and the method returns without opening the picker;
     * onRequestPermissionsResult calls it again once the permission is granted. Otherwise the
     * picker opens in single-image mode with camera access, passing the current selection, with
     * request code 1.
     */
    public void pickAvatarImage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //要求用户授予权限
                requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.mis_permission_rationale), PERMISSION_REQUEST_CODE);
            } else {
                MultiImageSelector.create(this).showCamera(true).single().origin(selectedImages).start(this, 1);
            }
        } else {
            MultiImageSelector.create(this).showCamera(true).single().origin(selectedImages).start(this, 1);
        }
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made above.
     */
    protected static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * If the system says a rationale should be shown, a dialog explains it and its OK button makes
     * the request; Cancel just closes it. Otherwise the request is made at once.
     */
    public void requestPermissionWithRationale(final String permission, String rationale, final int requestCode) {
        //是否需要向用户说明申请该权限的原因
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //向用户说明需要授予这个权限的原因
            new AlertDialog.Builder(this).setTitle(R.string.mis_permission_dialog_title).setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PersonActivity.this, new String[]{permission}, requestCode);
                        }
                    }).setNegativeButton(R.string.mis_permission_dialog_cancel, null).create().show();
        } else {
            //否则，直接请求权限
            //重写onRequestPermissionsResult方法处理请求权限回调
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * 处理回调的权限授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this screen's request code is handled here. A grant re-runs pickAvatarImage, and a
        // denial or an empty result does nothing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickAvatarImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the picker started in pickAvatarImage. The picked image is shown at
        // once, but it is sent only when the user saves.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            selectedImages = data.getStringArrayListExtra("select_result");
            Glide.with(context)
                    .load(selectedImages.get(0))
                    .into(avatarImage);
            // Turned off so the viewer, which would show the old headImageUrl, cannot be opened
            // until a save refreshes that URL and turns clicks back on.
            avatarImage.setClickable(false);
        }
    }

    /**
     * Ignores the tapped view and always starts account cancellation.
     */
    public void click(View v){
        cancelAccount();
    }

    /**
     * Requests cancellation for the stored user_id. A JSON code of 200 sends message 3, which logs
     * the user out to LoginActivity; any other code only toasts the server message. Only
     * JSONException is caught here.
     */
    public void cancelAccount(){
        handler.sendEmptyMessage(0);

        String url = "https://api.service.example/cancellation?user_id="+AppSharePreferenceMgr.get(context,"user_id","");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Log.i("url",url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        if (code == 200) {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        } else {
                            handler.sendMessage(handler.obtainMessage(2, msg));
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                }
                else{
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }


    /**
     * Sends user_id and token, plus only the fields that changed. Example: if the stored name is
     * "Tom" and the box still holds "Tom", no nickname part is added, while a changed delivery box
     * adds a delivery part. A picked image is added as an avatar file part.
     */
    public void saveProfile(){
        handler.sendEmptyMessage(0);

        String user_id = (String)AppSharePreferenceMgr.get(context, "user_id","");
        String tokenStr = (String)AppSharePreferenceMgr.get(context, "token","");

        String url = "https://api.service.example/V2/UcWy/saveInfo";
        Log.i("url", url);
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user_id)
                .addFormDataPart("token", tokenStr);
        if(!nicknameEdit.getText().toString().equals((String)AppSharePreferenceMgr.get(context, "name",""))){
            builder.addFormDataPart("nickname", nicknameEdit.getText().toString());
        }
        if(!deliveryEdit.getText().toString().equals((String)AppSharePreferenceMgr.get(context, "delivery",""))){
            builder.addFormDataPart("delivery", deliveryEdit.getText().toString());
        }
        // The selected path serves as both the file to read and the filename in the
        // Content-Disposition header.
        if(selectedImages.size() > 0){
            String pictureUrl = selectedImages.get(0);
            File image = new File(pictureUrl);
            builder.addPart(
                Headers.of("Content-Disposition", "form-data; name=\"avatar\";filename=\"" + pictureUrl + "\""),
                RequestBody.create(MediaType.parse("image/jpg"), image)
            );
            Log.i("picture", pictureUrl);
        }
        MultipartBody body = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(), "UTF-8"));
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // On success the returned avatar, name and delivery replace the stored
                        // values, so the next save compares the boxes against what the server now
                        // holds.
                        if(code == 200){
                            DataCleanManager.clearAllCache(context);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            AppSharePreferenceMgr.put(context, "head_img", "http://api.service.example" + dataObject.optString("head_img"));
                            AppSharePreferenceMgr.put(context, "name", dataObject.optString("name"));
                            AppSharePreferenceMgr.put(context, "delivery", dataObject.optString("delivery"));
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            // Runs on the main thread. It sets editMode to 1 so leaving the screen
                            // broadcasts "F4Fragment", locks both boxes again and lets the avatar
                            // open the viewer on the new URL.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    editMode = 1;
                                    nicknameEdit.setEnabled(false);
                                    deliveryEdit.setEnabled(false);
                                    headImageUrl = (String) AppSharePreferenceMgr.get(context, "head_img", "");
                                    avatarImage.setClickable(true);
                                }
                            });
                        }
                        else {
                            // Any non-200 JSON code is treated as a failed login: the message is
                            // toasted, then the user is sent to LoginActivity with position 1 and
                            // the stored preferences are cleared.
                            handler.sendMessage(handler.obtainMessage(2, msg));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("position", 1);
                                    startActivity(intent);
                                    finish();
                                    AppSharePreferenceMgr.clear(context);
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                }
                else{
                    // For a non-200 HTTP status the response is closed without reading the body,
                    // and its status text is toasted.
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }
}
