/*
 * Tops up the wallet in three steps: it checks the entered amount and the login, asks the server
 * for an order, and pays that order with Alipay on a worker thread. If the payment comes back
 * paid, it confirms the order with the server and shows the new balance. order_number is set from
 * the first server reply and read by chongzhiSuccess, so a confirm only makes sense after a
 * successful order request. The balance shown always comes from the Wallet singleton, which the
 * confirm reply updates.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.PayResult;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 充值: tops up the wallet through Alipay. The server makes the order string, PayTask pays it on a
 * background thread, and a paid result ("9000") is reported back so the server adds the money.
 */
public class WalletChongZhiActivity extends Activity {

    /**
     * The what of each message the payment thread sends; mHandler ignores messages with any other
     * value.
     */
    private static final int SDK_PAY_FLAG = 1;

    private EditText et_money;
    private TextView tv_money;
    private PromptDialog promptDialog;
    /**
     * The number of the last order the server made here, sent back when the payment is confirmed.
     */
    private String order_number;

    /**
     * Created with the activity on the main thread, so handleMessage runs on the main thread and
     * may touch views even though the result comes from payV2's worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                // msg.obj is the Map that PayTask.payV2 returned, wrapped so its result status can
                // be read.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // TextUtils.equals is false for a null status, so a missing status counts as a
                // failure and nothing is sent to the server.
                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    chongzhiSuccess();
                } else {
                    Toast.makeText(WalletChongZhiActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_chongzhi);
        promptDialog = new PromptDialog(this);
        // The screen stays usable while loading, the box has 3 dp corners, and the loading mark
        // takes 3000 ms per turn.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_money = (TextView) findViewById(R.id.tv_money);
        showBalance();
        et_money = (EditText) findViewById(R.id.et_money);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void showBalance() {
        // Reads the cached balance from the Wallet singleton without asking the server; it is
        // called again after a confirmed top-up.
        tv_money.setText("钱包余额: ￥" + common.formatPrice(Wallet.getInstance().getWallet_money()));
    }

    private void submit() {
        String str = et_money.getText().toString().trim();
        // isMoney runs first, so parseDouble only sees strings it accepted; an amount that parses
        // to zero or less, such as "0.00", is still rejected.
        if (!common.isMoney(str) || Double.parseDouble(str) <= 0) {
            Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" is treated as not logged in, and no request is sent.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading prompt is dismissed in both onSuccess and onError.
        promptDialog.showLoading("正在提交");
        OkGo.post(Constant.SERVER_HOST + "/mobile/wallet/chongzhi.html").tag(this)
                .params("key", Constant.key)
                .params("money", Double.parseDouble(str))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("chongzhi s:" + s);
                        promptDialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(s);
                            // Only code 1 goes on to payment, and order_number is stored before
                            // payV2 starts so it is set when the result arrives; a missing key
                            // throws and ends in the catch below.
                            if (json.getInt("code") == 1) {
                                order_number = json.getString("order_number");
                                payV2(json.getString("orderInfo"));
                            } else {
                                // Shows the server's msg if it has one, otherwise the default
                                // failure text.
                                Toast.makeText(WalletChongZhiActivity.this, json.optString("msg", "充值失败"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(WalletChongZhiActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network error only hides the loading prompt.
                        super.onError(call, response, e);
                        promptDialog.dismiss();
                    }
                });
    }

    /**
     * payV2 waits until the Alipay payment is over, so it runs on its own thread and hands its
     * result map to mHandler.
     */
    private void payV2(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(WalletChongZhiActivity.this).payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void chongzhiSuccess() {
        // Runs only after a "9000" status; the order_number from the order reply tells the server
        // which order was paid.
        OkGo.post(Constant.SERVER_HOST + "/mobile/wallet/chongzhiSuccess.html").tag(this)
                .params("key", Constant.key)
                .params("order_number", order_number)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("chongzhiSuccess s:" + s);
                        try {
                            JSONObject json = new JSONObject(s);
                            // On code 1 the local balance is replaced with the server's
                            // wallet_money, the display is refreshed and the input cleared, and
                            // the return skips the failure toast.
                            if (json.getInt("code") == 1) {
                                Wallet.getInstance().setWallet_money(json.getDouble("wallet_money"));
                                showBalance();
                                et_money.setText("");
                                Toast.makeText(WalletChongZhiActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached for any code other than 1, an unparsable reply, or a reply
                        // without wallet_money.
                        Toast.makeText(WalletChongZhiActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
