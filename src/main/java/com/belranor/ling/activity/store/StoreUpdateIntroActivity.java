/*
 * Edits the personal store's intro fields, prefilled from the cached User, and posts them to the
 * server. After a successful save the static reloadUser asks MainService to fetch the user and
 * store again so the cached data reflects the change. Only the working years are parsed; the text
 * fields are sent trimmed as typed.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;



/**
 * The personal store's intro (MerchantBackActivity, certification 1): the owner's home town,
 * education, working years, strengths and experience that StoreHomeActivity shows. On save
 * MainService reloads the user.
 */
public class StoreUpdateIntroActivity extends Activity {
    private EditText et_address, et_xueli, et_work_year, et_techang, et_jobs;
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_update_intro);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        et_address = (EditText) findViewById(R.id.et_address);
        et_xueli = (EditText) findViewById(R.id.et_xueli);
        et_work_year = (EditText) findViewById(R.id.et_work_year);
        et_techang = (EditText) findViewById(R.id.et_techang);
        et_jobs = (EditText) findViewById(R.id.et_jobs);
        User user = User.getInstance();
        et_address.setText(user.getNow_address());
        et_xueli.setText(user.getXueli());
        // A zero or negative year count leaves the field empty so the layout's hint shows instead
        // of "0".
        if (user.getWork_year() > 0) {
            et_work_year.setText("" + user.getWork_year());
        }
        et_techang.setText(user.getTechang());
        et_jobs.setText(user.getJobs());
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // An empty year field is sent as 0, matching the prefill that hides 0.
        int workYear = 0;
        String year = et_work_year.getText().toString().trim();
        if (!year.equals("")) {
            try {
                // Non-numeric input, or a number outside int range, stops the save with a format
                // message.
                workYear = Integer.parseInt(year);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "工作年限格式错误", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A key of "-1" makes the screen ask the user to log in; this is checked after the year,
        // so a format error is reported first.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在保存");
        OkGo.post(Constant.SERVER_HOST + "/mobile/store/updateStoreIntro.html").tag(this)
                .params("key", Constant.key)
                .params("now_address", et_address.getText().toString().trim())
                .params("xueli", et_xueli.getText().toString().trim())
                .params("work_year", workYear)
                .params("techang", et_techang.getText().toString().trim())
                .params("jobs", et_jobs.getText().toString().trim())
                .execute(common.saved(this, promptDialog, "保存成功", "保存失败", new Runnable() {
                    @Override
                    public void run() {
                        // Runs only on a successful save, as the success runnable given to
                        // common.saved.
                        reloadUser(StoreUpdateIntroActivity.this);
                    }
                }));
    }

    /** MainService's loginAgain: fetches the user and the store again. */
    static void reloadUser(Activity activity) {
        Intent intent = new Intent(activity, MainService.class);
        intent.setAction("userAction");
        intent.putExtra("method", MainService.loginAgain);
        // On API 26 and later the service is started with startForegroundService; earlier versions
        // use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }
}
