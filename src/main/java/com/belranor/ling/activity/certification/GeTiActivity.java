/*
 * Collects name, ID number and address for individual certification, checks them on the main
 * thread, then sends them from an AsyncTask. The task starts an OkGo POST whose callback stores
 * the reply in the task's result field and, on an accepted reply, marks the local user record
 * certified. doInBackground polls that field once a second for up to 20 seconds. onPostExecute
 * opens GeTiActivity2 on success and shows an error otherwise, so the photo step only opens after
 * the text data has been accepted.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.IDCard;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.text.ParseException;

import okhttp3.Call;
import okhttp3.Response;

public class GeTiActivity extends Activity {
    private RelativeLayout back;
    private Button btn_submit;
    private PromptDialog promptDialog;
    private EditText et_name,et_number,et_address;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_geti);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_name = (EditText) findViewById(R.id.card_name);
        et_number = (EditText) findViewById(R.id.card_number);
        et_address = (EditText) findViewById(R.id.card_address);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: name, ID number, number validity, address, login.
                // The first failure shows its toast and stops the submit.
                String name = et_name.getText().toString();
                String number = et_number.getText().toString();
                String address = et_address.getText().toString();
                LogUtils.d("正在提交");
                if(name != null && !name.equals("")){
                    if(number != null && !number.equals("")){
                        // If IDCardValidate throws ParseException, the trace is printed and the
                        // flow goes on to the address check without rejecting the number.
                        try {
                            if(!IDCard.IDCardValidate(number)){
                                Toast.makeText(GeTiActivity.this, "身份证无效，不是合法的身份证号码", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(address != null && !address.equals("")){
                            // A key of "-1" means no login, so no task is started. The task
                            // repeats this check itself.
                            if("-1".equals(Constant.key)){
                                Toast.makeText(GeTiActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                            } else {
                                // The loading dialog stays up until onPostExecute replaces it with
                                // success or error.
                                promptDialog.showLoading("正在提交");
                                new updateInfoTask(name,number,address).execute();
                            }
                        } else {
                            Toast.makeText(GeTiActivity.this, "籍贯不能为空", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(GeTiActivity.this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GeTiActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The result field is written from the OkGo callback and read by the polling loop in
     * doInBackground. The constructor arguments are posted exactly as typed.
     */
    private class updateInfoTask extends AsyncTask<Void,Void,String> {
        String name,number,address;
        String result = null;
        int code ;

        public updateInfoTask(String name, String number, String address) {
            this.name = name;
            this.number = number;
            this.address = address;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns null without sending a request.
            if("-1".equals(Constant.key)){
                return null;
            }
            LogUtils.d("doInBackground 2");
            // tag(this) ties the request to this task object rather than to the activity.
            OkGo.post(Constant.SERVER_HOST+"/mobile/user/certificationGeti.html")
                    .tag(this)
                    .params("key",Constant.key)
                    .params("card_name",name)
                    .params("card_number",number)
                    .params("card_address",address)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:"+s);
                            if(s != null){
                                // Only an accepted submission marks the local user record
                                // certified (1); it is replaced by delete-then-add.
                                if (common.isOk(s)) {
                                    DBManager db = new DBManager(GeTiActivity.this);
                                    User user = db.query();
                                    user.setCertification(1);
                                    db.delete();
                                    db.add(user);
                                }
                                // Any non-null body ends the wait, accepted or not. For example, a
                                // reply arriving after 2.5 s is seen at the fourth check, so the
                                // task returns after about 3 s.
                                result = s;
                            }
                        }
                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }

                    });

            // wait up to 20 seconds for the callback to deliver a result
            for(int i = 0; i < 20 && result == null;i++){
                // Interruptions are only printed, and the loop keeps waiting. With no reply in 20
                // rounds, result stays null.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Returns the raw body, or null on timeout, for onPostExecute to judge.
            return result;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Only a reply with code 1 counts as success. The ID photos come next (GeTiActivity2).
            if(common.isOk(backStr)){
                LogUtils.d("提交成功");
                // The success prompt is shown just before this activity finishes and GeTiActivity2
                // takes over.
                promptDialog.showSuccess("提交成功");
                Intent intent = new Intent(GeTiActivity.this,GeTiActivity2.class);
                startActivity(intent);
                finish();
            } else {
                promptDialog.showError("提交失败");
            }
            super.onPostExecute(backStr);
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
