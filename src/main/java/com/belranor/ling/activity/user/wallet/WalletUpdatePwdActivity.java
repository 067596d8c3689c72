/*
 * Changes the wallet payment PIN through an on-screen six-digit keypad in three stages. The user
 * enters the current PIN, which is checked locally against the MD5 hash held by the Wallet
 * singleton. Then the user enters the new PIN twice. The digit and delete handlers fill or clear
 * six digit slots and their dot indicators using the shared counter i. When the sixth digit lands,
 * checkWallet picks the stage by which of pwd1, pwd2 and pwd3 are still null. A matching
 * confirmation triggers addWalletPwd, which posts all three PINs to the server and updates the
 * cached hash on success.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.MD5;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keypad screen whose state is kept in fields shared by every click listener, so all input
 * handling runs on the UI thread in the order of taps.
 */
public class WalletUpdatePwdActivity extends Activity {
    /**
     * Ten digit keys plus a delete key; each digit key has its own listener that differs only in
     * the digit it writes.
     */
    private RelativeLayout rl_1,rl_2,rl_3,rl_4,rl_5,rl_6,rl_7,rl_8,rl_9,rl_0,rl_del;
    /**
     * Dot indicators shown for each filled slot, so the PIN itself is never displayed.
     */
    private ImageView img_dot1,img_dot2,img_dot3,img_dot4,img_dot5,img_dot6;
    /**
     * Number of slots currently filled. Slots 1..i always hold digits, because digit keys fill
     * slot i+1 and delete clears slot i before decrementing.
     */
    int i=0;
    //第一次输入，第二次输入，第三次输入需要对比
    int p1,p2,p3,p4,p5,p6=-1;
    /**
     * Plain PIN strings for the three stages: the verified old PIN, the first new entry and the
     * confirmation. A null value means that stage has not been completed yet.
     */
    private String pwd1,pwd2,pwd3;
    private TextView tv_again,tv_forget;
    /**
     * Shared dialog used to show loading, success and error states while the new PIN is submitted.
     */
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_update_pwd);
        promptDialog = new PromptDialog(this);
        // Sets the defaults for every dialog this prompt shows, including the 3000 ms loading
        // duration passed here.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        ImageView img_close = findViewById(R.id.img_close);
        // Closing discards any partly entered stages, since nothing is saved until the server
        // confirms the change.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_again = findViewById(R.id.tv_again);
        tv_forget = findViewById(R.id.tv_forget);
        // The forgot-PIN link hands off to the phone-based reset screen and finishes this one, so
        // going back does not return to a half-finished entry.
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //忘记密码界面
                Intent intent = new Intent(WalletUpdatePwdActivity.this, WalletUpdatePwdPhoneActivity.class);
                startActivity(intent);
                finish();
            }
        });
        img_dot1 = findViewById(R.id.img_dot1);
        img_dot2 = findViewById(R.id.img_dot2);
        img_dot3 = findViewById(R.id.img_dot3);
        img_dot4 = findViewById(R.id.img_dot4);
        img_dot5 = findViewById(R.id.img_dot5);
        img_dot6 = findViewById(R.id.img_dot6);

        rl_1 = findViewById(R.id.rl_1);
        rl_2 = findViewById(R.id.rl_2);
        rl_3 = findViewById(R.id.rl_3);
        rl_4 = findViewById(R.id.rl_4);
        rl_5 = findViewById(R.id.rl_5);
        rl_6 = findViewById(R.id.rl_6);
        rl_7 = findViewById(R.id.rl_7);
        rl_8 = findViewById(R.id.rl_8);
        rl_9 = findViewById(R.id.rl_9);
        rl_0 = findViewById(R.id.rl_0);
        rl_del = findViewById(R.id.rl_del);
        // The keypad views must be bound before initView attaches listeners, or the handlers would
        // touch null fields.
        initView();
    }

    /**
     * Wires every key. A digit key advances i and stores its digit in slot i; the sixth digit
     * hands off to checkWallet.
     */
    private void initView() {
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After six digits, presses while the confirmation is being submitted keep raising
                // i past 6 and then match no branch. This is because checkWallet does not reset
                // the counter on that path.
                i++;
                if(i==1){
                    p1=0;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=0;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=0;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=0;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=0;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=0;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                // Checked after the slot is written so p6 already holds the last digit when
                // checkWallet builds the string.
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=1;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=1;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=1;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=1;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=1;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=1;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=2;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=2;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=2;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=2;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=2;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=2;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=3;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=3;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=3;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=3;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=3;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=3;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=4;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=4;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=4;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=4;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=4;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=4;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=5;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=5;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=5;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=5;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=5;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=5;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=6;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=6;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=6;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=6;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=6;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=6;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=7;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=7;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=7;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=7;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=7;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=7;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=8;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=8;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=8;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=8;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=8;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=8;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        rl_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                i++;
                if(i==1){
                    p1=9;
                    img_dot1.setVisibility(View.VISIBLE);
                }else if(i==2){
                    p2=9;
                    img_dot2.setVisibility(View.VISIBLE);
                }else if(i==3){
                    p3=9;
                    img_dot3.setVisibility(View.VISIBLE);
                }else if(i==4){
                    p4=9;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if(i==5){
                    p5=9;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if(i==6){
                    p6=9;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if(i==6){
                    checkWallet();
                }
            }
        });
        // Delete clears the most recently filled slot and hides its dot; with no slots filled it
        // does nothing.
        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the slot to -1 marks it empty. Later entries overwrite it before it is
                // read, because checkWallet runs only when all six are filled again.
                if(i==1){
                    p1=-1;
                    img_dot1.setVisibility(View.INVISIBLE);
                }else if(i==2){
                    p2=-1;
                    img_dot2.setVisibility(View.INVISIBLE);
                }else if(i==3){
                    p3=-1;
                    img_dot3.setVisibility(View.INVISIBLE);
                }else if(i==4){
                    p4=-1;
                    img_dot4.setVisibility(View.INVISIBLE);
                }else if(i==5){
                    p5=-1;
                    img_dot5.setVisibility(View.INVISIBLE);
                }else if(i==6){
                    p6=-1;
                    img_dot6.setVisibility(View.INVISIBLE);
                }
                // The guard keeps i from going negative when delete is tapped on an empty entry.
                if(i>0) {
                    i--;
                }
            }
        });
    }

    /**
     * Runs once per completed six-digit entry and advances the three-stage flow. Stages one and
     * two clear the keypad for the next entry. Stage three either submits or rolls back to the
     * first new-PIN entry.
     */
    private void checkWallet() {
        // Each slot is a single digit here, so this gives a six-character string. For example,
        // slots 1,2,3,4,5,6 give "123456".
        String s = "" + p1 + p2 + p3 + p4 + p5 + p6;
        // Stage one verifies the old PIN. The keypad is cleared whatever the result, so a wrong
        // PIN simply lets the user try again.
        if (pwd1 == null) {
            //第一次输入要判断是否输入正确
            p1 = -1;
            p2 = -1;
            p3 = -1;
            p4 = -1;
            p5 = -1;
            p6 = -1;
            // Resetting i to 0 lets the next tap start again at slot one.
            i = 0;
            img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
            // Only the hash is compared, because the Wallet singleton holds the stored PIN as an
            // MD5 string rather than plain text.
            String s2 = MD5.GetMD5Code(s);
            // s2 is checked for null first, so a missing hash counts as a wrong PIN instead of
            // throwing.
            if (s2 != null && s2.equals(Wallet.getInstance().getPay_pwd())) {
                tv_again.setText("第一次输入新密码");
                // The plain old PIN is kept because the server request sends it as old_pwd.
                pwd1 = s;
            } else {
                Toast.makeText(WalletUpdatePwdActivity.this, "原密码不正确", Toast.LENGTH_SHORT).show();
            }
        } else if (pwd2 == null) {
            // Stage two records the first new PIN without any check and resets the keypad for the
            // confirmation entry.
            p1 = -1;
            p2 = -1;
            p3 = -1;
            p4 = -1;
            p5 = -1;
            p6 = -1;
            i = 0;
            img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
            tv_again.setText("第二次输入新密码");
            // Setting pwd2 moves the next completed entry into the confirmation branch.
            pwd2 = s;
        } else if (pwd3 == null) {
            // pwd3 is assigned before the comparison so addWalletPwd can read it from the field.
            pwd3 = s;
            // Only an exact string match with the first new entry proceeds to submission.
            if (pwd3.equals(pwd2)) {
                promptDialog.showLoading("正在提交");
                // The keypad is deliberately left filled while the request runs, so the dots stay
                // visible under the loading dialog.
                addWalletPwd();
            } else {
                // On a mismatch only the two new entries are discarded. pwd1 stays set, so the
                // user re-enters the new PIN twice without verifying the old one again.
                promptDialog.showError("两次密码不一致，请重新设置密码");
                p1 = -1;
                p2 = -1;
                p3 = -1;
                p4 = -1;
                p5 = -1;
                p6 = -1;
                i = 0;
                // Clearing pwd3 as well as pwd2 is needed, or the next entry would skip straight
                // back into this branch.
                pwd3 = null;
                pwd2 = null;
                img_dot1.setVisibility(View.INVISIBLE);
                img_dot2.setVisibility(View.INVISIBLE);
                img_dot3.setVisibility(View.INVISIBLE);
                img_dot4.setVisibility(View.INVISIBLE);
                img_dot5.setVisibility(View.INVISIBLE);
                img_dot6.setVisibility(View.INVISIBLE);
                tv_again.setText("第一次输入新密码");
            }
        }
    }

    /**
     * Sends the change to the server when a session key exists. Otherwise it only shows a toast
     * asking the user to log in, and the loading dialog from checkWallet is left as it is.
     */
    private void addWalletPwd() {
        // A key of "-1" is treated as logged out, so no request is made.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(WalletUpdatePwdActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            ((PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateWalletPwd.html").tag(this)
                    .params("key", Constant.key)
                    .params("old_pwd", pwd1)
                    .params("pwd1", pwd2)
                    .params("pwd2", pwd3))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:" + s);
                            // A null or empty body only dismisses the loading dialog and keeps the
                            // screen open.
                            if (s != null && !s.equals("")) {
                                try {
                                    JSONObject jsonObject=new JSONObject(s);
                                    // The server reports the result in the integer field code,
                                    // where 1 means the PIN was changed.
                                    int code= (int) jsonObject.get("code");
                                    if(code==1) {
                                        // Updates the cached hash to the new PIN so later local
                                        // checks, such as stage one of this screen, compare
                                        // against it.
                                        Wallet.getInstance().setPay_pwd(MD5.GetMD5Code(pwd3));
                                        promptDialog.showSuccess("修改成功");
                                    }else{
                                        promptDialog.showError("修改失败");
                                    }
                                    // The screen closes after either a success or a failure reply,
                                    // so a failed change needs a fresh visit to retry.
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                promptDialog.dismiss();
                            }

                        }

                        // Upload progress is not tracked for this small form post.
                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                        }
                    });
        }
    }
}
