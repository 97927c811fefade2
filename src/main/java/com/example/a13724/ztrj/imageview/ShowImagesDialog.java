/*
 * Full-screen image viewer: a ViewPager whose adapter builds one ImageView per URL, loads the
 * image with Glide, and closes the dialog on any tap.
 */
package com.example.a13724.ztrj.imageview;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 全屏查看大图，左右滑动切换，点击关闭
 */
public class ShowImagesDialog extends Dialog {

    public ShowImagesDialog(final Context context, final List<String> imageUrls, int startIndex) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The size is read from the caller's list on each call; the list is not copied.
                return imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(context);
                Glide.with(context).load(imageUrls.get(position)).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pairs with the addView in instantiateItem, so a page that leaves the pager's
                // kept range also leaves the container.
                container.removeView((View) object);
            }
        });
        // The pager is sized from Config, so its width and height are 0 unless the opening page
        // wrote them first.
        setContentView(viewPager, new ViewGroup.LayoutParams(Config.EXACT_SCREEN_WIDTH, Config.EXACT_SCREEN_HEIGHT));
        // Called after the adapter is set so that the start page applies; ViewPager clamps the
        // index into range, so 7 with three URLs opens the third image.
        viewPager.setCurrentItem(startIndex);
    }
}
