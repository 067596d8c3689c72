package com.belranor.ling.view;

import android.content.Context;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifImageView;

/** An image view that plays a GIF (the menu page's design banner). */
public class MyGifView extends GifImageView {

    public MyGifView(Context context) {
        super(context);
    }

    /**
     * This is the constructor used when the view is declared in a layout XML file.
     */
    public MyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
