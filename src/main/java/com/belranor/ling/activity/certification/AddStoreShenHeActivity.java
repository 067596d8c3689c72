/*
 * Fetches the user's company record once when the screen opens and maps its status to a message. A
 * code other than 1, or a reply that fails to parse, leaves company null and shows the same
 * not-submitted text as an unknown status. The note view is made visible only when the note is
 * non-empty.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Review status of the enterprise store application (after QiYeActivity's submit, or from
 * FragmentFour while status is 3): 1 passed, 2 refused, 3 under review, otherwise not submitted;
 * the reviewer's note is shown when there is one.
 */
public class AddStoreShenHeActivity extends Activity {
    private TextView tv_status, tv_note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_store_shen_he);
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_note = (TextView) findViewById(R.id.tv_note);

        OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/findCompanyData.html?key=" + Constant.key)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("findCompanyData:" + s);
                        CertiEnterprise company = null;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("code") == 1) {
                                // The data value is turned back into a string with toString and
                                // then parsed again by Gson into CertiEnterprise.
                                company = new Gson().fromJson(jsonObject.get("data").toString(), CertiEnterprise.class);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached for a code other than 1, a missing "code" key, or invalid JSON;
                        // each of these leaves company null.
                        if (company == null) {
                            tv_status.setText("您还没有提交企业认证申请");
                            return;
                        }
                        // Example: status 2 with a non-empty note shows the refusal text and
                        // reveals tv_note with that note. Status 0 falls to the default branch.
                        switch (company.getStatus()) {
                            case 1:
                                tv_status.setText("审核已通过，请激活店铺");
                                break;
                            case 2:
                                tv_status.setText("审核未通过，请修改信息后重新提交");
                                break;
                            case 3:
                                tv_status.setText("正在审核，请等待审核结果");
                                break;
                            default:
                                tv_status.setText("您还没有提交企业认证申请");
                                break;
                        }
                        // A null note and an empty note both leave tv_note as the layout set it.
                        if (company.getNote() != null && !company.getNote().equals("")) {
                            tv_note.setText(company.getNote());
                            tv_note.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // Only network or HTTP failures come here; a reply with a bad body goes
                        // through onSuccess instead.
                        tv_status.setText("获取审核状态失败，请稍后再试");
                    }
                });
    }
}
