/*
 * Edits the company name, address and licence picture of the enterprise application. The passed
 * company, or an empty one, prefills the fields, and when it has a licence path that picture is
 * loaded from the file host. Tapping the picture opens the image picker; a picked image is shown
 * in place and remembered in path. submit requires both text fields and either a new pick or an
 * existing licence, then uploads the pick with FileUtils.uploadThen and only afterwards runs save,
 * which posts the text and the file name.
 */
package com.belranor.ling.activity.certification;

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
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;




/**
 * Company of the enterprise application (extra "company" from QiYeActivity): name, address and
 * business licence picture, saved on the server; QiYeActivity reloads them in onStart. The row
 * "企业基本信息" leads on to QiYeBasicActivity.
 */
public class QiYeCompanyActivity extends Activity {
    private EditText et_company_name, et_company_address;
    private ImageView img_license;
    private PromptDialog promptDialog;
    private CertiEnterprise company;
    private String path;//新选的营业执照图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qi_ye_company);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        et_company_name = (EditText) findViewById(R.id.et_company_name);
        et_company_address = (EditText) findViewById(R.id.et_company_address);
        img_license = (ImageView) findViewById(R.id.img_license);
        company = (CertiEnterprise) getIntent().getSerializableExtra("company");
        // An empty CertiEnterprise keeps the getter calls off null, so submit can test the stored
        // licence without a null check on company.
        if (company == null) {
            company = new CertiEnterprise();
        }
        et_company_name.setText(company.getCompany_name());
        et_company_address.setText(company.getCompany_address());
        // Stored licence paths are joined to SERVER_FILE_HOST. A null or empty path skips loading
        // and leaves the image view as the layout set it.
        if (company.getCompany_license() != null && !company.getCompany_license().equals("")) {
            Picasso.with(this).load(Constant.SERVER_FILE_HOST + company.getCompany_license()).into(img_license);
        }

        // Runs once in onCreate, before any tap can start ImageGridActivity.
        common.pickOneImage(500, 500);
        img_license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(QiYeCompanyActivity.this, ImageGridActivity.class), 100);
            }
        });
        // the rest of the company's basics (website, size, intro, pictures) are on their own screen
        findViewById(R.id.tv_basic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(QiYeCompanyActivity.this, QiYeBasicActivity.class));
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
        final String name = et_company_name.getText().toString().trim();
        final String address = et_company_address.getText().toString().trim();
        if (name.equals("") || address.equals("")) {
            Toast.makeText(this, "请完善信息后再提交", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: no new pick and an empty stored licence stops here. A stored licence alone is
        // enough, and save then sends an empty fileName.
        if (path == null && (company.getCompany_license() == null || company.getCompany_license().equals(""))) {
            Toast.makeText(this, "请上传营业执照", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在提交");
        // the picture goes up first (off the main thread), then the form names it
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                save(name, address);
            }
        }, path);
    }

    private void save(String name, String address) {
        // path is read when the post is built, so it names the file just uploaded. With no new
        // pick, fileName is an empty string; otherwise it is common.splitName(path).
        OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateCompanyInfo.html").tag(this)
                .params("key", Constant.key)
                .params("company_name", name)
                .params("company_address", address)
                .params("fileName", path == null ? "" : common.splitName(path))
                .execute(common.saved(this, promptDialog, "保存成功", "保存失败", null));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold: request 100, the picker's own result code and a non-null
        // Intent. Any other result leaves path and the picture unchanged.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 100) {
            path = common.showPicked(data, img_license);
        }
    }
}
