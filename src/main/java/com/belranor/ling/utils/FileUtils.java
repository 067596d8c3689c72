package com.belranor.ling.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.belranor.ling.dialogloading.PromptDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Files on the SD card (the app's cache lives under getSDPATH() + "jijiling/data/") and uploads of
 * picked pictures to the server.
 */
public class FileUtils {

    private static final OkHttpClient client = new OkHttpClient();

    private final String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";

    /** The SD card's root, ending with "/". */
    public String getSDPATH() {
        return SDPATH;
    }

    /** Creates a folder under the SD card's root, e.g. "jijiling/data/". */
    public File creatSDDir(String dirName) {
        File dir = new File(SDPATH + dirName);
        dir.mkdirs();
        return dir;
    }

    /** Deletes a folder and all it holds; a path not starting with "/" is taken under the SD card's root. */
    public boolean deleteDirectory(String path) {
        return delete(new File(path.startsWith("/") ? path : SDPATH + path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /** Bytes held by a file or a folder with everything in it. */
    public long getFileSize(File file) throws Exception {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /** A size for people: "12.50KB", "3.20MB". */
    public String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / 1048576.0) + "MB";
        }
        return df.format(size / 1073741824.0) + "GB";
    }

    /**
     * Downloads url into the cache file and gives its path; null when the server has no such file.
     * Run it off the main thread.
     */
    public String getImageURI(String url, File cache) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                return null;
            }
            cache.getParentFile().mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(cache);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
            return cache.getAbsolutePath();
        } finally {
            response.close();
        }
    }

    /**
     * Uploads a picture to the server, where it is kept under its own file name (common.splitName of
     * its path), the name the caller then sends along with its request. delImage, when given, names a
     * stored picture this one replaces, for the server to drop. Synchronous, so the file is there
     * before the caller's next request. Returns false when the upload fails.
     */
    public static boolean uploadFile(File file, String delImage, Context context) {
        return uploadMoreFile(new ArrayList<>(Collections.singletonList(file)), delImage, context);
    }

    /**
     * Uploads several pictures in one request, each kept under its own file name; delImageStr lists
     * stored pictures to drop, each followed by ",". Returns false when the upload fails. Called on
     * the main thread, where Android refuses network calls, it uploads on a worker thread and waits.
     */
    public static boolean uploadMoreFile(final ArrayList<File> files, final String delImageStr, final Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final boolean[] uploaded = new boolean[1];
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    uploaded[0] = uploadMoreFile(files, delImageStr, context);
                }
            });
            upload.start();
            try {
                upload.join();
            } catch (InterruptedException e) {
                return false;
            }
            return uploaded[0];
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", Constant.key);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                String name = common.splitName(file.getPath());
                body.addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), file));
                names.add(name);
            }
        }
        if (names.isEmpty()) {
            return true;
        }
        body.addFormDataPart("fileName", android.text.TextUtils.join(",", names));
        if (delImageStr != null && !delImageStr.isEmpty()) {
            body.addFormDataPart("delImage", delImageStr);
        }
        Request request = new Request.Builder().url(Constant.SERVER_HOST + "/mobile/upload.html").post(body.build()).build();
        try {
            Response response = client.newCall(request).execute();
            LogUtils.d("上传文件 " + names + ": " + response.code());
            response.close();
            return response.isSuccessful();
        } catch (IOException e) {
            LogUtils.d("上传失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uploads the pictures at the given paths (null ones left out) off the main thread, then runs
     * then on the UI thread, so the request that names them finds them on the server. A failed
     * upload shows its error on dialog instead.
     */
    public static void uploadThen(final Activity activity, final PromptDialog dialog, final Runnable then, final String... paths) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> files = new ArrayList<>();
                for (String path : paths) {
                    if (path != null) files.add(new File(path));
                }
                if (!uploadMoreFile(files, null, activity)) {
                    dialog.showError("上传失败");
                    return;
                }
                activity.runOnUiThread(then);
            }
        }).start();
    }
}
