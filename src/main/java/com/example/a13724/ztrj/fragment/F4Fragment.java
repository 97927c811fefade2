/*
 * Builds the profile tab. onCreateView inflates the layout, binds its rows, registers a receiver
 * and handler, then wires each row to open another activity, show a share sheet or confirm logout.
 * A broadcast with action "F4Fragment" makes ProfileReceiver refill the avatar, name and phone
 * from AppSharePreferenceMgr. Logout sends an OkHttp GET and reports back only through integer
 * message codes to handler, which shows or hides loading, toasts text, or clears preferences and
 * opens LoginActivity. Each of the four shareTo methods builds ShareSDK parameters for one
 * platform and closes bottomSheet when that platform reports completion.
 */
package com.example.a13724.ztrj.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Callback;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.activity.CollectActivity;
import com.example.a13724.ztrj.activity.F41Activity;
import com.example.a13724.ztrj.activity.F42Activity;
import com.example.a13724.ztrj.activity.F44Activity;
import com.example.a13724.ztrj.activity.LSActivity;
import com.example.a13724.ztrj.activity.LoginActivity;
import com.example.a13724.ztrj.activity.PWD1Activity;
import com.example.a13724.ztrj.activity.PersonActivity;
import com.example.a13724.ztrj.activity.UrlActivity;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.szysky.customize.siv.SImageView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Only handler, shareUrl and shareImageUrl have initial values; every other field stays null until
 * onCreateView runs bindViews and initReceiverAndHandler, so no listener or receiver callback can
 * work before that.
 */
public class F4Fragment extends BaseFragment{

    BottomSheetLayout bottomSheet;
    LinearLayout personLayout,collectLayout,historyLayout,favoriteLayout,passwordLayout,
            orderLayout,layout7,layout8,shareLayout,logoutLayout,privacyLayout;
    SImageView avatarView;
    TextView nameText, phoneText;
    Context context;
    ProfileReceiver profileReceiver;
    /**
     * This plain Handler is replaced by the subclass built in initReceiverAndHandler. Only that
     * subclass acts on message codes 0 to 3, so logout must not run before onCreateView.
     */
    Handler handler = new Handler();
    /**
     * Used as the title URL, site URL and page URL in the shares, and copied as plain text by the
     * copy-link row.
     */
    String shareUrl = "http://app.training.example/shareApp.html#";
    /**
     * Remote image for the QQ and QZone shares only; the two Wechat shares send a decoded drawable
     * instead.
     */
    String shareImageUrl = "https://hmls.hfbank.com.cn/hfapp-api/9.png";

