/*
 * Moves a RelativeLayout between two vertical positions by calling layout() directly, always
 * keeping its bottom at a reduced screen height. A boolean flag records which position is current.
 * openLayout and closeLayout each act only when the flag shows the other state, while updateLayout
 * toggles between the two. Screen size is read once in the constructor, and measuring reports
 * whatever size the parent's spec offers.
 */
package com.belranor.ling.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.belranor.ling.utils.LogUtils;

public class DragRelativeLayout extends RelativeLayout {

    /**
     * 列表是否打开
     */
    private boolean open = false;

    private boolean first = true;

    /**
     * 存储原来的视图
     */
    DragViewGroup dragViewGroup;

    private int lastX, lastY;

    private int lastTop;

    /**
     * 屏幕的宽和高
     */
    private int screenWidth, screenHeight;


    public DragRelativeLayout(Context context) {
        this(context, null);
        LogUtils.d("DragViewGroup1");
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        LogUtils.d("DragViewGroup2");
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtils.d("DragViewGroup3");

        // 获取屏幕宽度和高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // The height is cut by 50 pixels once, at construction, and every top and bottom below
        // comes from it: 1920 pixels gives 1870.
        screenHeight = dm.heightPixels - 50;

    }

    public void setDragViewGroup(DragViewGroup dragViewGroup) {
        this.dragViewGroup = dragViewGroup;
    }

    public boolean checkOpen() {
        return open;
    }

    /**
     * Calling this again while already open does nothing, and the top edge is a fixed 400 pixels
     * whatever the screen size.
     */
    public void openLayout() {
        if (!open) {
            LogUtils.d("打开列表");
            layout(getLeft(), 400, getRight(), screenHeight);
            open = true;
            lastTop = 400;
        }
    }

    public void closeLayout() {
        if (open) {
            LogUtils.d("关闭列表");
            // Closing leaves a 300-pixel strip visible, so with a screenHeight of 1870 the top
            // edge is 1570.
            layout(getLeft(), screenHeight - 300, getRight(), screenHeight);
            open = false;
            lastTop = screenHeight - 300;
        }
    }

    public void updateLayout() {
        if (open) {
            LogUtils.d("关闭列表");
            layout(getLeft(), screenHeight - 300, getRight(), screenHeight);
            open = false;
            lastTop = screenHeight - 300;
        } else {
            LogUtils.d("打开列表");
            // Opening here uses a fifth of the height minus 20 rather than the fixed 400 of
            // openLayout, so 1870 gives a top edge of 354.
            layout(getLeft(), screenHeight / 5 - 20, getRight(), screenHeight);
            open = true;
            lastTop = screenHeight / 5 - 20;
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtils.d("onLayout left:" + l + " top:" + t + " bottom:" + b);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The result of super.onMeasure is replaced. AT_MOST and EXACTLY both give the spec size,
        // so wrap_content fills the offered space, and UNSPECIFIED gives 0.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int pHeightMeasureSpec) {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:  //说明 尺寸是 wrap_content 最大的尺寸是我们指定的尺寸
            case MeasureSpec.EXACTLY: //说明 尺寸是 match_parent   或者精确数值
                result = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:// 说明没有指定尺寸
                break;
        }
        return result;
    }

    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:  //说明 尺寸是 wrap_content 最大的尺寸是我们指定的尺寸
            case MeasureSpec.EXACTLY: //说明 尺寸是 match_parent   或者精确数值
                result = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:// 说明没有指定尺寸
                break;
        }
        return result;
    }

}
