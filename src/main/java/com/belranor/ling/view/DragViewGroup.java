package com.belranor.ling.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view group a DragRelativeLayout keeps as its original view (setDragViewGroup); nothing else is asked of it. */
public class DragViewGroup extends FrameLayout {

    /**
     * Inflation from code uses this constructor; the XML inflater uses the two-argument one.
     */
    public DragViewGroup(Context context) {
        super(context);
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
