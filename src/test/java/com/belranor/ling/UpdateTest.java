/*
 * Drives MainActivity's version check at start in three cases: a newer server build that gets
 * downloaded, a newer build already on disk, and a current build. Each test builds MainActivity
 * and then waits for a toast or a fixed time, and checks the disk file, the progress notification
 * and the commands sent to MainService. methods() reads the commands recorded in serviceCommands
 * and keeps the method extra of those sent to MainService. olderAppInstalled must run before the
 * activity is built, because the check runs during setup.
 */
package com.belranor.ling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** At start MainActivity checks the server's version; a newer one is downloaded and offered for install. */
public class UpdateTest extends AppTest {

    /**
     * Where the downloaded apk is expected on disk; every test checks or prepares this same path.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "jijiling/data/apk/jijiling_1.0.apk");

    /** FileDownloader works through delayed callbacks: the clock moves while waiting. */
    @Before
    public void moveTheClock() {
        clockStep = Duration.ofMillis(50);
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndOffered() throws Exception {
        olderAppInstalled();
        Robolectric.buildActivity(MainActivity.class).setup();
        // waitUntil gives false if the toast never comes, so the assertion fails instead of the
        // test hanging.
        assertTrue(waitUntil(() -> "新版本已下载完成".equals(ShadowToast.getTextOfLatestToast())));
        // The download went through a MainService command with method 216.
        assertTrue(methods().contains(216));
        byte[] served;
        // Reads the same file straight from the server, so the file on disk can be compared byte
        // for byte with what was served.
        try (InputStream in = new URL(Constant.SERVER_FILE_HOST + "jijiling_1.0.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        Notification progress = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("急急令新版下载进度", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        String text = String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Accepts any whole percentage, such as "已下载 100%", since the last reported step depends
        // on timing.
        assertTrue(text, text.matches("已下载 \\d+%"));
        // the placeholder apk is no package signed as this app: MainService does not open the installer
        Intent started;
        // Goes through every activity started so far; the loop ends when none is left, and none
        // may be a view (install) intent.
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    @Test
    public void apkDownloadedBeforeIsOfferedWithoutDownloadingAgain() throws Exception {
        olderAppInstalled();
        apk.getParentFile().mkdirs();
        // A file already at the apk path, whose content no real download would give.
        Files.write(apk.toPath(), "earlier download".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitUntil(() -> "新版本已下载完成".equals(ShadowToast.getTextOfLatestToast())));
        // The content being unchanged shows the earlier file was used and not fetched again.
        assertEquals("earlier download", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void currentVersionIsNotDownloaded() {
        // Without olderAppInstalled the installed version code is left as it is.
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 600;
        // The condition only turns true once the time has passed, so the result is ignored; the
        // wait just gives a download that would start time to do so.
        waitUntil(() -> System.currentTimeMillis() > end);
        // The version check command (215) still goes out, but no download command (216) follows.
        assertTrue(methods().contains(215));
        assertFalse(methods().contains(216));
        assertFalse(apk.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The installed app is an older build than the server's release "1.0" (version 1), on a phone with free space. */
    private void olderAppInstalled() {
        // Version code 0 is lower than the server's release.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(0);
        // FileDownloader checks the free space before writing
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** The method of each command MainService was given. */
    private static List<Integer> methods() {
        List<Integer> methods = new ArrayList<>();
        for (Intent in : serviceCommands) {
            // Only commands addressed to MainService count, since other services may be given
            // commands too; a command without a method extra adds 0.
            if (MainService.class.getName().equals(in.getComponent().getClassName())) {
                methods.add(in.getIntExtra("method", 0));
            }
        }
        return methods;
    }
}
