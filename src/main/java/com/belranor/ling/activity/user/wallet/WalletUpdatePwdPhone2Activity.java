/*
 * Collects a six-digit wallet payment password twice from an on-screen keypad and, when both
 * entries match, posts it to the server's update-by-phone endpoint with the login key and the
 * verification code from the Intent. Each digit key writes to the slot at position i and shows
 * that slot's dot, and the delete key clears the newest slot. When the sixth digit arrives,
 * checkWallet either keeps the entry as the first pass or compares it with the first. A match
 * leads to addWalletPwd. A mismatch, a rejecting server reply or a network error sends the user
 * back to the first pass through resetEntry.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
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

public class WalletUpdatePwdPhone2Activity extends Activity {

    /**
     * Count of digits entered in the current pass. Each digit press raises it and delete lowers
     * it. Only the values 1 to 6 touch a slot, and reaching 6 triggers checkWallet.
     */
    int i = 0;
    /**
     * One digit per slot, holding 0–9 once entered and -1 once cleared. By Java's rules only p6
     * takes the -1 initialiser, so p1 to p5 start at 0. All six become -1 after checkWallet's
     * first-pass branch or resetEntry runs.
     */
    int p1,p2,p3,p4,p5,p6 = -1;
    /**
     * The first completed entry. While it is null the screen is on its first pass, and checkWallet
     * uses this to tell the two passes apart.
     */
    private String pwd1;
    /**
     * The second completed entry. It is sent as the pwd parameter, and its MD5 is stored in the
     * Wallet singleton on success.
     */
    private String pwd2;
    /**
     * Prompt label that switches between the first-entry and second-entry text.
     */
    private TextView tv_again;
    /**
     * The six dots mirror the six slots, and a visible dot means its slot currently holds a digit.
     */
    private ImageView img_dot1;
    private ImageView img_dot2;
    private ImageView img_dot3;
    private ImageView img_dot4;
    private ImageView img_dot5;
    private ImageView img_dot6;
    /**
     * The ten digit keys and the delete key of the keypad.
     */
    private RelativeLayout rl_1;
    private RelativeLayout rl_2;
    private RelativeLayout rl_3;
    private RelativeLayout rl_4;
    private RelativeLayout rl_5;
    private RelativeLayout rl_6;
    private RelativeLayout rl_7;
    private RelativeLayout rl_8;
    private RelativeLayout rl_9;
    private RelativeLayout rl_0;
    private RelativeLayout rl_del;
    private String rand;//验证码
    /**
     * A single dialog shared by checkWallet and the network callbacks for the loading, success and
     * error states.
     */
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply every view id looked up below, or findViewById returns null and
        // initView fails when it attaches listeners.
        setContentView(R.layout.wallet_set_pwd);

        promptDialog = new PromptDialog(this);
        //全局样式更换
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        // Sent unchanged as the rand request parameter. getStringExtra returns null if the
        // launching Intent lacks the extra.
        rand = getIntent().getStringExtra("rand");
        ImageView img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen discards both entries without sending anything.
                finish();
            }
        });
        tv_again = (TextView) findViewById(R.id.tv_again);
        img_dot1 = (ImageView) findViewById(R.id.img_dot1);
        img_dot2 = (ImageView) findViewById(R.id.img_dot2);
        img_dot3 = (ImageView) findViewById(R.id.img_dot3);
        img_dot4 = (ImageView) findViewById(R.id.img_dot4);
        img_dot5 = (ImageView) findViewById(R.id.img_dot5);
        img_dot6 = (ImageView) findViewById(R.id.img_dot6);
        rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        rl_2 = (RelativeLayout) findViewById(R.id.rl_2);
        rl_3 = (RelativeLayout) findViewById(R.id.rl_3);
        rl_4 = (RelativeLayout) findViewById(R.id.rl_4);
        rl_5 = (RelativeLayout) findViewById(R.id.rl_5);
        rl_6 = (RelativeLayout) findViewById(R.id.rl_6);
        rl_7 = (RelativeLayout) findViewById(R.id.rl_7);
        rl_8 = (RelativeLayout) findViewById(R.id.rl_8);
        rl_9 = (RelativeLayout) findViewById(R.id.rl_9);
        rl_0 = (RelativeLayout) findViewById(R.id.rl_0);
        rl_del = (RelativeLayout) findViewById(R.id.rl_del);
        // Must run after the rl_ fields are bound, because it calls setOnClickListener on each of
        // them.
        initView();

    }

    /**
     * Attaches eleven listeners. The ten digit listeners share one pattern and differ only in the
     * digit they store, and the delete listener undoes the newest press.
     */
    private void initView() {
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is raised first, so its new value names the slot to fill. Example:
                // with i at 2, pressing 0 makes i 3, stores 0 in p3 and shows the third dot.
                i++;
                if (i == 1) {
                    p1 = 0;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 0;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 0;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 0;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 0;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 0;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                // This runs after the store, so p6 already holds the sixth digit when checkWallet
                // reads it. Presses after the sixth push i past 6, match no branch and store
                // nothing.
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        // Keys 1 to 9 repeat the 0 key's logic, each writing its own digit into the next slot.
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 1;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 1;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 1;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 1;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 1;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 1;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 2;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 2;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 2;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 2;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 2;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 2;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 3;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 3;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 3;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 3;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 3;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 3;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 4;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 4;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 4;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 4;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 4;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 4;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 5;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 5;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 5;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 5;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 5;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 5;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 6;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 6;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 6;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 6;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 6;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 6;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 7;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 7;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 7;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 7;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 7;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 7;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 8;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 8;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 8;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 8;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 8;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 8;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    p1 = 9;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    p2 = 9;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    p3 = 9;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    p4 = 9;
                    img_dot4.setVisibility(View.VISIBLE);
                }else if (i == 5) {
                    p5 = 9;
                    img_dot5.setVisibility(View.VISIBLE);
                }else if (i == 6) {
                    p6 = 9;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        // Clears the slot at position i and then steps i back, so deletes remove digits newest
        // first. Example: with three digits entered, it sets p3 to -1, hides the third dot and
        // leaves i at 2.
        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (i == 1) {
                    p1 = -1;
                    img_dot1.setVisibility(View.INVISIBLE);
                } else if (i == 2) {
                    p2 = -1;
                    img_dot2.setVisibility(View.INVISIBLE);
                } else if (i == 3) {
                    p3 = -1;
                    img_dot3.setVisibility(View.INVISIBLE);
                } else if (i == 4) {
                    p4 = -1;
                    img_dot4.setVisibility(View.INVISIBLE);

                }else if (i == 5) {
                    p5 = -1;
                    img_dot5.setVisibility(View.INVISIBLE);
                }else if (i == 6) {
                    p6 = -1;
                    img_dot6.setVisibility(View.INVISIBLE);
                }
                // With no digits entered, i is 0, no branch above matches and this guard keeps i
                // from going negative.
                if (i > 0) {
                    i--;

                }
            }
        });
    }

    /**
     * Called by a digit listener when the sixth digit arrives. The first call stores the entry and
     * readies the keypad for the second pass. The next call compares the two passes and either
     * submits or restarts.
     */
    private void checkWallet() {
        // Builds the string by int concatenation, so slots holding 1,2,3,4,5,6 give "123456". A
        // slot left at -1 would add two characters, which the logged length would show.
        String pwd = "" + p1 + p2 + p3 + p4 + p5 + p6;
        LogUtils.d("pwd length:" + pwd.length());
        if (pwd1 == null) {

            // The slots and counter are cleared only after pwd has been built, so the saved entry
            // is unaffected, and the second pass starts again at slot 1.
            p5 = p4 = p3 = p2 = p1 = p6 = -1;

            i = 0;
            img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
            tv_again.setText("第二次输入密码");
            // A non-null pwd1 sends the next checkWallet call into the comparison branch.
            pwd1 = pwd;
        } else{
            pwd2 = pwd;
            // Compares the strings as text. For example, "123456" against "123465" fails, and
            // resetEntry returns the user to the first pass.
            if (pwd1.equals(pwd2)) {
                promptDialog.showLoading("正在提交");
                // The loading state stays up until one of the request callbacks replaces it.
                addWalletPwd();//添加钱包密码
            } else {
                promptDialog.showError("两次密码不一致，请重新设置密码");
                resetEntry();
            }
        }
    }

    //添加钱包密码
    private void addWalletPwd() {
        // When Constant.key equals "-1", the request is skipped and only a toast asking the user
        // to log in is shown.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            ((PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateWalletPwdByPhone.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("rand", rand)
                    .params("pwd", pwd2))
                    .execute(new StringCallback() {
                        // Receives the response body as a string.
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:" + s);
                            // A null or empty body only dismisses the dialog. The slots and both
                            // entries keep their values.
                            if (s == null || s.equals("")) {
                                promptDialog.dismiss();
                            } else {
                                try {
                                    JSONObject resolveObject = new JSONObject(s);
                                    // Reads code through an int cast of the value that get
                                    // returns.
                                    int code = (int) resolveObject.get("code");
                                    // Only code 1 closes the screen. Any other code shows an
                                    // error and resets the entry so the user can try again.
                                    if (code == 1) {
                                        // Stores the MD5 of the new password in the Wallet
                                        // singleton, not the plain digits.
                                        Wallet.getInstance().setPay_pwd(MD5.GetMD5Code(pwd2));
                                        promptDialog.showSuccess("设置成功");
                                        // Closes the screen after a success.
                                        finish();
                                    } else {
                                        promptDialog.showError("设置失败，请重新设置密码");
                                        resetEntry();
                                    }
                                } catch (JSONException e) {
                                    // A body that is not valid JSON is only logged, and the dialog
                                    // and entries are left as they are.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // After the library's own error handling, the user is told and
                            // returned to the first pass, so the full password must be entered
                            // twice again.
                            super.onError(call, response, e);
                            promptDialog.showError("网络错误，请重试");
                            resetEntry();
                        }

                        // Upload progress is not reported to the user.
                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                        }

                    });
        }
    }

    /**
     * Returns the screen to its first pass. Clearing pwd1 here makes the next checkWallet call
     * store a fresh first entry instead of comparing.
     */
    private void resetEntry() {
        p5 = p4 = p3 = p2 = p1 = p6 = -1;
        i = 0;
        pwd1 = pwd2 = null;
        img_dot1.setVisibility(View.INVISIBLE);
        img_dot2.setVisibility(View.INVISIBLE);
        img_dot3.setVisibility(View.INVISIBLE);
        img_dot4.setVisibility(View.INVISIBLE);
        img_dot5.setVisibility(View.INVISIBLE);
        img_dot6.setVisibility(View.INVISIBLE);
        // Restores the first-entry prompt that checkWallet replaced after the first pass.
        tv_again.setText("第一次输入密码");
    }
}
