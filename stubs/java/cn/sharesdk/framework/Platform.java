/*
 * Plain stand-in for ShareSDK (not served; a share service is not rebuilt): a platform to share to. None of the
 * platforms' apps is installed on this device, so a share reports that to the listener as an error, naming what
 * it could not share.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        if (listener != null) {
            String link = params.url != null ? params.url : params.titleUrl;
            listener.onError(this, ACTION_SHARE,
                    new Throwable(name + " 客户端未安装，未能分享「" + params.title + "」 " + link));
        }
    }

    public static class ShareParams {
        String title;
        String titleUrl;
        String url;
        String text;
        String imageUrl;
        Bitmap imageData;
        String site;
        String siteUrl;
        int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
