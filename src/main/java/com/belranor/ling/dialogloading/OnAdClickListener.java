package com.belranor.ling.dialogloading;

/**
 * 广告图片点击监听器
 */
public interface OnAdClickListener {
    /**
     * 广告图片被点击了
     */
    void onAdClick();
}
