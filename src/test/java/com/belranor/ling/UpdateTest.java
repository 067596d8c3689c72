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
import android.os.Looper;

import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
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
import java.util.function.BooleanSupplier;

/** Issue 21: at start MainActivity checks the server's version; a newer one is downloaded and offered for install. */
public class UpdateTest extends AppTest {

    private final File apk = new File(Environment.getExternalStorageDirectory(), "jijiling/data/apk/jijiling_1.0.apk");
    private final List<Integer> methods = new ArrayList<>();
    private ServiceController<MainService> mainService;
    private ServiceController<FileDownloadService.SharedMainProcessService> downloadService;

    @Test
    public void newerVersionIsDownloadedWithProgressAndOffered() throws Exception {
        olderAppInstalled();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(run(() -> "新版本已下载完成".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(methods.contains(216));
        byte[] served;
        try (InputStream in = new URL(Constant.SERVER_FILE_HOST + "jijiling_1.0.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        Notification progress = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("急急令新版下载进度", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
        String text = String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.matches("已下载 \\d+%"));
        // the placeholder apk is no package signed as this app: MainService does not open the installer
        Intent started;
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    @Test
    public void apkDownloadedBeforeIsOfferedWithoutDownloadingAgain() throws Exception {
        olderAppInstalled();
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "earlier download".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(run(() -> "新版本已下载完成".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("earlier download", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void currentVersionIsNotDownloaded() {
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 600;
        run(() -> System.currentTimeMillis() > end);
        assertTrue(methods.contains(215));
        assertFalse(methods.contains(216));
        assertFalse(apk.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The installed app is an older build than the server's release "1.0" (version 1), on a phone with free space. */
    private void olderAppInstalled() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(0);
        // FileDownloader checks the free space before writing
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /**
     * Like waitUntil, but runs the started services as Android would (each created once, then given each
     * command), FileDownloader's in-process service too, and moves the clock for the library's delayed callbacks.
     */
    private boolean run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent in;
            while ((in = shadowOf(app()).getNextStartedService()) != null) {
                if (MainService.class.getName().equals(in.getComponent().getClassName())) {
                    methods.add(in.getIntExtra("method", 0));
                    mainService = mainService == null ? Robolectric.buildService(MainService.class, in).create() : mainService.withIntent(in);
                    mainService.startCommand(0, 1);
                } else if (FileDownloadService.SharedMainProcessService.class.getName().equals(in.getComponent().getClassName())) {
                    downloadService = downloadService == null
                            ? Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, in).create() : downloadService.withIntent(in);
                    downloadService.startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
