/*
 * Plain stand-in for ShareSDK's one-key share panel (see framework/Platform): it takes the share's content;
 * show() has no platform app to offer here, so it shows nothing.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {
    private String title;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;
    private String comment;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void show(Context context) {
    }
}
