/*
 * Collects a six-digit wallet payment password from an on-screen keypad, asks for it twice, and
 * posts it to the server once both entries match. Digit keys fill slots in order through the
 * shared counter i and show one dot per filled slot, while the delete key clears the last filled
 * slot. When the sixth digit lands, checkWallet either keeps the first entry and restarts the
 * keypad for confirmation, or compares the second entry against it and calls addWalletPwd. A
 * server code of 1 stores the MD5 of the password in the Wallet singleton and closes the screen; a
 * mismatch or a refusal goes through resetEntry back to the first entry.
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
 * All entry state lives in instance fields, so the digit listeners, checkWallet, resetEntry and
 * the network callback read and write the same counter, slots and stored entries.
 */
public class WalletSetPwdActivity extends Activity {

    /**
     * The six dots mirror the slots one to one: a dot is visible exactly while its slot holds a
     * digit from the current pass.
     */
    private ImageView img_dot1;
    private ImageView img_dot2;
    private ImageView img_dot3;
    private ImageView img_dot4;
    private ImageView img_dot5;
    private ImageView img_dot6;
    private RelativeLayout rl_0;
    private RelativeLayout rl_1;
    private RelativeLayout rl_2;
    private RelativeLayout rl_3;
    private RelativeLayout rl_4;
    private RelativeLayout rl_5;
    private RelativeLayout rl_6;
    private RelativeLayout rl_7;
    private RelativeLayout rl_8;
    private RelativeLayout rl_9;
    private RelativeLayout rl_del;
    private TextView tv_again;
    /**
     * Counts the digits typed in the current pass. After a digit key increments it, the new value
     * names the slot to fill, and reaching 6 completes the pass. checkWallet and resetEntry set it
     * back to 0.
     */
    int i = 0;
    private PromptDialog promptDialog;
    /**
     * The six slots of the current pass, where -1 marks a slot cleared by delete or by a reset.
     * Only the sixth slot starts at -1, but checkWallet reads the slots only when i reaches 6, and
     * a slot can only be passed on the way there by a digit press that writes it, so every slot
     * holds a real digit at that point.
     */
    int pinDigit1;
    int pinDigit2;
    int pinDigit3;
    int pinDigit4;
    int pinDigit5;
    int pinDigit6 = -1;
    /**
     * Holds the first completed entry. Null means the keypad is still collecting the first pass.
     */
    private String pwd1;
    /**
     * Holds the confirming entry. This is the value posted to the server and hashed into the
     * Wallet singleton.
     */
    private String pwd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_set_pwd);
        // One dialog is built here and reused for the loading, error and success states shown
        // later.
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        // Closing only finishes the activity. Nothing is sent and any partial entry is dropped.
        ImageView img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Must run after the lookups above, because it calls setOnClickListener on each rl_ field
        // and would fail on a null one.
        initView();
    }

    private void initView() {
        // Each digit key writes its own value into the slot chosen by the incremented i and shows
        // that slot's dot. For example, with i at 2, pressing 0 makes i 3, sets pinDigit3 to 0 and
        // shows img_dot3.
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    pinDigit1 = 0;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 0;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 0;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 0;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 0;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 0;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                // Only the press that makes i exactly 6 submits the pass. If i is already 6, for
                // example while the server request is pending or after the not-logged-in toast,
                // further presses raise i past 6, and then no slot changes and checkWallet is not
                // called again.
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        // Keys 1 to 9 repeat the 0 key's slot logic, each storing its own digit.
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i == 1) {
                    pinDigit1 = 1;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 1;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 1;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 1;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 1;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 1;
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
                    pinDigit1 = 2;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 2;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 2;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 2;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 2;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 2;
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
                    pinDigit1 = 3;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 3;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 3;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 3;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 3;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 3;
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
                    pinDigit1 = 4;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 4;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 4;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 4;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 4;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 4;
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
                    pinDigit1 = 5;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 5;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 5;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 5;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 5;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 5;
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
                    pinDigit1 = 6;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 6;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 6;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 6;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 6;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 6;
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
                    pinDigit1 = 7;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 7;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 7;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 7;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 7;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 7;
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
                    pinDigit1 = 8;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 8;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 8;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 8;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 8;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 8;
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
                    pinDigit1 = 9;
                    img_dot1.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    pinDigit2 = 9;
                    img_dot2.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    pinDigit3 = 9;
                    img_dot3.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    pinDigit4 = 9;
                    img_dot4.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    pinDigit5 = 9;
                    img_dot5.setVisibility(View.VISIBLE);
                } else if (i == 6) {
                    pinDigit6 = 9;
                    img_dot6.setVisibility(View.VISIBLE);
                }
                if (i == 6) {
                    checkWallet();
                }
            }
        });
        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete clears the slot numbered by the current i, which is the most recently
                // filled one, and hides its dot before i is decremented. With i at 3 it sets
                // pinDigit3 to -1, hides img_dot3 and leaves i at 2, so the next digit refills
                // slot 3.
                if (i == 1) {
                    pinDigit1 = -1;
                    img_dot1.setVisibility(View.INVISIBLE);
                } else if (i == 2) {
                    pinDigit2 = -1;
                    img_dot2.setVisibility(View.INVISIBLE);
                } else if (i == 3) {
                    pinDigit3 = -1;
                    img_dot3.setVisibility(View.INVISIBLE);
                } else if (i == 4) {
                    pinDigit4 = -1;
                    img_dot4.setVisibility(View.INVISIBLE);
                } else if (i == 5) {
                    pinDigit5 = -1;
                    img_dot5.setVisibility(View.INVISIBLE);
                } else if (i == 6) {
                    pinDigit6 = -1;
                    img_dot6.setVisibility(View.INVISIBLE);
                }
                // When nothing has been typed this pass, i stays at 0, so delete does nothing
                // instead of making the counter negative.
                if (i > 0) {
                    i--;
                }
            }
        });
    }

    private void checkWallet() {
        // The leading empty string makes every + a string concatenation from left to right.
        // Without it, the first five ints would be added numerically. Digits 1,2,3,4,5,6 give
        // "123456", and digits 0,0,7,0,0,1 keep their zeros as "007001".
        String pwd = "" + pinDigit1 + pinDigit2 + pinDigit3 + pinDigit4 + pinDigit5 + pinDigit6;
        if (pwd1 == null) { //第一次输入密码
            // After the first entry is stored, the slots, counter and dots are cleared so the same
            // keypad collects the confirmation, and the prompt text changes to ask for the second
            // entry.
            pwd1 = pwd;
            i = 0;
            pinDigit1 = -1;
            pinDigit2 = -1;
            pinDigit3 = -1;
            pinDigit4 = -1;
            pinDigit5 = -1;
            pinDigit6 = -1;
            img_dot1.setVisibility(View.INVISIBLE);
            img_dot2.setVisibility(View.INVISIBLE);
            img_dot3.setVisibility(View.INVISIBLE);
            img_dot4.setVisibility(View.INVISIBLE);
            img_dot5.setVisibility(View.INVISIBLE);
            img_dot6.setVisibility(View.INVISIBLE);
            tv_again.setText("第二次输入密码");
        } else {
            pwd2 = pwd;
            // The comparison is an exact string match of the two six-character entries.
            if (pwd1.equals(pwd2)) {
                // The loading state stays up while the request runs. onSuccess then replaces it
                // with success or error, or dismisses it.
                promptDialog.showLoading("正在提交");
                addWalletPwd();
            } else {
                promptDialog.showError("两次密码不一致，请重新设置密码");
                // On a mismatch both entries are discarded, so the user must type the first entry
                // again, not just the confirmation.
                resetEntry();
            }
        }
    }

    /**
     * Returns the screen to its starting state: no stored entries, empty slots, hidden dots, the
     * counter at 0 and the first-entry prompt. It is used after a mismatch and after a server
     * refusal.
     */
    private void resetEntry() {
        i = 0;
        // Clearing pwd1 is what makes the next completed pass count as a first entry again in
        // checkWallet.
        pwd1 = null;
        pwd2 = null;
        pinDigit1 = -1;
        pinDigit2 = -1;
        pinDigit3 = -1;
        pinDigit4 = -1;
        pinDigit5 = -1;
        pinDigit6 = -1;
        img_dot1.setVisibility(View.INVISIBLE);
        img_dot2.setVisibility(View.INVISIBLE);
        img_dot3.setVisibility(View.INVISIBLE);
        img_dot4.setVisibility(View.INVISIBLE);
        img_dot5.setVisibility(View.INVISIBLE);
        img_dot6.setVisibility(View.INVISIBLE);
        tv_again.setText("第一次输入密码");
    }


    /**
     * Sends the confirmed password for the logged-in user. It is called only from checkWallet,
     * after both entries have matched.
     */
    private void addWalletPwd() {
        // A key of "-1" is treated as not logged in. The toast is shown and no request is made,
        // and the counter is left at 6.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            // Posts the session key and the plain six-digit pwd2 as form parameters. The request
            // is tagged with this activity, which OkGo lets callers use to group or cancel
            // requests.
            OkGo.post(Constant.SERVER_HOST + "/mobile/user/addWalletPwd.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("pwd", pwd2)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:" + s);
                            // A null or empty body only dismisses the dialog. The screen stays
                            // open with the counter at 6.
                            if (s != null && !s.equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    // The code field is read as a JSON integer, and only the value
                                    // 1 counts as success.
                                    if ((int) jsonObject.get("code") == 1) {
                                        // The local Wallet copy keeps the MD5 hash of the
                                        // password, not the six digits themselves.
                                        Wallet.getInstance().setPay_pwd(MD5.GetMD5Code(pwd2));
                                        promptDialog.showSuccess("设置成功");
                                        // The screen closes only after a successful set. Every
                                        // other outcome keeps the user here.
                                        finish();
                                    } else {
                                        promptDialog.showError("设置失败，请重新设置密码");
                                        // A refusal by the server restarts both entries, the same
                                        // way a mismatch does.
                                        resetEntry();
                                    }
                                } catch (JSONException e) {
                                    // A body that does not parse as JSON, or that lacks a code
                                    // field, is only logged here. No dialog change or reset
                                    // follows.
                                    e.printStackTrace();
                                }
                            } else {
                                promptDialog.dismiss();
                            }
                        }

                        // Upload progress is not shown. The override is empty.
                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
        }
    }

}
