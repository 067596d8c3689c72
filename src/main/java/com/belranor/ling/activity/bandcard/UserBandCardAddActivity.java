/*
 * Collects a real name and an account number, checks that both are non-empty and that a login key
 * exists, then posts them to the server's addBandCard endpoint. On a reply with code 1 it gives
 * the caller result=1 with RESULT_OK and closes; UserBandCardListActivity reloads its list when it
 * sees that. Any other code shows the server's msg, and a body that is not JSON shows a generic
 * failure.
 */
package com.belranor.ling.activity.bandcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 添加提现账号: saves a payout (Alipay) account; on success returns "result"=1.
 */
public class UserBandCardAddActivity extends Activity {

    private EditText et_real_name, et_card_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_band_card_add);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_real_name = (EditText) findViewById(R.id.et_real_name);
        et_card_number = (EditText) findViewById(R.id.et_card_number);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The checks run in the order name, account, login, so only the first problem is toasted.
     * Trimming means a field of only spaces counts as empty.
     */
    private void submit() {
        String real_name = et_real_name.getText().toString().trim();
        String card_number = et_card_number.getText().toString().trim();
        if (real_name.equals("")) {
            Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (card_number.equals("")) {
            Toast.makeText(this, "请输入支付宝账号", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" gets the please-log-in toast. This check comes after the field checks, so
        // the form is validated even when logged out.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is tagged with this activity, so OkGo can cancel it by that tag.
        OkGo.post(Constant.SERVER_HOST + "/mobile/bandcard/addBandCard.html").tag(this)
                .params("key", Constant.key)
                .params("real_name", real_name)
                .params("card_number", card_number)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("addBandCard s:" + s);
                        try {
                            JSONObject json = new JSONObject(s);
                            // getInt throws when "code" is missing, which lands in the catch and
                            // shows the generic failure rather than msg.
                            if (json.getInt("code") == 1) {
                                Toast.makeText(UserBandCardAddActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                Intent data = new Intent();
                                data.putExtra("result", 1);
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                Toast.makeText(UserBandCardAddActivity.this, json.optString("msg", "添加失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(UserBandCardAddActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
