/*
 * Shows the user's account tab: it binds the profile rows and labels, fills them from the server
 * and from shared singletons, and routes each tap to a screen. While Constant.key is not "-1",
 * onStart and setUserData start background requests for the wallet balance, order counts, ling
 * money and red packet total. Each request posts its formatted value to a label on the UI thread.
 * onClick lets settings and the call dialog run for everyone, sends other taps to login while the
 * key is "-1", and otherwise picks a screen, partly from certification state. An avatar tap opens
 * a crop picker, and the Upload task sends the chosen image to the server.
 */
package com.belranor.ling.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.certification.AddStoreActivity;
import com.belranor.ling.activity.certification.AddStoreShenHeActivity;
import com.belranor.ling.activity.order.AllOrderListActivity;
import com.belranor.ling.activity.order.DaiFuKuanOrderListActivity;
import com.belranor.ling.activity.order.FuWuOrderListActivity;
import com.belranor.ling.activity.set.UserSetActivity;
import com.belranor.ling.activity.store.MerchantBackActivity;
import com.belranor.ling.activity.store.StoreActiveActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.user.UserGuanZhuActivity;
import com.belranor.ling.activity.user.UserUpdateInfoActivity;
import com.belranor.ling.activity.user.UserZuJiActivity;
import com.belranor.ling.activity.user.collection.UserCollectionActivity;
import com.belranor.ling.activity.user.coupon.UserCouPonActivity;
import com.belranor.ling.activity.user.invite.UserInviteListActivity;
import com.belranor.ling.activity.user.ling_money.LingMoneyManagerActivity;
import com.belranor.ling.activity.user.login.LoginActivity;
import com.belranor.ling.activity.user.wallet.WalletManagerActivity;
import com.belranor.ling.activity.user.wallet.WalletSetPwdActivity;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.model.User;
import com.belranor.ling.model.UserLingMoney;
import com.belranor.ling.model.Wallet;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every bound view, so one onClick dispatches on the view id. The
 * view fields below are bound once in onActivityCreated and are read by the background fetchers,
 * so those fetchers must not run before the views exist.
 */
public class FragmentFour extends Fragment implements View.OnClickListener {
    private TextView me_name;
    private TextView tv_wallet_money;
    private TextView tv_ling_money;
    private TextView tv_addstore;
    private TextView tv_back_addstore;
    private TextView tv_coupon_money;
    private TextView tv_order_daifu;
    private TextView tv_order_fuwu;
    private TextView tv_kefu_phone;
    private TextView tv_my_code;
    /**
     * Created in onCreateView with the pattern "0.00", so every balance label shows two decimals:
     * 12.5 becomes "12.50" and 3 becomes "3.00". The fetchers depend on it being set before they
     * format a value.
     */
    DecimalFormat df;
    private RelativeLayout rl_jifen;
    private RelativeLayout rl_invite;
    private RelativeLayout rl_findjob;
    private RelativeLayout rl_rencai;
    private RelativeLayout rl_set;
    private RelativeLayout rl_update_info;
    private RelativeLayout rl_order_daifu;
    private RelativeLayout rl_order_fuwu;
    private RelativeLayout rl_order_all;
    private LinearLayout ll_wallet;
    private LinearLayout ll_coupon;
    private LinearLayout ll_guanzhu;
    private LinearLayout ll_collection;
    private LinearLayout ll_zuji;
    private RelativeLayout rl_fang;
    private RelativeLayout rl_store;
    private RelativeLayout merchant_back;
    private ImageView me_touxiang;
    private ImageView img_uploading;
    private LinearLayout ll_ling_money;
    /**
     * Set in onActivityCreated. Each network callback uses it to post label updates through
     * runOnUiThread, and the call dialog uses it for its builder and the permission check.
     */
    private Activity mActivity;
    /**
     * Company certification status from the last findCompanyData response; it stays 0 until
     * checkQiYeCertification succeeds. The merchant back-office tap reads it: 3 opens the review
     * screen, 1 the store activation screen, and any other value the add-store form.
     */
    private int qiyeCertification=0;
    private Uri imguri;

