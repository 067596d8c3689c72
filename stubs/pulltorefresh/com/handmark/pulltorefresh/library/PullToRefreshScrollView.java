// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshScrollView): pull
// to refresh around a ScrollView (see PullToRefreshBase).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        this(context, null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // Ignores attrs, which the library passes to its ScrollView, and fills the viewport.
        ScrollView view = new ScrollView(context);
        view.setFillViewport(true);
        return view;
    }
}
