/*
 * TextView subclass with only the two-argument inflation constructor, for use from layout XML.
 */
package com.example.a13724.ztrj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 角标：显示一段短文字
 */
public class CornerLabelView extends TextView {

    public CornerLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
