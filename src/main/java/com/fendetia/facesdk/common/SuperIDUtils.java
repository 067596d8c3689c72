package com.fendetia.facesdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's helpers for screens, pictures, files and the app's rights.
 */
public class SuperIDUtils {

    public static void showKeyBoard(boolean show, EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Splits a phone written "countrycode-number" (or "+countrycode-number"); a plain number is
     * taken as Chinese (86).
     *
     * @return [country code, number]
     */
    public static String[] resolveStringPhone(String phone) {
        // A null phone becomes "", giving ["86", ""].
        String p = phone == null ? "" : phone.trim();
        if (p.startsWith("+")) {
            p = p.substring(1);
        }
        // Only the first dash splits: "+852-12345678" gives ["852", "12345678"], "1-555-0100"
        // gives ["1", "555-0100"].
        int dash = p.indexOf('-');
        return dash < 0 ? new String[]{"86", p} : new String[]{p.substring(0, dash), p.substring(dash + 1)};
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // ARGB_8888 keeps an alpha channel, so the cut corners can be transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // The rounded rectangle drawn first is the mask; SRC_IN keeps bitmap pixels only inside
        // it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static boolean isIntentSafe(Activity activity, Intent intent) {
        // Call this before startActivity, which throws when no activity handles the intent.
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * File path of a picture from the media store (or a file: uri).
     */
    public static String getRealPath(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // If the provider gives no cursor or no row, the uri's own path is returned, which need
        // not be a file path.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return [height, width] of the screen in pixels
     */
    public static int[] getScreenSizeArray(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.heightPixels, dm.widthPixels};
    }

    /**
     * Saves the captured face frame as TEMP_PATH/face.bin (a JPEG of quality ratio, upright by
     * angle).
     */
    public static void savenv21topic(Context context, byte[] nv21, int ratio, int angle) {
        FacesFeatureUtils.savenv21topic(nv21, ratio, angle, "face.bin");
    }

    /**
     * Whether the app may use an SDK capability, e.g. "needHackDetect" (liveness check on the
     * server), "needDetails", "needTemp", "onekeySignup". The rights the face cloud granted the app
     * come with its app token (Cache "app_rights", comma separated).
     */
    public static boolean appActionRight(Context context, String action) {
        // Commas around both sides match whole entries only: "needTemp,needDetails" matches
        // "needTemp" but not "need".
        return ("," + Cache.getCached(context, "app_rights") + ",").contains("," + action + ",");
    }

    /**
     * @return the text of TEMP_PATH/fileName, "" if there is none
     */
    public static String readSth(String fileName) {
        File file = new File(SDKConfig.TEMP_PATH, fileName);
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // The whole file goes into one int-sized buffer; read may return fewer bytes, and an
            // empty file returns -1, which becomes "".
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            return new String(data, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static Bitmap getBitmapByPath(Activity activity, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The face part of a landscape capture: the centre square of its height.
     */
    public static Bitmap clipLandFaceAvatar(Activity activity, Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // E.g. 640x480: side 480, x 80, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * The face part of a portrait capture: the square around the face box the engine saved
     * (Cache facerect_*), or the centre square.
     */
    public static Bitmap clipFaceAvatar(Activity activity, Bitmap bitmap) {
        int top = Cache.getIntCached(activity, "facerect_top", -1);
        int bottom = Cache.getIntCached(activity, "facerect_bottom", -1);
        int left = Cache.getIntCached(activity, "facerect_left", -1);
        int right = Cache.getIntCached(activity, "facerect_right", -1);
        // A missing entry (-1), an empty box or one outside the bitmap falls back to the centre
        // square.
        if (top < 0 || left < 0 || bottom > bitmap.getHeight() || right > bitmap.getWidth() || bottom <= top || right <= left) {
            return clipLandFaceAvatar(activity, bitmap);
        }
        // The side covers the box's longer edge but never exceeds the bitmap; x and y centre it on
        // the box, then push it back inside. E.g. 480x640, box left 100 right 300 top 200 bottom
        // 450: side 250, x 75, y 200.
        int side = Math.min(Math.max(bottom - top, right - left), Math.min(bitmap.getWidth(), bitmap.getHeight()));
        int x = Math.max(0, Math.min((left + right - side) / 2, bitmap.getWidth() - side));
        int y = Math.max(0, Math.min((top + bottom - side) / 2, bitmap.getHeight() - side));
        return Bitmap.createBitmap(bitmap, x, y, side, side);
    }

    /**
     * Saves a picture as JPEG TEMP_PATH/name.
     */
    public static void saveBitmap(Bitmap bitmap, String name, int quality) {
        File dir = new File(SDKConfig.TEMP_PATH);
        // The folder may not exist yet; a failed mkdirs shows up as the logged IOException.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            DebugMode.error("saveBitmap: " + e);
        }
    }
}
