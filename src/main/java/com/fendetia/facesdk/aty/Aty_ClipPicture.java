package com.fendetia.facesdk.aty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;

/**
 * Clips a picture to the square avatar: shows the centre square of the picture; "use" saves it as
 * TEMP_PATH/<phone>.JPEG and returns RESULT_OK with extra isTakePhoto.
 */
public class Aty_ClipPicture extends BaseActivity {
    private Bitmap clipped;

    /**
     * @param requestCode 3 for a picture just taken with the camera, anything else for one from
     *                    the album
     */
    public static void invokeToFaceRegist(Activity activity, String imagePath, String phone, int requestCode) {
        Intent intent = new Intent(activity, Aty_ClipPicture.class);
        intent.putExtra("imagepath", imagePath);
        intent.putExtra("phone", phone);
        // Only request code 3 marks a camera picture. The flag comes back in the result.
        intent.putExtra("isTakePhoto", requestCode == 3);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_clippicture");
    }

    @Override
    protected void initView() {
        ((TextView) findViewById("bar_title")).setText(MResource.getStringId(this, "superid_title_clippicture"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The picture is decoded at half width and height to save memory, since the clip is scaled
        // to 480x480 anyway.
        options.inSampleSize = 2;
        Bitmap picture = BitmapFactory.decodeFile(getIntent().getStringExtra("imagepath"), options);
        // An unreadable path or file ends the screen with no result set, so the caller sees
        // RESULT_CANCELED.
        if (picture == null) {
            finish();
            return;
        }
        clipped = Bitmap.createScaledBitmap(SuperIDUtils.clipLandFaceAvatar(this, picture), 480, 480, true);
        ((ImageView) findViewById("clip_image")).setImageBitmap(clipped);
    }

    public void btnBack(View view) {
        finish();
    }

    public void btnSure(View view) {
        // The file is saved at quality 90, named after the phone passed in the intent.
        SuperIDUtils.saveBitmap(clipped, getIntent().getStringExtra("phone") + ".JPEG", 90);
        setResult(RESULT_OK, new Intent().putExtra("isTakePhoto", getIntent().getBooleanExtra("isTakePhoto", false)));
        finish();
    }
}
