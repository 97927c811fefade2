/*
 * Stand-in for SImageView (not served): an image view that shows the first of the given image URLs, loaded by
 * Glide, with a picture while it loads and one if it fails.
 */
package com.szysky.customize.siv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class SImageView extends ImageView {
    private int errPicResID;
    private int loadingResID;

    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SImageView setErrPicResID(int resId) {
        errPicResID = resId;
        return this;
    }

    public SImageView setLoadingResID(int resId) {
        loadingResID = resId;
        return this;
    }

    public void setImageUrls(String... urls) {
        if (urls.length > 0) {
            Glide.with(getContext()).load(urls[0])
                    .apply(new RequestOptions().placeholder(loadingResID).error(errPicResID)).into(this);
        }
    }
}
