/*
 * Wraps View.postOnAnimation in a class targeted at API 16, so callers can run an action on the
 * view's next animation frame.
 */
package com.belranor.ling.chat.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * 只有用@TargetApi注解过的类或方法，高版本才能引用低版本没有的API
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

    public static  void postOnAnimation(View view, Runnable action){
        view.postOnAnimation(action);
    }
}
