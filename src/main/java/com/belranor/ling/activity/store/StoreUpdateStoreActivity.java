/*
 * Loads the current Store singleton into a name field, a services field and a logo image, and
 * saves the form to updateStore.html. The user can pick a new logo; onActivityResult stores its
 * path in the path field, and both steps of a save read that field. Submit validates the name and
 * the login key, shows the loading dialog, then passes the path to FileUtils.uploadThen, whose
 * Runnable calls save to post the form. The form's fileName is taken from the same path. On a
 * saved response, the Runnable handed to common.saved calls StoreUpdateIntroActivity.reloadUser.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.OkGo;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;




/**
 * The store's name, logo and services ("经营范围", store_sale) from MerchantBackActivity. A new logo
 * is uploaded first; on save MainService reloads the store.
 */
public class StoreUpdateStoreActivity extends Activity {
    private EditText et_name, et_sale;
    private ImageView img_logo;
    private PromptDialog promptDialog;
    /**
     * Stays null until a pick arrives in onActivityResult; while it is null, save sends an empty
     * fileName.
     */
    private String path;//新选的店铺logo

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_update_store);
        promptDialog = new PromptDialog(this);
        // The dialog is built and configured once here, then reused by submit and by the callbacks
        // passed to uploadThen and common.saved.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        et_name = (EditText) findViewById(R.id.et_name);
        et_sale = (EditText) findViewById(R.id.et_sale);
        img_logo = (ImageView) findViewById(R.id.img_logo);
        Store store = Store.getInstance();
        et_name.setText(store.getStore_name());
        et_sale.setText(store.getStore_sale());
        // Picasso is only called when a logo name exists, because the URL is the file host plus
        // that name; a null or empty name leaves img_logo as inflated.
        if (store.getStore_logo() != null && !store.getStore_logo().equals("")) {
            Picasso.with(this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(img_logo);
        }

        // Runs before the click listener below can launch ImageGridActivity, so the picker
        // settings are in place before the first pick.
        common.pickOneImage(300, 300);
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is the value onActivityResult checks before it accepts a
                // result.
                startActivityForResult(new Intent(StoreUpdateStoreActivity.this, ImageGridActivity.class), 100);
            }
        });
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String name = et_name.getText().toString().trim();
        final String sale = et_sale.getText().toString().trim();
        // The check runs after trim, so a name made only of spaces is rejected; an empty services
        // field is allowed.
        if (name.equals("")) {
            Toast.makeText(this, "店铺名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" is treated as logged out, and the user only sees the toast.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在保存");
        // the logo goes up first (off the main thread), then the form names it
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                save(name, sale);
            }
        }, path);
    }

    /**
     * Runs from the uploadThen Runnable. It sends the trimmed values captured in submit and the
     * store id from the Store singleton. fileName is common.splitName(path), or an empty string
     * when no logo was picked.
     */
    private void save(String name, String sale) {
        OkGo.post(Constant.SERVER_HOST + "/mobile/store/updateStore.html").tag(this)
                .params("key", Constant.key)
                .params("store_id", Store.getInstance().getId().intValue())
                .params("store_name", name)
                .params("store_sale", sale)
                .params("fileName", path == null ? "" : common.splitName(path))
                .execute(common.saved(this, promptDialog, "保存成功", "保存失败", new Runnable() {
                    @Override
                    public void run() {
                        StoreUpdateIntroActivity.reloadUser(StoreUpdateStoreActivity.this);
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks must hold: the picker's result code, non-null data and request code
        // 100. A cancelled pick leaves both path and the shown logo unchanged.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 100) {
            path = common.showPicked(data, img_logo);
        }
    }
}
