/*
 * Stand-in for flipboard's BottomSheetLayout (not served): a FrameLayout around the screen's content that
 * shows a sheet view at its bottom over a dimmed backdrop; a tap on the backdrop dismisses it.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The sheet appears and goes at once, without the slide animation, peek state or dragging of
 * flipboard's layout.
 */
public class BottomSheetLayout extends FrameLayout {
    private View backdrop;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showWithSheetView(View sheet) {
        dismissSheet();
        backdrop = new View(getContext());
        backdrop.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        backdrop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams given = sheet.getLayoutParams();
        LayoutParams params = new LayoutParams(given != null ? given.width : LayoutParams.MATCH_PARENT,
                given != null ? given.height : LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        sheetView = sheet;
        addView(sheet, params);
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(backdrop);
            removeView(sheetView);
            sheetView = null;
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }
}