    private void showShareSheet() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("分享");
        oks.setTitleUrl("http://sharesdk.cn");
        oks.setText("我是分享文本");
        oks.setImagePath("/sdcard/test.jpg");
        oks.setUrl("http://sharesdk.cn");
        oks.setComment("我是测试评论文本");
        oks.show(context);
    }

    /**
     * 初始化handler和receiver
     */
    public void initReceiverAndHandler(){
        // The hosting activity. Most click listeners, both dialogs and the unregister in onDestroy
        // go through this field.
        context = getActivity();
        //广播接收者
        profileReceiver = new ProfileReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //设置广播接收者action
        intentFilter.addAction("F4Fragment");
        //动态注册广播接收者
        context.registerReceiver(profileReceiver, intentFilter);
        // Created with no Looper argument while onCreateView runs on the main thread, so messages
        // are handled on the main thread. The OkHttp callbacks in logout touch the UI only by
        // posting here.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 0 shows loading, 1 hides it, 2 toasts msg.obj, and 3 toasts msg.obj and
                // ends the session; any other code is ignored. For a logout whose HTTP status is
                // 200 with a parsable body, the sequence is 0, then 1, then 3.
                switch (msg.what){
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
                        Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        // Clears the stored user preferences before LoginActivity is started with
                        // the int extra position = 4.
                        AppSharePreferenceMgr.clear(context);
                        Intent intent2 = new Intent(context, LoginActivity.class);
                        intent2.putExtra("position",4);
                        startActivity(intent2);
                        break;
                }
            }
        };
    }

    /**
     * 初始化所有点击事件
     */
    public void setClickListeners(){
        //个人信息
        personLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, PersonActivity.class));
            }
        });
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // collectLayout and favoriteLayout open the same CollectActivity and differ only
                // in the String extra position: "2" here and "1" below. These are Strings, unlike
                // the int 4 sent to LoginActivity.
                Intent intent = new Intent(context, CollectActivity.class);
                intent.putExtra("position", "2");
                context.startActivity(intent);
            }
        });
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LSActivity.class);
                context.startActivity(intent);
            }
        });
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CollectActivity.class);
                intent.putExtra("position", "1");
                context.startActivity(intent);
            }
        });
        //修改密码
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PWD1Activity.class);
                // The title extra is the only thing passed; PWD1Activity receives no user data
                // from here.
                intent.putExtra("title", "修改密码");
                context.startActivity(intent);
            }
        });
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F41Activity.class);
                context.startActivity(intent);
            }
        });
        layout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F42Activity.class);
                context.startActivity(intent);
            }
        });
        layout8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, F44Activity.class);
                context.startActivity(intent);
            }
        });
        //分享
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share sheet is inflated fresh on every tap, with a null parent, and its
                // listeners are attached before bottomSheet.showWithSheetView(linearLayout) receives it.
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_1_2, null);
                // dialog_1_2 must contain relativeLayout1 to relativeLayout5 and button. A missing
                // id gives null, and the setOnClickListener call below would throw.
                RelativeLayout relativeLayout1 = linearLayout.findViewById(R.id.relativeLayout1);
                RelativeLayout relativeLayout2 = linearLayout.findViewById(R.id.relativeLayout2);
                RelativeLayout relativeLayout3 = linearLayout.findViewById(R.id.relativeLayout3);
                RelativeLayout relativeLayout4 = linearLayout.findViewById(R.id.relativeLayout4);
                RelativeLayout relativeLayout5 = linearLayout.findViewById(R.id.relativeLayout5);
                Button button = linearLayout.findViewById(R.id.button);

                // Rows 1 to 4 start the Wechat, WechatMoments, QQ and QZone shares. The sheet
                // stays open until that platform's onComplete dismisses it.
                relativeLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToWechat();
                    }
                });
                relativeLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToWechatMoments();
                    }
                });
                relativeLayout3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQq();
                    }
                });
                relativeLayout4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQZone();
                    }
                });
                relativeLayout5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row 5 copies shareUrl to the clipboard under a plain-text label and
                        // closes the sheet at once, with no platform callback involved.
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("APP应用宝下载地址", shareUrl);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show();
                        bottomSheet.dismissSheet();
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheet.dismissSheet();
                    }
                });
                bottomSheet.showWithSheetView(linearLayout);
            }
        });
        //退出登录
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout is never called straight from the row; it only runs from the confirm text
                // in showLogoutDialog.
                showLogoutDialog();
            }
        });
        //隐私协议
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UrlActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url","https://app.training.example/Policy");
                // This row uses the fragment's own startActivity, not context.startActivity as the
                // other rows do.
                startActivity(intent);
            }
        });
    }

    /**
     * 退出登录，清空保存的用户信息
     */
    public void logout(){
        // Message 0 shows loading before the request. Every path through the callbacks below sends
        // 1 first, so the indicator is hidden whatever the outcome.
        handler.sendEmptyMessage(0);
        // user_id is read with an empty-string default. With no saved id, the request still goes
        // out with an empty user_id parameter.
        String url = "https://app.training.example/V2/UcWy/logout?user_id=" + AppSharePreferenceMgr.get(context, "user_id", "");
        Log.i("url", url);
        // A new OkHttpClient is built for each logout. The call is enqueued, so logout returns at
        // once and the result arrives on an OkHttp thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure hides loading, then toasts the exception message; code 3 is not
                // sent, so the session is kept.
                handler.sendEmptyMessage(1);
                handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.sendEmptyMessage(1);
                // Only HTTP 200 reads the body as UTF-8 JSON. Any other status closes the response
                // and toasts its reason phrase through code 2, which keeps the session.
                if (response.code() == 200){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.body().bytes(),"UTF-8"));
                        // optInt and optString give 0 and an empty string when the keys are
                        // absent, instead of throwing.
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        Log.i("jsonObject", jsonObject.toString());
                        // Both branches post code 3, so any body that parses ends the local
                        // session and toasts msg whatever the server's code is. For example,
                        // {"code":500,"msg":"x"} still clears preferences and opens LoginActivity.
                        if (code == 200){
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }else {
                            handler.sendMessage(handler.obtainMessage(3, msg));
                        }
                    } catch (Exception e) {
                        // Parse failures, including a body that is not JSON, toast the exception
                        // message through code 2 and do not end the session.
                        handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
                    }
                }else {
                    response.close();
                    handler.sendMessage(handler.obtainMessage(2, response.message()));
                }
            }
        });
    }

    /**
     * 分享弹窗-QQ
     */
    public void shareToQq(){
        // QQ and QZone get the same six fields: title, text, site name, shareUrl as both title URL
        // and site URL, and shareImageUrl as a remote image.
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("启航学堂培训");
        sp.setTitleUrl(shareUrl);
        sp.setText("启航学堂-为您提供专业学习资源");
        sp.setImageUrl(shareImageUrl);
        sp.setSite("启航学堂");
        sp.setSiteUrl(shareUrl);

        // The listener is attached before share(sp) is called, so the outcome of this share
        // reaches it.
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.i("qq",platform.getName()+" "+i+" "+hashMap);
                // Only a completed share calls bottomSheet.dismissSheet(); errors and cancels are only
                // logged, so the sheet is left as it was.
                bottomSheet.dismissSheet();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("qq",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qq",platform.getName()+" "+i);
            }
        });
        qq.share(sp);
    }

    /**
     * 分享弹窗-QQ空间
     */
    public void shareToQZone(){
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("启航学堂培训");
        sp.setTitleUrl(shareUrl);
        sp.setText("启航学堂-为您提供专业学习资源");
        sp.setImageUrl(shareImageUrl);
        sp.setSite("启航学堂");
        sp.setSiteUrl(shareUrl);

        // Same flow as shareToQq but for QZone.NAME. Only onComplete closes the sheet.
        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("qzone",platform.getName()+" "+i+" "+hashMap);
                bottomSheet.dismissSheet();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("qzone",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qzone",platform.getName()+" "+i);
            }
        });
        qzone.share(sp);
    }

    /**
     * 分享弹框-微信好友
     */
    public void shareToWechat(){
        Platform.ShareParams wechat = new Platform.ShareParams();
        // SHARE_WEBPAGE makes this a link share pointing at shareUrl. The decoded bitmap is sent
        // as image data in place of shareImageUrl.
        wechat.setShareType(Platform.SHARE_WEBPAGE);
        wechat.setTitle("启航学堂培训");
        wechat.setText("启航学堂-为您提供专业学习资源");
        wechat.setUrl(shareUrl);
        // The bitmap is decoded from resources on each share, obtained through getResources().
        wechat.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.fenx));

        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("wechat",platform.getName()+" "+i+" " +hashMap);
                bottomSheet.dismissSheet();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("wechat",platform.getName()+" "+i+" " +throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("wechat",platform.getName()+" "+i);
            }
        });
        platform.share(wechat);
    }

    /**
     * 分享弹窗-微信朋友圈
     */
    public void shareToWechatMoments(){
        Platform.ShareParams sp = new Platform.ShareParams();
        // Unlike shareToWechat, no text is set here; title, URL and bitmap make up the Moments
        // share.
        sp.setTitle("启航学堂培训");
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(shareUrl);
        sp.setImageData(BitmapFactory.decodeResource(getResources(), R.drawable.fenx));

                Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        wechatMoments.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap hashMap) {
                Log.i("wechat",platform.getName()+" "+i+" "+hashMap);
                bottomSheet.dismissSheet();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("wechat",platform.getName()+" "+i+" "+throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("wechat",platform.getName()+" "+i);
            }
        });
        wechatMoments.share(sp);
    }

    @Override
    public void onDestroy() {
        // The unregister below relies on onCreateView having run, since that is where context and
        // profileReceiver are set.
        super.onDestroy();
        //注销广播
        context.unregisterReceiver(profileReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_f4, container, false);
        // Order matters. bindViews fills the view fields that setClickListeners and
        // ProfileReceiver use, and initReceiverAndHandler sets context before any listener can
        // need it.
        bindViews(view);
        initReceiverAndHandler();
        setClickListeners();
        return view;
    }

    //绑定控件
    public void bindViews(View view){

        // Fields are matched to ids linearLayout1 to linearLayout10 plus the privacy row. Changing
        // an id here changes which row opens which screen.
        bottomSheet = view.findViewById(R.id.bottomSheetLayout);
        personLayout = view.findViewById(R.id.linearLayout1);
        collectLayout = view.findViewById(R.id.linearLayout2);
        historyLayout = view.findViewById(R.id.linearLayout3);
        favoriteLayout = view.findViewById(R.id.linearLayout4);
        passwordLayout = view.findViewById(R.id.linearLayout5);
        orderLayout = view.findViewById(R.id.linearLayout6);
        layout7 = view.findViewById(R.id.linearLayout7);
        layout8 = view.findViewById(R.id.linearLayout8);
        shareLayout = view.findViewById(R.id.linearLayout9);
        logoutLayout = view.findViewById(R.id.linearLayout10);
        privacyLayout = view.findViewById(R.id.linearLayout_privacy_agreement);

        // Avatar, name and phone views are written only by ProfileReceiver; nothing fills them
        // when the view is first created.
        avatarView = view.findViewById(R.id.sImageView);
        nameText = view.findViewById(R.id.textView1);
        phoneText = view.findViewById(R.id.textView2);
    }

    /**退出弹窗*/
    public void showLogoutDialog(){
        // A new Dialog and layout are built on each tap, so nothing carries over between
        // confirmations.
        final Dialog dialog = new Dialog(context);
        final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog, null);
        ImageView imageView = linearLayout.findViewById(R.id.imageView);
        TextView textView1 = linearLayout.findViewById(R.id.textView1);
        TextView textView2 = linearLayout.findViewById(R.id.textView2);
        TextView textView3 = linearLayout.findViewById(R.id.textView3);

        imageView.setImageResource(R.drawable.zhongtianruijin);
        textView1.setText("退出登录?");
        textView2.setText("确定");
        textView3.setText("取消");
        //确定
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout returns right after enqueueing its request, so the dialog closes at once
                // while the loading shown by code 0 stays up until a reply or failure arrives.
                logout();
                dialog.dismiss();
            }
        });
        //取消
        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(linearLayout);
        dialog.show();
    }

    /**
     * An inner, non-static class, so onReceive can write to the fragment's avatarView, nameText
     * and phoneText. The intent's extras are never read; the action alone triggers a reload from
     * preferences.
     */
    public class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Empty-string defaults mean a missing avatar URL hands setImageUrls an empty string,
            // with the white drawable as both the loading and the error image.
            String avatar = (String)AppSharePreferenceMgr.get(context, "head_img", "");
            avatarView.setErrPicResID(R.drawable.white).setLoadingResID(R.drawable.white).setImageUrls(avatar);
            nameText.setText((String)AppSharePreferenceMgr.get(context,"name",""));
            // A missing phone leaves only the "账号:" prefix, because the empty default is appended
            // as is.
            phoneText.setText("账号:" + AppSharePreferenceMgr.get(context,"phone",""));
        }
    }
}
