/*
 * Hosts two tabs over a pager whose first page is F21Fragment and whose second is F22Fragment.
 * Each tab click restyles both tabs, moves the pager, and tapping the second tab also broadcasts
 * "get" so F22Fragment's receiver reloads its chapter data. The pager's offscreen limit of 2
 * covers both pages, so both are created and kept.
 */
package com.example.a13724.ztrj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.example.a13724.ztrj.BaseFragment;
import com.example.a13724.ztrj.R;
import com.example.a13724.ztrj.view.NoScrollViewPager;

public class F2Fragment extends BaseFragment {

    RadioButton tab1Button, tab2Button;
    View indicator1, indicator2;
    NoScrollViewPager viewPager;
    Context context;
    Adapter pagerAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_f2, container, false);
        initViews(view);
        // initData runs after initViews because it configures the views bound there.
        initData();
        setListeners();
        return view;
    }

    public void initViews(View view) {
        tab1Button = (RadioButton) view.findViewById(R.id.radioButton1);
        tab2Button = (RadioButton) view.findViewById(R.id.radioButton2);
        indicator1 = view.findViewById(R.id.view1);
        indicator2 = view.findViewById(R.id.view2);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.viewPager2);
    }

    public void initData() {
        context = getActivity();
        // Passing 0 removes the radio buttons' check drawable, leaving text plus an indicator
        // view.
        tab1Button.setButtonDrawable(0);
        tab2Button.setButtonDrawable(0);
        pagerAdapter = new Adapter(getChildFragmentManager());
        viewPager.setNoScroll(true);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of 2 keeps both pages attached while the other is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
    }

    public void setListeners() {
        tab1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener sets the colors and indicators of both tabs, so exactly one tab
                // looks active after any click.
                tab1Button.setTextColor(context.getResources().getColor(R.color.app_blue));
                indicator1.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
                tab2Button.setTextColor(context.getResources().getColor(R.color.app_black));
                indicator2.setVisibility(View.GONE);
            }
        });
        tab2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1Button.setTextColor(context.getResources().getColor(R.color.app_black));
                indicator1.setVisibility(View.GONE);
                viewPager.setCurrentItem(1);
                tab2Button.setTextColor(context.getResources().getColor(R.color.app_blue));
                indicator2.setVisibility(View.VISIBLE);
                // Sent on every tap of the second tab, so each visit to it triggers a fresh bank
                // load.
                context.sendBroadcast(new Intent("get"));
            }
        });
    }

    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new F21Fragment();
                case 1:
                    return new F22Fragment();
                default:
                    break;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
