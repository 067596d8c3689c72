/*
 * Shows the wallet withdrawal screen and submits a withdrawal request for a chosen account.
 * onCreate reads the balance from the Wallet singleton into total_money, then asks the server for
 * the accounts enabled for withdrawal and keeps the first one in card. Tapping the account row
 * opens either the add-card screen (request 1) or the card list (request 2), and onActivityResult
 * either reloads the accounts or adopts the card passed back. Submit checks the amount against
 * total_money and card before posting, and after a success code it lowers the singleton balance
 * locally and closes.
 */
package com.belranor.ling.activity.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.BaseActivity;
import com.belranor.ling.activity.bandcard.UserBandCardAddActivity;
import com.belranor.ling.activity.bandcard.UserBandCardListActivity;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.BandCard;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletTiXianActivity extends BaseActivity {

    private RelativeLayout back;

    private Button submit;
    private PromptDialog promptDialog;
    /**
     * Balance snapshot taken once in onCreate; it is the upper limit for a request and the base
     * for the local balance update after success.
     */
    private double total_money;
    private TextView tv_total_money;

    private RelativeLayout rl_number;
    private ImageView img_number;
    private TextView tv_number;
    /**
     * Currently selected withdrawal account; stays null until the fetch or the list screen
     * supplies one, and both the submit check and the account-row tap branch on it.
     */
    private BandCard card;
    private TextView tv_tixian_history;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wallet_tixian);

        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        //返回键
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WalletTiXianActivity.this.finish();
            }
        });

        //提交提现申请
        submit = (Button) findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read on every tap, so the latest typed text is validated.
                EditText et_money = (EditText) findViewById(R.id.et_money);
                String moneyString = et_money.getText().toString();
                // Two gates: common.isMoney must accept the text, and the parse below must also
                // succeed, each with its own toast.
                if (common.isMoney(moneyString)) {
                    double tixian_money = 0;

                    try {
                        // new Double(String) throws NumberFormatException on text it cannot parse,
                        // which is caught and reported instead of crashing the click.
                        tixian_money = new Double(moneyString);
                    } catch (Exception ex) {
                        Toast.makeText(WalletTiXianActivity.this, "提现金额格式不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Checks run in order: over balance, then zero, then no account. With
                    // total_money 50.0, input "60" shows the 50.0 limit, while input "0" falls to
                    // the zero branch.
                    if (tixian_money > total_money) {
                        Toast.makeText(WalletTiXianActivity.this, "最多可以提现" + total_money + "元", Toast.LENGTH_SHORT).show();
                    } else if (tixian_money == 0) {
                        Toast.makeText(WalletTiXianActivity.this, "请输入提醒金额", Toast.LENGTH_SHORT).show();
                    } else if (card == null) {
                        Toast.makeText(WalletTiXianActivity.this, "请添加提现支付宝账号", Toast.LENGTH_SHORT).show();
                    } else {
                        // The loading dialog is dismissed only in onSuccess, after the response
                        // arrives.
                        promptDialog.showLoading("正在提交");
                        addServerOrder(tixian_money);
                    }

                } else {
                    Toast.makeText(WalletTiXianActivity.this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        // Read only here, so a balance change made elsewhere is not reflected until the activity
        // is recreated.
        total_money = Wallet.getInstance().getWallet_money();
        // A balance of zero or less leaves the text view with its layout default.
        if (total_money > 0) {
            tv_total_money.setText(total_money + "");
        }

        rl_number = (RelativeLayout) findViewById(R.id.rl_number);
        rl_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes 1 and 2 must match the cases handled in onActivityResult.
                if (card == null) {//没有绑定提现卡，就转到绑定页面
                    startActivityForResult(new Intent(WalletTiXianActivity.this, UserBandCardAddActivity.class), 1);
                } else {//去选择提现卡
                    startActivityForResult(new Intent(WalletTiXianActivity.this, UserBandCardListActivity.class), 2);
                }
            }
        });
        tv_number = (TextView) findViewById(R.id.tv_number);

        tv_tixian_history = (TextView) findViewById(R.id.tv_tixian_history);
        tv_tixian_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WalletTiXianActivity.this, WalletTiXianHistoryListActivity.class);
                startActivity(intent);
            }
        });

        // Runs last so tv_number is already bound when initNumberView fills it.
        findBandCardListByUidAndTixian();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A closed screen with no result Intent is ignored; Bundle.getInt yields 0 when "result"
        // is absent, which counts as no change.
        if (data != null) {
            int result = data.getExtras().getInt("result");//得到新Activity 关闭后返回的数据
            LogUtils.d("requestCode:"+requestCode + "resultCode:"+resultCode+"result:"+result);
            switch (requestCode) {
                case 1://添加
                    if (result == 1) {// 1 表示添加成功
                        // After adding, the list is fetched again and its first entry becomes the
                        // card, not necessarily the one just added.
                        findBandCardListByUidAndTixian();
                    }
                    break;
                case 2://查看
                    if (result == 1) {
                        // The chosen card arrives as a Serializable extra and replaces the current
                        // one.
                        card = (BandCard) data.getExtras().getSerializable("card");
                        initNumberView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 提现
     */
    private void addServerOrder(double money) {
        // A key of "-1" marks a user who is not logged in, so no request is sent.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            OkGo.post(Constant.SERVER_HOST + "/mobile/wallet/walletTixian.html").tag(this)
                    .params("key", Constant.key)
                    .params("money", money)
                    .params("card_id", card.getId())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, okhttp3.Call call, okhttp3.Response response) {
                            LogUtils.d("回调成功:" + s);
                            promptDialog.dismiss();
                            // An empty body only dismisses the dialog; the server msg is toasted
                            // whatever code it carries.
                            if (s != null && !s.equals("")) {
                                JSONObject dataJson;
                                try {
                                    dataJson = new JSONObject(s);
                                    int code = (int) dataJson.get("code");
                                    Toast.makeText(WalletTiXianActivity.this, dataJson.getString("msg"), Toast.LENGTH_LONG).show();
                                    if (code == 1) {//提现申请成功
                                        // The balance is lowered locally without a refetch: with
                                        // total_money 100.0 and a 30.0 request, the singleton is
                                        // set to 70.0.
                                        Wallet.getInstance().setWallet_money(total_money - money);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
        }

    }

    /**
     * 查询可用于提现的绑定账号，有则取第一个显示
     */
    private void findBandCardListByUidAndTixian() {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            // tixian=1 asks only for accounts usable for withdrawal; the key travels in the query
            // string.
            OkGo.get(Constant.SERVER_HOST + "/mobile/bandcard/findBandCardListByUidAndTixian.html?key=" + Constant.key + "&tixian=1")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("findBandCardListByUidAndTixian s:" + s);
                            if (s != null) {
                                List<BandCard> list = new ArrayList<BandCard>();
                                Gson gson = new Gson();
                                try {
                                    // Expects an object whose "data" is a JSON array, each element
                                    // mapped to a BandCard by Gson; a JSONException keeps any
                                    // cards parsed before it.
                                    JSONObject jsonBoject = new JSONObject(s);
                                    Object object = jsonBoject.get("data");
                                    JSONArray jsonArray = (JSONArray) object;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        BandCard model = gson.fromJson(jsonArray.getString(i), BandCard.class);
                                        list.add(model);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // An empty result leaves card as it was, so on first load it stays
                                // null and submit keeps refusing.
                                if (list.size() != 0) {
                                    card = list.get(0);
                                    initNumberView();
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                        }
                    });
        }
    }

    private void initNumberView() {
        if (card != null) {
            // Row text is the card number followed by the holder's real name in parentheses.
            tv_number.setText(card.getCard_number() + " (" + card.getReal_name() + ")");
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
}
