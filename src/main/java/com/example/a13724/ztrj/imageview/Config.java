/*
 * Screen size shared with ShowImagesDialog; both values stay 0 until a page writes them.
 */
package com.example.a13724.ztrj.imageview;

/**
 * 屏幕尺寸，由打开大图的页面写入，大图对话框按它定大小
 */
public class Config {
    public static int EXACT_SCREEN_HEIGHT;
    public static int EXACT_SCREEN_WIDTH;
}
