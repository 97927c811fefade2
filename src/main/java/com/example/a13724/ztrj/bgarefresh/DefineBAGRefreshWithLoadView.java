/*
 * Extends the library's normal refresh holder with three calls that change the load-more footer
 * once it exists: its label text and whether its spinning image shows.
 */
package com.example.a13724.ztrj.bgarefresh;

import android.content.Context;
import android.view.View;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;

/**
 * 下拉刷新头部 + 上拉加载底部，底部的文字和转圈图片可以改
 */
public class DefineBAGRefreshWithLoadView extends BGANormalRefreshViewHolder {

    /**
     * @param isLoadingMoreEnabled 是否有上拉加载
     * @param isRefreshEnabled     是否有下拉刷新（头部总是有）
     */
    public DefineBAGRefreshWithLoadView(Context context, boolean isLoadingMoreEnabled, boolean isRefreshEnabled) {
        // Only isLoadingMoreEnabled is passed on to the parent; this constructor does not use
        // isRefreshEnabled.
        super(context, isLoadingMoreEnabled);
    }

    public void updateLoadingMoreText(String text) {
        setLoadingMoreText(text);
        // setLoadingMoreText stores the text for the holder, and when a footer view is returned,
        // its status label is also changed right away.
        if (getLoadMoreFooterView() != null) {
            mFooterStatusTv.setText(text);
        }
    }

    public void showLoadingMoreImg() {
        if (getLoadMoreFooterView() != null) {
            mFooterChrysanthemumIv.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingMoreImg() {
        if (getLoadMoreFooterView() != null) {
            mFooterChrysanthemumIv.setVisibility(View.GONE);
        }
    }
}
