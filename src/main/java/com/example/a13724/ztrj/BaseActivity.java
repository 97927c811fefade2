/*
 * Base activity that builds one loading dialog per screen in onCreate, locks the screen to
 * portrait, keeps the soft keyboard hidden, and dismisses the dialog in onDestroy.
 */
package com.example.a13724.ztrj;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.example.a13724.ztrj.dialog.Loading_view;

public class BaseActivity extends FragmentActivity {
    Loading_view loadingView;

    /**
     * showLoading and hideLoading rely on onCreate having run, because the field is null before
     * that.
     */
    public void hideLoading() {
        loadingView.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingView=new Loading_view(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//不弹键盘
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingView!=null){
            loadingView.dismiss();
        }
    }

    public void showLoading() {
        loadingView.show();
    }
}
