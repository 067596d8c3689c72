package com.belranor.ling.chat.utils.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The layout a swipe-back screen (SwipeBackActivityBase) puts around its content. */
public class SwipeBackLayout extends FrameLayout {

    public SwipeBackLayout(Context context) {
        super(context);
    }

    /**
     * Needed to inflate this layout from XML.
     */
    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
