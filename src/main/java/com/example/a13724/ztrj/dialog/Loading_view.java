/*
 * Progress dialog that ignores taps outside it; cancelable keeps its default, so the back key can
 * still dismiss it.
 */
package com.example.a13724.ztrj.dialog;

import android.app.Dialog;
import android.content.Context;

import com.example.a13724.ztrj.R;

/**
 * 加载中对话框：居中的转圈进度条
 */
public class Loading_view extends Dialog {

    public Loading_view(Context context) {
        super(context);
        setContentView(R.layout.loading_view);
        setCanceledOnTouchOutside(false);
    }
}
