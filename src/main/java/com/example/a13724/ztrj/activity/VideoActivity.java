/*
 * Plays one Polyv video: the title text and the video id passed to setVid both come from the
 * launching Intent's extras, and tapping the back area closes the screen.
 */
package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easefun.polyvsdk.video.PolyvVideoView;
import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

/**
 * 视频播放：标题是"sort_name"，播放"sub_id"这一节
 */
public class VideoActivity extends BaseActivity {
    RelativeLayout backLayout;
    TextView titleText;
    PolyvVideoView videoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        videoView = (PolyvVideoView) findViewById(R.id.videoView);

        titleText.setText(getIntent().getStringExtra("sort_name"));
        // The "sub_id" extra is handed to the player as its video id, with no check here that the
        // extra is present.
        videoView.setVid(getIntent().getStringExtra("sub_id"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