    /**
     * Assigned only in setUserData. Until that runs it is null, and the add-store and merchant
     * back-office taps do nothing.
     */
    private User user;
    /**
     * Holds the picker instance configured in initImagePicker before each avatar pick.
     */
    private ImagePicker imagePicker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        df = new DecimalFormat("0.00");
        // Inflates tab4 without attaching it to the container; the children are looked up later in
        // onActivityCreated through getView().
        return inflater.inflate(R.layout.tab4, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        LogUtils.d("FragmentFour 启动");
        // getView() returns the view inflated in onCreateView, so every lookup below finds a child
        // of tab4. Labels that only display values get no listener. The rows, the name, the phone
        // label, the invite code and the avatar all report to onClick.
        View view = getView();
        merchant_back =  view.findViewById(R.id.rl_merchant_back);
        merchant_back.setOnClickListener(this);
        rl_update_info =  view.findViewById(R.id.rl_update_info);
        rl_update_info.setOnClickListener(this);
        rl_store =  view.findViewById(R.id.rl_addstore);
        rl_store.setOnClickListener(this);
        rl_invite  =  view.findViewById(R.id.rl_invite);
        rl_invite.setOnClickListener(this);
        rl_set =  view.findViewById(R.id.rl_set);
        rl_set.setOnClickListener(this);
        ll_wallet = view.findViewById(R.id.ll_wallet);
        ll_wallet.setOnClickListener(this);
        ll_ling_money = view.findViewById(R.id.ll_ling_money);
        ll_ling_money.setOnClickListener(this);
        ll_coupon = view.findViewById(R.id.ll_coupon);
        ll_coupon.setOnClickListener(this);
        tv_wallet_money =  view.findViewById(R.id.tv_wallet_money);
        tv_ling_money = view.findViewById(R.id.tv_ling_money);
        tv_coupon_money=  view.findViewById(R.id.tv_coupon_money);
        ll_collection  =  view.findViewById(R.id.ll_collection);
        ll_collection.setOnClickListener(this);
        ll_guanzhu  = view.findViewById(R.id.ll_guanzhu);
        ll_guanzhu.setOnClickListener(this);
        ll_zuji  =  view.findViewById(R.id.ll_zuji);
        ll_zuji.setOnClickListener(this);
        rl_order_daifu  = view.findViewById(R.id.rl_order_daifu);
        rl_order_daifu.setOnClickListener(this);
        rl_order_fuwu  = view.findViewById(R.id.rl_order_fuwu);
        rl_order_fuwu.setOnClickListener(this);
        rl_order_all  = view.findViewById(R.id.rl_order_all);
        rl_order_all.setOnClickListener(this);
        me_name = view.findViewById(R.id.me_name);
        me_name.setOnClickListener(this);
        tv_back_addstore = view.findViewById(R.id.tv_back_addstore);
        tv_addstore = view.findViewById(R.id.tv_addstore);
        tv_order_daifu = view.findViewById(R.id.tv_order_daifu);
        tv_order_fuwu = view.findViewById(R.id.tv_order_fuwu);
        tv_kefu_phone = view.findViewById(R.id.tv_kefu_phone);
        tv_kefu_phone.setOnClickListener(this);
        tv_my_code = view.findViewById(R.id.tv_my_code);
        tv_my_code.setOnClickListener(this);
        me_touxiang = view.findViewById(R.id.me_touxiang);
        me_touxiang.setOnClickListener(this);
        // The upload spinner gets no listener; only onActivityResult and Upload change its
        // visibility.
        img_uploading = view.findViewById(R.id.me_uploading);


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("four onstart");
        // The code treats the key "-1" as a logged-out user. With that key nothing is fetched, and
        // onClick sends most taps to login.
        if (!"-1".equals(Constant.key)) {
            // The outer thread only starts the fetchers. Each fetcher starts its own thread, so
            // the requests run side by side and can finish in any order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    findServerWallet();
                    findUserOrderCount();
                    findUserLingMoney();
                    findRedPacketAllMoneyByUserId();
                    // Company status is checked only for users whose personal certification is 0.
                    // For certified users qiyeCertification keeps its old value, and their
                    // merchant tap never reads it.
                    if (User.getInstance().getCertification()==0){
                        checkQiYeCertification();
                    }
                }
            }).start();
        }
    }

    /**
     * Fetches the user's company certification record and stores its status in qiyeCertification
     * for the merchant back-office tap. The stored status stays unchanged when the code is not 1,
     * when the body fails to parse, or on a network error.
     */
    private void checkQiYeCertification(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/findCompanyData.html?key="
                        + Constant.key).execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null) {
                            CertiEnterprise certiEnterprise = null;
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                // A code other than 1 stops here before "data" is read, so
                                // certiEnterprise stays null and nothing below runs.
                                if (code != 1) {
                                    return;
                                }
                                certiEnterprise = new Gson().fromJson(jsonObject.get("data").toString(), CertiEnterprise.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (certiEnterprise != null) {
                                qiyeCertification = certiEnterprise.getStatus();
                                // Only status 1 changes the add-store label text; other statuses
                                // leave the label as it was.
                                if (qiyeCertification==1){
                                    // The label change is posted through the stored activity, in
                                    // the same way as in the other fetchers.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_addstore.setText("激活店铺");
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
            }
        }).start();
    }


    /**
     * 服务器获取钱包数据
     */
    private void findServerWallet() {
        // Requests the wallet for the current key and reads its "wallet" object with Gson. On
        // success every field is copied into the Wallet singleton, and the balance is shown with
        // two decimals. The wallet tap in onClick reads the pay password copied here to choose
        // between setting a password and the wallet manager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/user/findUserWallet.html?key="
                        + Constant.key).execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null) {
                            Wallet wallet = null;
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // A missing "wallet" entry throws JSONException and leaves wallet
                                // null, so nothing below runs and the singleton keeps its earlier
                                // values.
                                wallet = new Gson().fromJson(jsonObject.get("wallet").toString(), Wallet.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (wallet != null) {

                                // Formatted off the UI thread and kept final so that the posted
                                // Runnable can use it.
                                final String money = df.format(wallet.getWallet_money());
                                LogUtils.d("money:" + money + "  tv_money:" + tv_wallet_money.getText().toString());

                                // Fields are copied one at a time into Wallet.getInstance(), which
                                // is the object the wallet tap later reads getPay_pwd() from.
                                Wallet.getInstance().setAlipay_user(wallet.getAlipay_user());
                                Wallet.getInstance().setPay_pwd(wallet.getPay_pwd());
                                Wallet.getInstance().setUser_id(wallet.getUser_id());
                                Wallet.getInstance().setWallet_id(wallet.getWallet_id());
                                Wallet.getInstance().setWallet_money(wallet.getWallet_money());
                                LogUtils.d("钱包余额：" + Wallet.getInstance().getWallet_money() + " id:" + Wallet.getInstance().getWallet_id());
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_wallet_money.setText(money);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
            }
        }).start();
    }

    //获取用户令币钱包
    private void findUserLingMoney() {
        // Requests the ling money account and reads its "model" object. On success it copies the
        // id, status, user id and balance into the UserLingMoney singleton and shows the balance
        // with two decimals. A missing "model" key or bad JSON leaves both the singleton and the
        // label unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/wallet/findUserLingMoney.html?key="
                        + Constant.key).execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null) {
                            UserLingMoney userLingMoney = null;
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                userLingMoney = new Gson().fromJson(jsonObject.get("model").toString(), UserLingMoney.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (userLingMoney != null) {
                                final String m = df.format(userLingMoney.getLing_money());
                                LogUtils.d("ling_money:" + m);
                                UserLingMoney.getInstance().setId(userLingMoney.getId());
                                UserLingMoney.getInstance().setStatus(userLingMoney.getStatus());
                                UserLingMoney.getInstance().setUser_id(userLingMoney.getUser_id());
                                UserLingMoney.getInstance().setLing_money(userLingMoney.getLing_money());
                                LogUtils.d("令币余额：" + UserLingMoney.getInstance().getLing_money() + " id:" + UserLingMoney.getInstance().getId());
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_ling_money.setText(m);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
            }
        }).start();
    }

    //获取用户全部红包金额
    private void findRedPacketAllMoneyByUserId() {
        // Requests the total red packet amount for the key and shows it in the coupon label.
        // Unlike the wallet and ling money fetchers, it stores no singleton.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/redpacket/findRedPacketAllMoneyByUserId.html?key="
                        + Constant.key).execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s == null) return;
                        // If parsing fails, the method returns without touching the label.
                        double money = 0d;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // getDouble also accepts a numeric string, so a value of "8.5" is
                            // still shown as "8.50".
                            money = jsonObject.getDouble("money");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        LogUtils.d("红包金额：" + money);
                        // A zero or negative total is shown as zero, so a balance that has been
                        // used up is cleared.
                        if (money < 0) money = 0d;

                        // For example, a total of -5 is clamped to 0 and shown as "0.00", and 20
                        // is shown as "20.00".
                        final String m = df.format(money);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_coupon_money.setText(m);
                            }
                        });
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                    }
                });
            }
        }).start();
    }

    /**
     * 获取用户订单状态数量
     */
    private void findUserOrderCount() {
        // Requests how many orders await payment and how many await service, and shows each count
        // as a badge. A count above zero makes its badge visible with the number. Zero, a negative
        // value or a parse failure hides the badge and resets its text to "0".
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.<String>get(Constant.SERVER_HOST + "/mobile/order/findUserOrderCount.html?key="
                        + Constant.key).execute(new StringCallback() {
                    @Override
                    public void onSuccess(final String s, Call call, Response response) {
                        if (s != null) {
                            int order_waitpay = 0;
                            int order_fuwu = 0;
                            // The two keys are read in order. If "daifu_count" parses but
                            // "fuwu_count" is missing, the first count is kept and the second
                            // stays 0: daifu_count 3 with no fuwu_count shows "3" and hides the
                            // service badge.
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                order_waitpay = jsonObject.getInt("daifu_count");
                                order_fuwu = jsonObject.getInt("fuwu_count");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Each badge gets its own posted Runnable, so the two updates do not
                            // depend on each other.
                            if (order_waitpay>0) {
                                final String daifu_count = "" + order_waitpay;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_order_daifu.setVisibility(View.VISIBLE);
                                        tv_order_daifu.setText(daifu_count);
                                    }
                                });
                            }else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_order_daifu.setText("0");
                                        tv_order_daifu.setVisibility(View.GONE);
                                    }
                                });
                            }
                            if (order_fuwu>0) {
                                final String fuwu_count = "" + order_fuwu;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_order_fuwu.setVisibility(View.VISIBLE);
                                        tv_order_fuwu.setText(fuwu_count);
                                    }
                                });
                            }else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_order_fuwu.setVisibility(View.GONE);
                                        tv_order_fuwu.setText("0");
                                    }
                                });
                            }

                            LogUtils.d("待付款order_waitpay:" + order_waitpay + "  order_fuwu:" + order_fuwu);

                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the avatar picker, which onClick launches with request code
        // 200, and only when the picker returned data.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 200) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            // initImagePicker sets the picker to single mode, so only the first item is used.
            ImageItem imageItem = images.get(0);
            // The name from common.splitName is what Upload posts as fileName. The File keeps the
            // full local path, used both for the upload and for showing the image afterwards.
            final String filename = common.splitName(imageItem.path);
            final File file = new File(imageItem.path);

            // The spinner is shown before the upload starts; onPostExecute hides it again.
            img_uploading.setVisibility(View.VISIBLE);
            // The file and name are final so that this Runnable can hand them to a new Upload
            // task.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Upload(file,filename).execute();
                }
            }).start();

            LogUtils.d("图片本地路径：" + imageItem.path);
        }
    }

    /**
     * Asks whether to call the support number. The positive button starts the call only if
     * CALL_PHONE is granted, which onClick requested just before opening this dialog. Without that
     * permission the dialog simply closes, and the negative button also just closes it.
     */
    private void ShowCallDialog(){
        CustomDialog.Builder builder=new CustomDialog.Builder(mActivity);
        builder.setTitle("是否拨打客服电话");
        builder.setMessage("4000-123-456");
        builder.setPositiveButton("拨打号码", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000123456"));
                // The permission is checked when the button is pressed, so a grant given while the
                // dialog was open lets the call go ahead.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    dialog.dismiss();
                }else {
                    startActivity(i);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // flag marks the taps handled by the first switch, which work without login, so the
        // logged-out branch does not also send those taps to login.
        boolean flag = false;//不需要登录也能执行
        // This first switch runs whatever the key is. Its cases do not appear in the second
        // switch, so a logged-in tap on them is not handled twice.
        switch (v.getId()) {
            case R.id.rl_set:
                Intent us = new Intent(getContext(), UserSetActivity.class);
                getContext().startActivity(us);
                flag = true;
                break;
            case R.id.tv_kefu_phone:
                flag = true;
                // The dialog opens at once, without waiting for the answer to the permission
                // prompt; its positive button checks the permission again.
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE}, 139);
                ShowCallDialog();
                break;
            default:
                break;
        }

        // When logged out, any tap outside the first switch opens login, including a tap on the
        // name label. When logged in, the tap is routed below; the name label has no case there
        // and does nothing.
        if ("-1".equals(Constant.key)) {
            if (!flag) goLogin();
        } else {
            switch (v.getId()) {
                case R.id.rl_invite:
                    Intent intent_invite = new Intent(getContext(), UserInviteListActivity.class);
                    startActivity(intent_invite);
                    break;
                case R.id.rl_order_all:
                    Intent order_all = new Intent(getContext(), AllOrderListActivity.class);
                    getContext().startActivity(order_all);
                    break;
                case R.id.rl_order_daifu:
                    Intent order_daifu = new Intent(getContext(), DaiFuKuanOrderListActivity.class);
                    getContext().startActivity(order_daifu);
                    break;
                case R.id.rl_order_fuwu:
                    Intent order_fuwu = new Intent(getContext(), FuWuOrderListActivity.class);
                    getContext().startActivity(order_fuwu);
                    break;
                case R.id.ll_collection:
                    Intent collection = new Intent(getContext(), UserCollectionActivity.class);
                    getContext().startActivity(collection);
                    break;
                case R.id.ll_zuji:
                    Intent zuji = new Intent(getContext(), UserZuJiActivity.class);
                    getContext().startActivity(zuji);
                    break;
                // Certification 0 opens the add-store form, and 1 or 2 opens the user's own store
                // home with its store_id. Any other value, or a null user before setUserData has
                // run, does nothing.
                case R.id.rl_addstore:
                    if (user != null) {
                        if (user.getCertification()==0) {
                            Intent store = new Intent(getContext(), AddStoreActivity.class);
                            getContext().startActivity(store);
                        }else if (user.getCertification()==1||user.getCertification()==2){
                            Intent store = new Intent(getContext(),StoreHomeActivity.class);
                            store.putExtra("store_id",user.getStore_id());
                            getContext().startActivity(store);
                        }

                    }
                    break;
                case R.id.ll_guanzhu:
                    Intent guanzhu = new Intent(getContext(), UserGuanZhuActivity.class);
                    getContext().startActivity(guanzhu);
                    break;
                case R.id.ll_ling_money:
                    Intent ling_money = new Intent(getContext(), LingMoneyManagerActivity.class);
                    getContext().startActivity(ling_money);
                    break;
                // A null or empty pay password in the Wallet singleton sends the user to set one
                // first. findServerWallet is what fills that field from the server.
                case R.id.ll_wallet:
                    if (Wallet.getInstance().getPay_pwd()==null||Wallet.getInstance().getPay_pwd().equals("")){
                        Intent chongzhi = new Intent (getContext(), WalletSetPwdActivity.class);
                        getContext().startActivity(chongzhi);
                        break;
                    }else {
                        Intent wallet = new Intent (getContext(), WalletManagerActivity.class);
                        getContext().startActivity(wallet);
                        break;
                    }
                // Users with certification 1 or 2 go to the merchant back office. Others are
                // routed by the company status stored by checkQiYeCertification: 3 to the review
                // screen, 1 to the activation screen, and anything else, including the initial 0,
                // to the add-store form.
                case R.id.rl_merchant_back:
                    if (user != null) {
                        if (user.getCertification()==1||user.getCertification()==2){
                            Intent intentStoreBack = new Intent(getContext(), MerchantBackActivity.class);
                            startActivity(intentStoreBack);
                        }else {
                            if (qiyeCertification==3){
                                Intent store = new Intent(getContext(), AddStoreShenHeActivity.class);
                                getContext().startActivity(store);
                            }else if (qiyeCertification==1){
                                Intent store = new Intent(getContext(), StoreActiveActivity.class);
                                getContext().startActivity(store);
                            }else {
                                Intent store = new Intent(getContext(), AddStoreActivity.class);
                                getContext().startActivity(store);
                            }

                        }
                    }
                    break;
                case R.id.ll_coupon:
                    Intent coupon = new Intent(getContext(), UserCouPonActivity.class);
                    getContext().startActivity(coupon);
                    break;
                case R.id.rl_update_info: {
                    Intent update = new Intent(getContext(), UserUpdateInfoActivity.class);
                    getContext().startActivity(update);
                }
                break;
                // The picker is configured again before every launch, and 200 is the request code
                // that onActivityResult checks for.
                case R.id.me_touxiang:
                    initImagePicker();
                    Intent intent_add = new Intent(getContext(), ImageGridActivity.class);
                    startActivityForResult(intent_add, 200);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used for every tap that needs login while the key is "-1".
     */
    private void goLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }
    /**
     * 初始化图片加载器
     */
    private void initImagePicker() {
        // Sets up the picker for one image, from the gallery or the camera, cropped to a 500 by
        // 500 pixel circle and saved as a 500 by 500 file.
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setMultiMode(false);//单选
        imagePicker.setStyle(CropImageView.Style.CIRCLE);  //裁剪框的形状
        imagePicker.setFocusWidth(500);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(500);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(500);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(500);//保存文件的高度。单位像素
        imagePicker.setImageLoader(new GlideImageLoader());//图片加载器
    }

    /**
     * Public entry point that refreshes the tab from the User singleton. The views must already be
     * bound, so it may only run after onActivityCreated. It also assigns the user field that the
     * store and merchant taps need.
     */
    public void setUserData() {
        LogUtils.d("setUserData " + User.getInstance().getNick());
        user = User.getInstance();

        if (user != null) {
            // When logged out, every label goes back to its placeholder and both order badges are
            // hidden, so values from an earlier session do not stay on screen.
            if ("-1".equals(Constant.key)) {
                me_name.setText("登录/注册");
                tv_back_addstore.setText("免费开启赚钱通道>>");
                me_touxiang.setImageResource(R.mipmap.icn_head_upload);
                tv_order_daifu.setText("0");
                tv_order_fuwu.setText("0");
                tv_wallet_money.setText("0");
                tv_ling_money.setText("0");
                tv_coupon_money.setText("0");
                tv_my_code.setText("");
                tv_order_daifu.setText("0");
                tv_order_daifu.setVisibility(View.GONE);

                tv_order_fuwu.setText("0");
                tv_order_fuwu.setVisibility(View.GONE);
            }
            else {
                LogUtils.d("setUserData nick:" + user.getNick());
                // An empty nickname shows a placeholder text; any other nickname is passed to
                // setText unchanged.
                if ("".equals(user.getNick())) {
                    me_name.setText("未设置昵称");
                } else {
                    me_name.setText(user.getNick());
                }
                // Only certification 1 or 2 changes the back-office label; other values leave it
                // as it was.
                if (user.getCertification()==1||user.getCertification()==2){
                    tv_back_addstore.setText("商家后台>>");
                }
                tv_my_code.setText("邀请码 " + user.getMy_code());
                // Starts the same four fetchers that onStart runs, so a call here refreshes the
                // balances and order badges without waiting for onStart.
                findServerWallet();
                findUserOrderCount();
                findUserLingMoney();
                findRedPacketAllMoneyByUserId();
                // The stored avatar path is appended to SERVER_FILE_HOST before Picasso loads it.
                // With a null or empty path, the current image is kept.
                if (user.getTouxiang() != null && !user.getTouxiang().equals(""))
                    Picasso.with(getContext()).load(Constant.SERVER_FILE_HOST + user.getTouxiang()).into(me_touxiang);
            }
        }
    }

    /**
     * Uploads the chosen avatar file and then tells the server the new file name. doInBackground
     * returns the server's response text or null. onPostExecute hides the spinner, then shows
     * either the new avatar or a failure toast.
     */
    public class Upload extends AsyncTask<String, Void, String> {

        /**
         * Written by the OkGo callback and polled by doInBackground; it stays null until a
         * non-null response arrives.
         */
        String result;
        File file;
        String filename;

        public Upload(File file,String name) {
            super();
            filename = name;
            this.file = file;
        }

        @Override
        protected String doInBackground(String... params) {

            LogUtils.d("filename:" + filename);
            // The file upload comes first and is given the user's current avatar path. If it
            // reports failure, null is returned and onPostExecute takes the failure branch, and
            // the server is never sent the new name.
            if (!FileUtils.uploadFile(file,
                    User.getInstance().getTouxiang(), mActivity)) {
                return null;
            }

            // The request is tagged with this task and runs asynchronously, so doInBackground
            // moves straight on to the wait loop.
            OkGo.<String>post(Constant.SERVER_HOST + "/mobile/user/updateHeadimg.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("fileName", filename)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("回调成功:" + s);
                            if (s != null) {
                                LogUtils.d("上传结果：" + s);
                                // Any non-null body ends the wait; onPostExecute checks that the
                                // server took the new avatar.
                                result = s;
                            }
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });

            // 最多等待 20 秒获取上传结果
            int i = 0;
            // Polls once per second. A response that arrives after 4 seconds ends the loop at the
            // fifth check. If nothing arrives within 20 checks, null is returned about 20 seconds
            // after the post.
            while (i < 20) {
                if (result != null)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // common.isOk decides from the response text whether the server accepted the new
            // avatar.
            if (common.isOk(result)) {
                //更新成功
                img_uploading.setVisibility(View.INVISIBLE);
                // The avatar view is set from the local file, not reloaded from the server. The
                // same file is then sent to JMessage as the chat avatar, and that result is only
                // logged.
                me_touxiang.setImageURI(Uri.parse(file.getPath()));
                JMessageClient.updateUserAvatar(file, new BasicCallback() {
                    @Override
                    public void gotResult(int i, String s) {
                        LogUtils.d("修改极光头像："+s);
                    }
                });
            } else {
                //更新失败
                img_uploading.setVisibility(View.INVISIBLE);
                // The toast appends the response text, which is null when the file upload failed
                // or no answer came in time.
                Toast.makeText(getContext(), "上传失败" + result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
