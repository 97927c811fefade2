/*
 * Stand-in for daimajia's SwipeLayout (not served): the type that the swipe item manager
 * interface com.daimajia.swipe.d.b_2 names. Nothing in the app lays it out or calls it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
