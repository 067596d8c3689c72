/*
 * Starts StartActivity, clicks its submit view, and checks that the start screen closes and the
 * MainActivity it leads to shows all four tab labels.
 */
package com.belranor.ling;

import static org.junit.Assert.assertTrue;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.activity.main.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void introButtonOpensTheTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.tv_submit).performClick();
        // The click must close the start screen, not just open another one on top of it.
        assertTrue(start.isFinishing());
        MainActivity main = next(start, MainActivity.class);
        settle();
        String screen = texts(main.getWindow().getDecorView());
        // The whole screen text is the failure message, so a missing tab label shows what was on
        // screen instead.
        assertTrue(screen, screen.contains("首页") && screen.contains("发布") && screen.contains("购物车") && screen.contains("我的"));
    }
}
