package com.belranor.ling.chat.utils.swipeback.app;

import com.belranor.ling.chat.utils.swipeback.SwipeBackLayout;

/**
 * Implemented by activities that can be closed by swiping their content away.
 */
public interface SwipeBackActivityBase {
    /**
     * Scroll out contentView and finish the activity
     */
    public void scrollToFinishActivity();

    public SwipeBackLayout getSwipeBackLayout();

    public void setSwipeBackEnable(boolean enable);
}
