/*
 * Stand-in for donkingliang's CustomBanner (not served): a pager of the pages that a ViewCreator makes for the
 * given data, turning to the next page (and from the last back to the first) every given number of milliseconds.
 */
package com.donkingliang.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages sit in a plain ViewPager that stops at its last page, so the turn from the last page to
 * the first runs back across every page, and no indicator dots are drawn. Donkingliang's banner
 * loops without end and offers indicators.
 */
public class CustomBanner<T> extends FrameLayout {
    private final ViewPager pager;
    private long turningTime;

    public interface ViewCreator<T> {
        View createView(Context context, int position);

        void updateUI(Context context, View view, int position, T data);
    }

    private final Runnable turning = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            }
            postDelayed(this, turningTime);
        }
    };

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CustomBanner<T> setPages(final ViewCreator<T> creator, List<T> data) {
        final List<T> pages = new ArrayList<>(data);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = creator.createView(getContext(), position);
                creator.updateUI(getContext(), page, position, pages.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return this;
    }

    public CustomBanner<T> startTurning(long turningTime) {
        this.turningTime = turningTime;
        removeCallbacks(turning);
        postDelayed(turning, turningTime);
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(turning);
    }
}
