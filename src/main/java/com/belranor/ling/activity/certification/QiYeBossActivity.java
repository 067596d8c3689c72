/*
 * Edits the legal-person name and ID number of the enterprise application, prefilled from the
 * passed company when there is one. submit checks both fields, runs the ID through
 * IDCard.IDCardValidate and requires a login key. It then shows a loading dialog and posts to
 * updateCompanyBoss, and common.saved handles the reply with the given success and failure texts.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.IDCard;
import com.belranor.ling.utils.common;

import java.text.ParseException;



/**
 * Legal person of the enterprise application (extra "company" from QiYeActivity): name and ID
 * number, saved on the server; QiYeActivity reloads them in onStart.
 */
public class QiYeBossActivity extends Activity {
    private EditText et_boss_name, et_boss_card;
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qi_ye_boss);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        et_boss_name = (EditText) findViewById(R.id.et_boss_name);
        et_boss_card = (EditText) findViewById(R.id.et_boss_card);
        // The extra may be absent, in which case both fields start empty.
        CertiEnterprise company = (CertiEnterprise) getIntent().getSerializableExtra("company");
        if (company != null) {
            et_boss_name.setText(company.getBoss_name());
            et_boss_card.setText(company.getBoss_card());
        }
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Both fields are trimmed, so input made only of whitespace is rejected as empty.
     */
    private void submit() {
        String name = et_boss_name.getText().toString().trim();
        String card = et_boss_card.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (card.equals("")) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // If the validator throws ParseException, it is only logged and the flow goes on to the
        // login check and the post.
        try {
            if (!IDCard.IDCardValidate(card)) {
                Toast.makeText(this, "身份证无效，不是合法的身份证号码", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Login is checked last, after both fields have passed.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog is shown before the post and is passed into common.saved, which
        // handles the reply.
        promptDialog.showLoading("正在提交");
        OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateCompanyBoss.html").tag(this)
                .params("key", Constant.key)
                .params("boss_name", name)
                .params("boss_card", card)
                .execute(common.saved(this, promptDialog, "保存成功", "保存失败", null));
    }
}
