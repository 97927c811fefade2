/*
 * Shows a sharing menu from which the user can open the promotion list screen or share a per-user
 * registration link through ShareSDK. The link goes to WeChat friends, WeChat Moments or QQ.
 * onCreate calls bindViews, initData and initListeners in that order. initData must run before any
 * share, because it replaces the default shareUrl with the link built from the stored user id. It
 * also registers a receiver for the "wddd" action, which onDestroy unregisters. Each share method
 * builds fresh Platform.ShareParams, attaches a listener that only writes the outcome to the log,
 * and hands the params to the chosen platform.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.utils.AppSharePreferenceMgr;

import java.util.HashMap;

public class F42Activity extends BaseActivity {


    WddReceiver receiver;//广播
    RelativeLayout backLayout;//返回部局
    RelativeLayout promoteLayout;//我的推广
    RelativeLayout wechatLayout;//微信
    RelativeLayout momentsLayout;//微信朋友圈
    RelativeLayout qqLayout;//qq
    /**
     * Only a default. initData overwrites it before initListeners attaches any handler that could
     * share it.
     */
    String shareUrl = "http://app.training.example/shareApp.html#";
    /**
     * Remote image for the QQ and QQ Zone shares, which take an image URL. The WeChat shares send
     * a bitmap decoded from a bundled drawable instead.
     */
    String shareImageUrl = "https://images.example/share/9.png";
    Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f42);

        bindViews();//初始化UI
        initData();//初始化数据
        initListeners();//初始化事件
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    //准备UI
    public void bindViews(){
        backLayout = findViewById(R.id.relativeLayout1);
        promoteLayout = findViewById(R.id.relativeLayout2);
        wechatLayout = findViewById(R.id.relativeLayout3);
        momentsLayout = findViewById(R.id.relativeLayout4);
        qqLayout = findViewById(R.id.relativeLayout5);
    }

    //准备数据
    public void initData(){
        context = this;
        // The value stored under "user_id" (default "") is appended directly to the path with no
        // separator. A different stored id therefore produces a different shared link.
        shareUrl = "https://www.training.example/register"+AppSharePreferenceMgr.get(context,"user_id","");
        Log.i("lj", shareUrl);
        receiver = new WddReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wddd");
        // Paired with unregisterReceiver in onDestroy. That call throws IllegalArgumentException
        // for a receiver that was never registered, so this step must not be removed on its own.
        registerReceiver(receiver,intentFilter);
    }

    //给页面的控件设置点击事件
    public void initListeners() {

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view){
                finish();
            }
        });

        promoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the promotion list on top of this screen, which stays on the back stack,
                // so returning from the list lands here again.
                Intent intent = new Intent(context, F43Activity.class);
                startActivity(intent);
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWechat();
            }
        });

        momentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWechatMoments();
            }
        });

        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToQQ();
            }
        });

    }

    //分享微信
    public void shareToWechat(){
        // The friend share carries a title, a description, the link and a locally decoded bitmap.
        // The share type value is passed to ShareSDK as is.
        Platform.ShareParams wechatParams = new Platform.ShareParams();
        wechatParams.setShareType(4);
        wechatParams.setTitle("示例学堂培训");
        wechatParams.setText("示例学堂-为您提供专业学习资源");
        wechatParams.setUrl(shareUrl);
        Bitmap bmp= BitmapFactory.decodeResource(getResources(),R.drawable.fenx);
        wechatParams.setImageData(bmp);//实例化分享图片，本地图片
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);//微信好友
        // Success, error and cancel are only logged under the "wechat" tag; the UI shows no result
        // to the user.
        wechat.setPlatformActionListener(new PlatformActionListener() {//设置分享操作监听回调
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {//分享完成
                Log.i("wechat", platform.getName() + " " + i + " " + hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {//分享出错
                Log.i("wechat", platform.getName() + " " + i + " " + throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {//分享取消
                Log.i("wechat", platform.getName() + " " + i);
            }
        });
        // The outcome of this call is reported only through the listener set just above.
        wechat.share(wechatParams);//调取分享选项
    }

    //分享微信朋友圈
    public void shareToWechatMoments(){

        // Same as the friend share except that no description text is set.
        Platform.ShareParams momentsParams = new Platform.ShareParams();
        momentsParams.setTitle("示例学堂培训");
        momentsParams.setShareType(4);
        momentsParams.setUrl(shareUrl);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fenx);
        momentsParams.setImageData(bmp);
        Platform moments = ShareSDK.getPlatform(WechatMoments.NAME);
        // Uses the same "wechat" log tag as the friend share, so their log lines differ only in
        // platform.getName().
        moments.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.i("wechat", platform.getName() + " " + i + " " + hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("wechat", platform.getName() + " " + i + " " + throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("wechat", platform.getName() + " " + i);
            }
        });
        moments.share(momentsParams);
    }

    //分享QQ好友
    public void shareToQQ(){
        // The QQ share puts the link in both the title URL and the site URL, and uses the remote
        // image URL instead of a bitmap.
        Platform.ShareParams qqParams = new Platform.ShareParams();
        qqParams.setTitle("示例学堂培训");
        qqParams.setTitleUrl(shareUrl);
        qqParams.setText("示例学堂-为您提供专业学习资源");
        qqParams.setImageUrl(shareImageUrl);
        qqParams.setSite("示例学堂");
        qqParams.setSiteUrl(shareUrl);
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.i("qq", platform.getName() + " " + i + " " + hashMap);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.i("qq", platform.getName() + " " + i + " " + throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qq", platform.getName() + " " + i);
            }
        });
        qq.share(qqParams);
    }

    //分享QQ空间
    public void shareToQZone(){
        // Builds the same fields as shareToQQ but sends them to the QQ Zone platform, logging
        // under the "qzone" tag.
        Platform.ShareParams qzoneParams = new Platform.ShareParams();
        qzoneParams.setTitle("示例学堂培训");
        qzoneParams.setTitleUrl(shareUrl);
        qzoneParams.setText("示例学堂-为您提供专业学习资源");
        qzoneParams.setImageUrl(shareImageUrl);
        qzoneParams.setSite("示例学堂");
        qzoneParams.setSiteUrl(shareUrl);
        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i1, HashMap hashMap) {
                Log.i("qzone",platform.getName() + " " + i1 + " " + hashMap);
            }

            @Override
            public void onError(Platform platform, int i1, Throwable throwable) {
                Log.i("qzone",platform.getName() + " " + i1 + " " + throwable);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i("qzone",platform.getName() + " " + i );
            }
        });
        qzone.share(qzoneParams);
    }

    //接收wddd广播，不做处理
    public class WddReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
