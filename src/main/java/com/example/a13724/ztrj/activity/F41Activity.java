/*
 * Hosts a four-page swiping screen of fragments under a custom tab strip. It closes itself when
 * the back area is tapped or when a broadcast with the action "finish" arrives. onCreate runs
 * bindViews, then initData, then initListeners, because the later two use the views the first one
 * looks up. initData registers the receiver that onDestroy unregisters, adds one tab per title,
 * gives the pager an adapter whose page count is the title count, and links pager and tabs both
 * ways. A nested helper can resize each tab of a standard TabLayout to its label width after
 * layout.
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
import com.example.a13724.ztrj.fragment.F41Fragment;
import com.example.a13724.ztrj.fragment.F42Fragment;
import com.example.a13724.ztrj.fragment.F43Fragment;
import com.example.a13724.ztrj.fragment.F44Fragment;
import com.example.a13724.ztrj.framelayout.EnhanceTabLayout;
import com.example.a13724.ztrj.utils.DensityUtil;

import java.lang.reflect.Field;

public class F41Activity extends BaseActivity {
    /**
     * The array length sets both the number of tabs added in initData and the page count MyAdapter
     * reports. A title added without a matching case in getItem would give a position whose
     * fragment is null.
     */
    String[] tabTitles = {"全部订单","已完成订单","未完成订单", "我的地址"};
    ViewPager viewPager;
    EnhanceTabLayout tabLayout;
    Context context;
    /**
     * Created and registered in initData and unregistered in onDestroy. Because it is an inner
     * class, it keeps a reference to this activity while registered.
     */
    FinishReceiver receiver;
    RelativeLayout backLayout; //返回部局


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_f41);

        bindViews();
        initData();
        initListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData. Skipping it would leave the receiver, and
        // through it this activity, registered after destruction.
        unregisterReceiver(receiver);
    }

    public void bindViews(){
        backLayout = findViewById(R.id.relativeLayout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

    }

    public void initData(){
        context = this;
        receiver = new FinishReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish");
        // From here on, any broadcast sent with the action "finish" closes this screen through
        // FinishReceiver.
        registerReceiver(receiver, intentFilter);

        // 设置Tab标题
        for (int i = 0; i < tabTitles.length; i++) {
            // Tabs are added in title order, so tab i always matches the page that
            // MyAdapter.getItem(i) builds.
            tabLayout.addTab(tabTitles[i]);
        }
        // 给ViewPager设置适配器
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        // 将TabLayout和ViewPager进行关联，让两者联动起来
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout.getTabLayout()));
        // 设置Tablayout的Tab点击事件
        tabLayout.setupWithViewPager(viewPager);
    }



    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Closes the activity for every intent delivered to it; the filter built in initData limits
     * those to the "finish" action.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }



    /**
     * FragmentStatePagerAdapter calls getItem only when it needs a new fragment for a position,
     * and it may discard off-screen pages while keeping their saved state.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        // 产生每一页
        @Override
        public Fragment getItem(int position) {
            // Maps positions 0 to 3 to the four fragments in tab order; any other position falls
            // through to null.
            switch (position){
                case 0:
                    return new F41Fragment();

                case 1:
                    return new F42Fragment();

                case 2:
                    return new F43Fragment();

                case 3:
                    return new F44Fragment();
            }
            return null;
        }

        // 页数
        @Override
        public int getCount() {
            return tabTitles.length;
        }

    }


    /**
     * Sizes each tab of a standard TabLayout to its label width plus 20 px, with a 10 dp margin on
     * each side.
     */
    public class TabWidthAdjuster{

        public void adjustTabWidths(TabLayout tabLayout){
            // Posting defers the work until the tab layout is attached and laid out, so its child
            // tab views exist and label widths are more likely to be known.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        // 获得TabLayout下所有子Tab的父布局
                        LinearLayout rootllLayout = (LinearLayout) tabLayout.getChildAt(0);
                        int DPValue=10;
                        // Converted with DensityUtil so that the side margins scale with screen
                        // density instead of being fixed pixels.
                        int marginWidth = DensityUtil.dip2px(tabLayout.getContext(),DPValue);
                        // 遍历所有子Tab布局，调整大小
                        for (int i=0; i<rootllLayout.getChildCount(); i++) {
                            View childTab = rootllLayout.getChildAt(i);
                            // 通过Java反射获得TextView

                            Field mTextViewGet = childTab.getClass().getDeclaredField("mTextView");
                            // The label field of each tab view is private, so it is read through
                            // reflection. If the field is missing, the NoSuchFieldException stops
                            // the whole loop, and this tab and all later ones keep their size.
                            mTextViewGet.setAccessible(true);

                            TextView mTextView = (TextView) mTextViewGet.get(childTab);

                            // 通过TextView的大小决定子Tab的大小
                            childTab.setPadding(0,5,0,5);
                            // Adds 20 px of slack to the label width; for example, a 120 px label
                            // gives a 140 px tab.
                            int width = mTextView.getWidth()+20;

                            // A zero width means the label has not been laid out yet, so it is
                            // measured with unspecified specs (0, 0) to get its natural width
                            // instead.
                            if (mTextView.getWidth() == 0 ) {
                                mTextView.measure(0,0);
                                width = mTextView.getMeasuredWidth()+20;
                            }

                            // 根据TextView宽度调整Tab的大小
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childTab.getLayoutParams();
                            // The width and both margins are written into the tab's existing
                            // LinearLayout params; calling setLayoutParams then requests a new
                            // layout pass.
                            layoutParams.width = width;
                            layoutParams.leftMargin= marginWidth;
                            layoutParams.rightMargin= marginWidth;
                            childTab.setLayoutParams(layoutParams);
                            childTab.invalidate();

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
