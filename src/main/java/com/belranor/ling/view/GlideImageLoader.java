package com.belranor.ling.view;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/** The image picker's loader: shows a picture from a local path or a URL with Picasso. */
public class GlideImageLoader implements ImageLoader {

    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        RequestCreator request = path.startsWith("http://") || path.startsWith("https://")
                ? Picasso.with(activity).load(path)
                : Picasso.with(activity).load(new File(path));
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        }
        request.into(imageView);
    }

    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        displayImage(activity, path, imageView, width, height);
    }

    /** Picasso keeps its own memory cache and trims it itself. */
    public void clearMemoryCache() {
    }
}
