package com.fendetia.facesdk.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for a runtime permission (Android 6+) and, when it is refused, explains and closes the
 * screen.
 */
public class PermissionChecker {
    /**
     * Answers with any other request code return false untouched, so this value must not clash
     * with the activity's own request codes.
     */
    private static final int REQUEST_CODE = 0x5d;
    private Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return true if granted; otherwise the request is made and the answer comes to
     * onRequestPermissionsResult
     */
    public boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install, and checkSelfPermission does not exist
        // there.
        if (Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        return false;
    }

    /**
     * @return true if our request was granted; a refusal shows the dialog
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // An empty grantResults, as for an interrupted request, counts as a refusal and ends the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        showDialog();
        return false;
    }

    /**
     * Tells the user the camera cannot be used and closes the screen.
     */
    public void showDialog() {
        AlertDialogUtil.showSigleButtonDialog(activity, MResource.getStringId(activity, "superid_tips_nopermission"),
                MResource.getStringId(activity, "superid_action_sure"), new AlertDialogUtil.OnClickOKListener() {
                    @Override
                    public void onClickOK() {
                        activity.finish();
                    }
                });
    }
}
