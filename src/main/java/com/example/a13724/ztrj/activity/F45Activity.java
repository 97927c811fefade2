/*
 * Hosts three tabbed pages, each a separate fragment behind a swipeable ViewPager, plus a back
 * button that finishes the activity. initData adds one tab per titles entry, gives the pager an
 * adapter that builds the fragment for each position, and links pager and tabs. A broadcast
 * receiver is registered in initData and unregistered in onDestroy. TabWidthFixer, when called,
 * resizes each tab of a TabLayout to its text width by reading a private field through reflection.
 */
package com.example.a13724.ztrj.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.fragment.F45Fragment;
import com.example.a13724.ztrj.fragment.F46Fragment;
import com.example.a13724.ztrj.fragment.F47Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.lang.reflect.Field;

public class F45Activity extends BaseActivity {

    FlowReceiver receiver;

    RelativeLayout backLayout;
    EnhanceTabLayout tabLayout;
    ViewPager viewPager;

    Context context;
    /**
     * Order must match getItem: index 0 goes with F45Fragment, 1 with F46Fragment, 2 with
     * F47Fragment.
     */
    String[] titles = {"全部", "收入", "支出"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f45);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in initData, which onCreate always reaches first.
        unregisterReceiver(receiver);
    }

    public void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        tabLayout = (EnhanceTabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    public void initData() {

        context = this;
        receiver = new FlowReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("symx");
        registerReceiver(receiver, intentFilter);

        for (int i = 0; i < titles.length; i++) {
            tabLayout.addTab(titles[i]);
        }

        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // Swiping a page moves the selected tab of the inner TabLayout to match.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout.getTabLayout()));
        tabLayout.setupWithViewPager(viewPager);
    }

    public void initListener() {

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The state adapter may destroy off-screen fragments and ask getItem again, so each call
     * returns a new instance.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new F45Fragment();
                case 1:
                    return new F46Fragment();
                case 2:
                    return new F47Fragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching the three titles and the three cases in getItem, so the default
            // branch is not reached through this count.
            return 3;
        }
    }

    public class FlowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class TabWidthFixer {

        /**
         * Posting defers the work until after layout, when the tab text views have real widths.
         */
        public void fixTabWidths(final TabLayout tabLayout) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                        final int margin = DensityUtil.dip2px(tabLayout.getContext(), 10.0f);

                        for (int i = 0; i < mTabStrip.getChildCount(); i++) {

                            View child = mTabStrip.getChildAt(i);

                            // Reads the tab view's private mTextView field. If any tab lacks it,
                            // the exception is caught outside the loop, so the remaining tabs keep
                            // their old sizes.
                            Field field = child.getClass().getDeclaredField("mTextView");
                            field.setAccessible(true);
                            TextView mTextView = (TextView) field.get(child);
                            child.setPadding(0, 5, 0, 5);

                            // Tab width is text width plus 20 px; for example, 80 px of text gives
                            // a 100 px tab with 10 dp margins on each side.
                            int width = mTextView.getWidth() + 20;
                            if (mTextView.getWidth() == 0) {
                                // Measuring with a zero spec, which is UNSPECIFIED, gives the
                                // text's natural width when layout has not sized it yet.
                                mTextView.measure(0, 0);
                                width = mTextView.getMeasuredWidth() + 20;
                            }
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                            params.width = width;
                            params.leftMargin = margin;
                            params.rightMargin = margin;
                            child.setLayoutParams(params);
                            child.invalidate();
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
