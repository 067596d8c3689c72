package com.fendetia.facesdk.net;

import android.app.Activity;

import java.io.File;

/**
 * 获取人脸属性 (the app's call for a user who is not signed in): what the face cloud reads from the captured face.
 */
public class MsdkAppGetAttributes extends MsdkGetAttributes {

    /** As MsdkGetAttributes, the user named by device_id. */
    public MsdkAppGetAttributes(Activity activity, String app_token, String device_id, File img_face, String photo_format, String photo_position, final SuccessCallback successCallback, final FailCallback failCallback) {
        // Same upload and error handling as the signed-in call; only the path and the id field
        // differ.
        super(activity, "/v1/app/get_attributes", app_token, "device_id", device_id, img_face, photo_format, photo_position, successCallback, failCallback);
    }
}
