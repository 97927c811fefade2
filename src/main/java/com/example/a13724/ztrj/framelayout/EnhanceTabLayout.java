/*
 * Wraps a TabLayout built in code and sized to fill this frame, and lets callers add titled tabs
 * or tie tab clicks to a ViewPager.
 */
package com.example.a13724.ztrj.framelayout;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 包着一个TabLayout：addTab加带标题的tab，setupWithViewPager让点tab切到对应页面（不清掉已加的tab）
 */
public class EnhanceTabLayout extends FrameLayout {
    private final TabLayout tabLayout;

    public EnhanceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabLayout = new TabLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addTab(String title) {
        tabLayout.addTab(tabLayout.newTab().setText(title));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        // Only tab-to-page is wired: picking a tab sets the pager's current item, but swiping
        // pages does not move the tab selection, and each call adds one more listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
