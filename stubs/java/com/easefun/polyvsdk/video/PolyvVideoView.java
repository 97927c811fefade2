/*
 * Plain stand-in for the Polyv video player (a player is not rebuilt here): a view that shows which video it
 * plays. It decodes nothing, and it refuses to play until PolyvSDKClient has been set up.
 */
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvSDKClient;

public class PolyvVideoView extends TextView {
    private String vid;

    public PolyvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
    }

    /** Plays the video; false when the player is not set up yet. */
    public boolean setVid(String vid) {
        if (!PolyvSDKClient.getInstance().isReady()) {
            this.vid = null;
            setText("播放器未初始化");
            return false;
        }
        this.vid = vid;
        setText("正在播放：" + vid);
        return true;
    }

    public boolean isPlaying() {
        return vid != null;
    }

    public String getCurrentVid() {
        return vid;
    }
}
