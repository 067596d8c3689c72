package com.belranor.ling.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.EmojiModel;
import com.belranor.ling.model.Menu;
import com.belranor.ling.view.GlideImageLoader;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.callback.StringCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens: times, distances, prices, input checks, file names and
 * device facts.
 */
public class common {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    /** Now as "yyyy-MM-dd-HH-mm": year, month, day, hour and minute split by "-". */
    public static String getNowTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA).format(new Date());
    }

    /** The day of a time in ms, as "year", "month" (1 to 12) and "day". */
    public static Map<String, Integer> getNowDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        Map<String, Integer> map = new HashMap<>();
        map.put("year", c.get(Calendar.YEAR));
        map.put("month", c.get(Calendar.MONTH) + 1);
        map.put("day", c.get(Calendar.DAY_OF_MONTH));
        return map;
    }

    /** Parses "yyyy-M-d HH:mm" into ms; 0 when the text is no such time. */
    public static long StrToDate(String str) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(str).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** A time in ms as "yyyy-MM-dd HH:mm", the form StrToDate reads back. */
    public static String getNowTimeDay(long time) {
        return getTimeDay(time);
    }

    /** A time in ms as "yyyy-MM-dd HH:mm". */
    public static String getTimeDay(long time) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date(time));
    }

    /** A time in seconds as its date, "yyyy-MM-dd". */
    public static String timeToBirth(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time * 1000));
    }

    /** The same for a time in seconds held as text (User.create_time); other text is given back as it is. */
    public static String timeToBirth(String time) {
        return isNumber(time) ? timeToBirth(Long.parseLong(time)) : time;
    }

    /** Distance in km between two points given as longitude and latitude. */
    public static double getDistanceDouble(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lon1) - Math.toRadians(lon2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * 6378.137;
    }

    /** Distance in km with two decimals, e.g. "1.25". */
    public static String getDistance(double lon1, double lat1, double lon2, double lat2) {
        return String.format(Locale.US, "%.2f", getDistanceDouble(lon1, lat1, lon2, lat2));
    }

    public static String formatPrice(double price) {
        return String.format(Locale.US, "%.2f", price);
    }

    /** Whole digits only, as a phone number is typed. */
    public static boolean isNumber(String str) {
        return str != null && str.matches("\\d+");
    }

    /** Whether a server reply is JSON with code 1, the server's success. */
    public static boolean isOk(String body) {
        try {
            return body != null && new JSONObject(body).getInt("code") == 1;
        } catch (JSONException e) {
            return false;
        }
    }

    /** An amount of money: digits with at most two decimals. */
    public static boolean isMoney(String str) {
        return str != null && str.matches("\\d+(\\.\\d{1,2})?");
    }

    /** Cuts a text to at most len bytes (GBK, a Chinese character counts 2) and marks the cut with "...". */
    public static String cutString(String str, int len) throws UnsupportedEncodingException {
        if (str == null || str.getBytes("GBK").length <= len) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < str.length(); i++) {
            String c = str.substring(i, i + 1);
            bytes += c.getBytes("GBK").length;
            if (bytes > len) {
                break;
            }
            sb.append(c);
        }
        return sb.append("...").toString();
    }

    /** The file name at the end of a path or URL. */
    public static String splitName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Gives a list view the full height of its rows, for a list inside a scroll view. A list not yet laid
     * out (width 0, as in a new list row) measures its rows at the screen's width.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int listWidth = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        int width = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device's own phone number; "-1" without the phone-state permissions, null when unknown. */
    public static String getNativePhoneNumber(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            return "-1";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        return number == null || number.isEmpty() ? null : number;
    }

    /** The 24 emoji tags "[f1]" to "[f24]"; eventType is the number of the picture (mipmap f1..f24). */
    public static List<EmojiModel> findEmojiList() {
        List<EmojiModel> list = new ArrayList<>();
        for (int i = 1; i <= 24; i++) {
            list.add(new EmojiModel(i, "[f" + i + "]"));
        }
        return list;
    }

    /** The fixed top-level service categories; each id is the pid of its sub-categories on the server. */
    public static List<Menu> initMenuParent() {
        int[] ids = {1, 364, 2, 3, 7, 8, 6, 5, 4, 12, 13, 14};
        String[] names = {"装修装饰", "安装服务", "家政服务", "搬家服务", "附近回收", "附近转让",
                "附近维修", "附近免费", "家庭急救", "附近水果", "附近鲜花", "附近蛋糕"};
        List<Menu> list = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            Menu menu = new Menu();
            menu.setId(ids[i]);
            menu.setName(names[i]);
            list.add(menu);
        }
        return list;
    }

    /** The title bar's back (rl_goback) closes the screen. */
    public static void backOnTitle(final Activity activity) {
        activity.findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /** ImagePicker picks one picture, cropped to a width x height rectangle. */
    public static void pickOneImage(int width, int height) {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        imagePicker.setFocusWidth(width);
        imagePicker.setFocusHeight(height);
        imagePicker.setOutPutX(width);
        imagePicker.setOutPutY(height);
    }

    /** Shows the picture ImagePicker gave back (its result data) in view; gives its path. */
    public static String showPicked(Intent data, ImageView view) {
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
        String path = images.get(0).path;
        Picasso.with(view.getContext()).load(new File(path)).into(view);
        return path;
    }

    /**
     * The answer to a form's save: code 1 closes the loading dialog, shows done (when given), runs
     * then (when given) and closes the screen; another code or a failed call shows fail on the dialog.
     */
    public static StringCallback saved(final Activity activity, final PromptDialog dialog, final String done,
                                       final String fail, final Runnable then) {
        return new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                LogUtils.d(activity.getClass().getSimpleName() + ":" + s);
                if (!isOk(s)) {
                    dialog.showError(fail);
                    return;
                }
                dialog.dismiss();
                if (done != null) Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
                if (then != null) then.run();
                activity.finish();
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                dialog.showError(fail);
            }
        };
    }
}
