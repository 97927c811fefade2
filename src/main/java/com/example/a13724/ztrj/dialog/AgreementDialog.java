/*
 * Builds a dialog from any layout id and shows it from the constructor, so creating the object is
 * enough to display it; cancelable controls whether the back key dismisses it.
 */
package com.example.a13724.ztrj.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 用户协议和隐私政策弹窗：用给定的布局，创建后就显示
 */
public class AgreementDialog extends Dialog {

    public AgreementDialog(Context context, boolean cancelable, int layoutResId) {
        super(context);
        setContentView(layoutResId);
        setCancelable(cancelable);
        show();
    }
}
