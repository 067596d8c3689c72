package com.belranor.ling;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start (not a test; surefire's default run leaves it out): the backend and face cloud
 * stand-ins up, the manifest's launcher launched, the screen's texts printed and a picture written
 * to target/start.png.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dling.enter=true it also presses the intro page's button and shows the main screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        // Only the face cloud is started here; the backend is started by cleanState before every
        // test.
        facecloud.FaceCloud.ensureStarted();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // The first activity of the manifest that answers MAIN with LAUNCHER; with none, get(0)
        // throws.
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
        // The intent names the component, as the launcher would, so the activity sees the same
        // intent as on a device.
        launcher.setClassName(app(), found.get(0).activityInfo.name);
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        settle();
        if (Boolean.getBoolean("ling.enter")) {
            // Needs -Dling.enter=true and the intro screen's button to be on screen.
            activity.findViewById(R.id.tv_submit).performClick();
            activity = next(activity, com.belranor.ling.activity.main.MainActivity.class);
            settle();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(texts(screen));
        // The picture has the decor view's laid-out size; a view of size 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
