/*
 * Lets the user edit a display name and avatar, then returns both to the caller. initData reads
 * the name, avatar URL and phone number from the launching intent. initView shows these values,
 * loading the remote avatar when a URL is given, or otherwise the local JPEG named after the phone
 * number under TEMP_PATH. Tapping the avatar offers the album or the camera; the picked image goes
 * to Aty_ClipPicture (requests 3 and 4), and on return the local file is shown again. Saving
 * returns result 202 only with a non-blank name and an existing local avatar file, while the back
 * key does nothing and the back button is hidden.
 */
package com.fendetia.facesdk.aty;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.AsyncBitmapLoader;
import com.fendetia.facesdk.view.CircleImageView;

import java.io.File;

public class Aty_EditUserinfo extends BaseActivity {
    public CircleImageView mIvAvatar;
    private TextView mTvBarTitle, phoneText;
    private EditText nameEdit;
    private Button clearButton;
    private String mName, mAvatar, phoneNum;
    /**
     * Local avatar file at TEMP_PATH/<phone>.JPEG; whether it exists decides if saving is allowed.
     */
    private File mFile;
    /**
     * MediaStore entry created for the camera to write into, read back when request 0 returns.
     */
    private Uri photoUri = null;
    ContentResolver mContentResolver;
    /**
     * mIsTakePhoto comes from the clip screen's result; uploadAnalyticsOnExit is cleared on save
     * so onDestroy skips the analytics upload.
     */
    private boolean mIsTakePhoto, uploadAnalyticsOnExit = true;
    Bitmap avatarBitmap;


    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_edituserinfo");
    }

    /**
     * Left empty so the back key is swallowed and the screen cannot be closed that way.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 清除输入框事件
     *
     * @param view
     */
    public void btnNameEdClear(View view) {
        nameEdit.setText("");
        nameEdit.requestFocus();
        nameEdit.setFocusable(true);
        SuperIDUtils.showKeyBoard(true, nameEdit, this);
    }

    /**
     * 保存修改信息
     *
     * @param view
     */
    public void btnSave(View view) {
        mEAnalytics.addEvent("009");
        // An empty field does nothing at all, while a name made only of spaces trims to "" and
        // shows the namenull toast.
        if (nameEdit.getText().length() > 0) {
            mName = nameEdit.getText().toString().trim();
            if (mName.equals("")) {
                Toast.makeText(this, MResource.getIdByName(getApplication(),
                        "string", "superid_tips_namenull"), Toast.LENGTH_SHORT)
                        .show();
                return;
            } else {
                // A remote avatar URL alone is not enough; the local file must exist, otherwise
                // the avatarnull toast is shown.
                if (mFile != null && mFile.exists()) {
                    Intent intent = new Intent();
                    intent.putExtra("isTakePhoto", mIsTakePhoto);
                    intent.putExtra("name", mName);
                    intent.putExtra("avatar", mAvatar);
                    setResult(202, intent);
                    // The result is already set, so onDestroy must not upload analytics for this
                    // exit.
                    uploadAnalyticsOnExit = false;
                    finish();
                } else {
                    Toast.makeText(this, MResource.getIdByName(getApplication(),
                            "string", "superid_tips_avatarnull"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    protected void initData() {
        // The "name" extra must be present, because trim() is called on it directly.
        mName = getIntent().getExtras().getString("name").trim();
        // Defaults to "" so the equals check in initView can decide between the remote and the
        // local avatar.
        mAvatar = getIntent().getExtras().getString("avatar", "");
        phoneNum = getIntent().getExtras().getString("intent_phonenum");

    }

    @Override
    protected void initView() {
        findViewById("btn_back").setVisibility(View.GONE);
        mTvBarTitle = (TextView) findViewById("bar_title");
        phoneText = (TextView) findViewById("tv_phone");
        nameEdit = (EditText) findViewById("ed_name");
        mIvAvatar = (CircleImageView) findViewById("edit_avatar");
        mTvBarTitle.setPadding(60, 0, 0, 0);
        mTvBarTitle.setText(MResource.getStringId(this, "superid_title_editinfo"));
        clearButton = (Button) findViewById("edit_nameclear");
        nameEdit.setText(mName);
        nameEdit.setSelection(mName.length());
        // The parsed phone number is shown as "+" followed by elements 0 and 1 of
        // resolveStringPhone joined together.
        phoneText.setText("+" + SuperIDUtils.resolveStringPhone(phoneNum)[0] + SuperIDUtils.resolveStringPhone(phoneNum)[1]);

        // The same path is decoded in showLocalAvatar and checked in btnSave.
        mFile = new File(SDKConfig.TEMP_PATH + "/" + phoneNum + ".JPEG");
        AsyncBitmapLoader loader = new AsyncBitmapLoader();
        // A non-empty URL takes precedence, so a local file is shown only when no URL was passed.
        if (!mAvatar.equals("")) {
            loader.loadBitmap(this, phoneNum, mIvAvatar, mAvatar, new AsyncBitmapLoader.ImageCallBack() {
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                    imageView.setImageBitmap(SuperIDUtils.getRoundedCornerBitmap(bitmap, 480));
                }
            });
        } else if (mFile != null && mFile.exists()) {
            showLocalAvatar();
        }
    }

    /**
     * 程序从内部文件显示图片
     */
    private void showLocalAvatar() {
        // Keeps the rounded bitmap in a field so onDestroy can recycle it.
        avatarBitmap=SuperIDUtils.getRoundedCornerBitmap(
                BitmapFactory.decodeFile(SDKConfig.TEMP_PATH + "/" + phoneNum + ".JPEG"), 480);
        mIvAvatar.setImageBitmap(avatarBitmap);
    }

    @Override
    protected void initActions() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                int size = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.toString().substring(i, i + 1).matches("[\u4e00-\u9fa5]")) {
                        size += 2;
                    } else {
                        size += 1;
                    }

                    if (size > 20) {
                        // After the delete, s.length() equals i, so the loop ends. The edit also
                        // fires this watcher again on the shorter text.
                        s.delete(i, s.length());
                    }
                }
            }
        });
        mIvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEAnalytics.addEvent("008");
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Aty_EditUserinfo.this);
                builder.setItems(
                        new CharSequence[]{
                                getText(MResource.getIdByName(getApplication(),
                                        "string", "superid_action_takefromalbum")),
                                getText(MResource.getIdByName(getApplication(),
                                        "string", "superid_action_takepic")),
                                getText(MResource.getIdByName(getApplication(),
                                        "string", "superid_action_cancel"))
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which follows the item order: 0 is the album, 1 is the camera,
                                // and 2 (cancel) falls through to default.
                                switch (which) {
                                    case 0:// 从相册选取
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(photoPickerIntent, 1);
                                        break;
                                    case 1: {// 拍照
                                        mContentResolver = getContentResolver();
                                        // Inserts an empty image row to get a URI for the camera
                                        // to write to; a null URI leads to the takepicerror toast.
                                        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                                        if (null != photoUri) {
                                            final Intent intentPic = new Intent(
                                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                            // "output" is the value of MediaStore.EXTRA_OUTPUT, so
                                            // the camera saves the full image to photoUri.
                                            intentPic.putExtra("output",
                                                    photoUri);
                                            // When this check fails, a toast is shown instead of
                                            // starting the camera.
                                            if (SuperIDUtils.isIntentSafe(Aty_EditUserinfo.this, intentPic)) {
                                                startActivityForResult(
                                                        intentPic, 0);
                                            } else {
                                                Toast.makeText(Aty_EditUserinfo.this, MResource.getIdByName(
                                                        getApplication(), "string", "superid_title_srvitem"),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(Aty_EditUserinfo.this, MResource.getIdByName(
                                                    getApplication(), "string", "superid_tips_takepicerror"),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                    break;

                                    default:
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, including a cancelled camera, album or clip
        // screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0: // 从媒体库拍照回来
                    // Camera and album results both go to the clip screen, with requests 3 and 4
                    // respectively. The camera path comes from photoUri, and the album path from
                    // the returned data URI.
                    Aty_ClipPicture.invokeToFaceRegist(Aty_EditUserinfo.this, SuperIDUtils.getRealPath(Aty_EditUserinfo.this, photoUri),
                            phoneNum, 3);
                    break;
                case 1: // 从媒体库选图正常回来
                    Aty_ClipPicture.invokeToFaceRegist(Aty_EditUserinfo.this, SuperIDUtils.getRealPath(Aty_EditUserinfo.this, data.getData()),
                            phoneNum, 4);
                    break;
                case 3:
                case 4:
                    // The clip screen has rewritten the local file, so it is decoded again, and
                    // whether the photo came from the camera is kept for btnSave.
                    showLocalAvatar();
                    mIsTakePhoto = data.getExtras().getBoolean("isTakePhoto");
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Analytics are uploaded only when the screen closes without a successful save.
        if(uploadAnalyticsOnExit){
            mEAnalytics.uploadAnalytics();
        }
        mIvAvatar=null;
        // Only the bitmap decoded by showLocalAvatar is recycled here; a remotely loaded bitmap is
        // not held by this activity.
        if(avatarBitmap!=null&&!avatarBitmap.isRecycled()){
            avatarBitmap.recycle();
        }
        super.onDestroy();
    }
}
