// Stand-in for the mingle loading widget (com.mingle.widget.LoadingView): a spinner over the text 加载中…,
// centred; the app only shows and hides it.
package com.mingle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingView extends LinearLayout {

    public LoadingView(Context context) {
        this(context, null);
    }

    /**
     * The text is fixed: the loadingText XML attribute is ignored here, unlike the library.
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText("加载中…");
        text.setGravity(Gravity.CENTER);
        addView(text);
    }
}
