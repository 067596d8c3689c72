/*
 * Shows a store's home page for the store_id passed in the intent. On creation it logs a visit
 * and, for a positive id, fetches the store, its owner, its company record and its product list
 * into fields. A header and a single shared content area are then filled from those fields. The
 * products, intro and comments tabs each clear that area and rebuild it; comments are fetched on
 * first use and then reused. Header buttons start a relayed phone call, open a JMessage chat with
 * the owner, or toggle following through MainService. While scrolling, the tab bar is moved
 * between the header and a fixed container so it stays on screen.
 */
package com.belranor.ling.activity.store;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.chat.entity.Event;
import com.belranor.ling.chat.entity.EventType;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.ProductComments;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.ObservableScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click handler for the header buttons and tabs, and as scroll listener for the content
 * scroll view so the tab bar can stick to the top.
 */
public class StoreHomeActivity extends Activity implements OnClickListener, ObservableScrollView.OnObservableScrollViewScrollChanged {
    private RelativeLayout back;
    private ImageView btn_chat;
    private RelativeLayout rl_redpacket;
    private ImageView btn_call;
    private RelativeLayout menu_product, menu_intro, menu_comment;
    private View line_product, line_jianjie, line_pingjia;
    private TextView tv_menu_intro;
    private ImageView me_touxiang, qiye_touxiang;
    private LinearLayout contentView;
    private TextView tv_km_me, tv_sale, tv_store_name;
    private ImageView img_logo, tv_guanzhu;
    /**
     * Follow state: taken from the store-data response ("focus" == 1) and flipped locally on each
     * follow tap; it picks whether the next tap sends the follow or the unfollow request.
     */
    private boolean isFocus = false;
    /**
     * Stays null until the comments tab is first opened; null means "not fetched yet", while an
     * empty list means fetched with no comments.
     */
    private List<ProductComments> commentsList;
    private boolean first = true;
    private Store store;
    private User user;
    private CertiEnterprise company;
    private PopupWindow mPopupWindow;
    /**
     * Filled once from the store-data response and never cleared, so the products tab always
     * redraws the same rows.
     */
    private List<ModelStoreHomeProduct> productList = new ArrayList<>();
    /**
     * Size of a product thumbnail as laid out in the row layout, measured once on the first row
     * and reused to resize every product image.
     */
    private int product_pic_width, product_pic_height;
    private LinearLayout ll_topView;
    private LinearLayout ll_fixedView;
    protected int mWidth;
    /**
     * Starts as the screen height, then is replaced by the header's top offset whenever the window
     * gains focus; the scroll handler uses it as the threshold for pinning the tab bar.
     */
    protected int mHeight;
    private ObservableScrollView sv_contentView;
    /**
     * Stays 0 when the intent has no "store_id" extra; the store data is then not requested, but
     * the visit and comment URLs still carry 0.
     */
    private int store_id = 0;
    /**
     * One shared Picasso transformation for all product thumbnails.
     */
    CircleTransform transform;
    private boolean canCall = true;
    /**
     * The tab bar; it has exactly one parent at a time and is moved between ll_topView and
     * ll_fixedView by the scroll handler.
     */
    private RelativeLayout store_layout_menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_home);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        LogUtils.d("屏幕高度："+mHeight);
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        btn_call = (ImageView) findViewById(R.id.btn_call);
        btn_call.setOnClickListener(this);
        btn_call.setVisibility(View.GONE);
        btn_chat = (ImageView) findViewById(R.id.btn_chat);
        btn_chat.setOnClickListener(this);
        rl_redpacket = (RelativeLayout) findViewById(R.id.rl_redpacket);
        menu_product = (RelativeLayout) findViewById(R.id.store_menu_product);
        menu_product.setOnClickListener(this);
        menu_intro = (RelativeLayout) findViewById(R.id.store_menu_intro);
        menu_intro.setOnClickListener(this);
        menu_comment = (RelativeLayout) findViewById(R.id.store_menu_comment);
        menu_comment.setOnClickListener(this);
        line_product = findViewById(R.id.line_product);
        line_jianjie = findViewById(R.id.line_jianjie);
        line_pingjia = findViewById(R.id.line_pingjia);
        tv_menu_intro = (TextView) findViewById(R.id.tv_menu_intro);
        contentView = (LinearLayout) findViewById(R.id.contentView);
        tv_km_me = (TextView) findViewById(R.id.tv_km_me);
        img_logo = (ImageView) findViewById(R.id.store_logo);
        tv_sale = (TextView) findViewById(R.id.tv_sale);
        tv_store_name = (TextView) findViewById(R.id.tv_store_name);
        tv_guanzhu = (ImageView) findViewById(R.id.tv_guanzhu);
        tv_guanzhu.setOnClickListener(this);
        // Only a positive id triggers the store-data request, so with no extra the page keeps its
        // layout defaults and an empty product list.
        store_id = getIntent().getIntExtra("store_id", 0);
        if (store_id > 0) {
            getStoreHomeData(store_id);
        }
        // The visit is reported whatever the id, and its response is ignored.
        addVisitor();
        ll_topView = (LinearLayout) findViewById(R.id.ll_topView);
        ll_fixedView = (LinearLayout) findViewById(R.id.ll_fixedView);
        store_layout_menu = (RelativeLayout) findViewById(R.id.store_layout_menu);
        sv_contentView = (ObservableScrollView) findViewById(R.id.sv_contentView);
        // From here on each scroll change reaches onObservableScrollViewScrollChanged, which moves
        // the tab bar.
        sv_contentView.setOnObservableScrollViewScrollChanged(this);
        transform = new CircleTransform();
    }

    /**
     * Loads the store's comments, fills commentsList and renders the comments tab. The tab handler
     * only calls this while commentsList is still null, so the result is reused on later tab
     * switches; a second tap that comes before the first response arrives sends the request again.
     */
    private void findServerCommentsList() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/product/findStoreCommentsList.html?store_id=" + store_id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s != null) {
                            LogUtils.d("评论列表回调 s:" + s);
                            Gson gson = new Gson();
                            // The list is created here on the first response and cleared on later
                            // ones, so a repeated fetch replaces the comments rather than adding
                            // to them.
                            if (commentsList == null) {
                                commentsList = new ArrayList<>();
                            }
                            commentsList.clear();
                            try {
                                JSONObject jsonOBJ = new JSONObject(s);
                                JSONArray jsonArray = (JSONArray) jsonOBJ.get("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ProductComments productComments = gson.fromJson(jsonArray.get(i).toString(), ProductComments.class);
                                    commentsList.add(productComments);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Renders even when parsing failed. commentsList is now non-null, so
                            // the next tab switch reuses it instead of refetching.
                            addPingJiaView(commentsList);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
    }

    /**
     * Reports a visit to this store with the current session key; the result is not used.
     */
    private void addVisitor() {
        OkGo.get(Constant.SERVER_HOST + "/mobile/store/addVisitor.html?key=" + Constant.key + "&store_id=" + store_id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                    }
                });
    }

    /**
     * Fetches everything the page shows for one store in a single call, then fills the header and
     * the product tab. Each part of the response is decoded on its own, so a bad "store" object
     * does not stop "user", "company" or the products from loading.
     */
    private void getStoreHomeData(int id) {
        OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStoreHomeData.html?key=" + Constant.key + "&store_id=" + id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("getStoreHomeData s:" + s);
                        if (s != null) {
                            Gson gson = new Gson();
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(s);
                                try {
                                    // optString gives "" for a missing key. Gson then yields null
                                    // rather than throwing, so store, user and company must each
                                    // be null-checked before use.
                                    store = new Gson().fromJson(jsonObject.optString("store"), Store.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    user = new Gson().fromJson(jsonObject.optString("user"), User.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    company = new Gson().fromJson(jsonObject.optString("company"), CertiEnterprise.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // optJSONArray returns null for a missing key; the loop condition
                                // checks for that, so a store with no product_list just leaves
                                // productList empty.
                                JSONArray productArray = jsonObject.optJSONArray("product_list");
                                for (int i = 0; productArray != null && i < productArray.length(); i++) {
                                    productList.add(gson.fromJson(productArray.getString(i), ModelStoreHomeProduct.class));
                                }
                                // optInt gives 0 when "focus" is missing, so the store is treated
                                // as not followed unless the server sends exactly 1.
                                if (jsonObject.optInt("focus") == 1) {
                                    isFocus = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            for(int i=0;i<productList.size();i++){
                                if(productList.get(i).getType_parent()==1){
                                    LogUtils.d("该店铺属于装修分类，不能打电话");
                                    canCall=false;
                                }
                            }
                            // Shown before initViewData, which hides it again for the own store.
                            btn_call.setVisibility(View.VISIBLE);
                            // Header data is filled only when a store object was decoded. The
                            // product list is drawn in every case, which also makes the products
                            // tab the initial content.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (store != null) {
                                        initViewData();
                                    }
                                    addProductView();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);

                    }
                });
    }

    /**
     * Shows one server image full screen, covering the page. Each call builds a new PopupWindow
     * and replaces mPopupWindow, and tapping the image's container dismisses it.
     */
    private void showPopwindow(String imgpath) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.image_preview, null);
        ImageView img_img = (ImageView) popupView.findViewById(R.id.img_img);
        RelativeLayout rl_img = (RelativeLayout) popupView.findViewById(R.id.rl_img);
        Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + imgpath).into(img_img);
        rl_img.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // MATCH_PARENT in both directions makes the preview fill the window.
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background drawable is set together with focusable and outside-touchable so that, on
        // the older PopupWindow behaviour, a touch outside or the back key also dismisses the
        // popup.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.popup_anim);
        // The chat button only supplies a window token for the popup; with Gravity.BOTTOM and zero
        // offsets the full-size popup fills the screen anyway.
        mPopupWindow.showAtLocation((View) findViewById(R.id.btn_chat), Gravity.BOTTOM, 0, 0);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });
    }

    /**
     * Fills the header from store. It must only run after store has been decoded, which
     * getStoreHomeData checks.
     */
    private void initViewData() {
        // Distance from the device's stored position (Constant.nowLon/nowLat) to the store's
        // coordinates, shown with a "km" suffix.
        tv_km_me.setText(common.getDistance(Constant.nowLon, Constant.nowLat, store.getLongitude(), store.getLatitude()) + "km");
        if (store.getStore_logo() != null && !"".equals(store.getStore_logo())) {
            Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(img_logo);
            img_logo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopwindow(store.getStore_logo());
                }
            });
        }
        // Certification 2 relabels the intro tab "企业简介"; the intro tab handler uses the same value
        // to choose the company layout over the personal one.
        if (store.getCertification() == 2) {
            tv_menu_intro.setText("企业简介");
        }
        tv_store_name.setText(store.getStore_name());
        LogUtils.d("经营范围长度：" + store.getStore_sale().length());
        // Keeps the business-scope line short. For example, a 25-character scope shows its first
        // 18 characters plus "...", while an 18-character one is shown in full.
        if (!"".equals(store.getStore_sale()) && store.getStore_sale().length() > 18) {
            tv_sale.setText("经营范围:" + store.getStore_sale().substring(0, 18) + "...");
        } else {
            tv_sale.setText("经营范围:" + store.getStore_sale());
        }
        // When the viewed store is the user's own store (Store.getInstance()), both the call and
        // chat buttons are hidden.
        if (store.getId().equals(Store.getInstance().getId())) {
            btn_call.setVisibility(View.INVISIBLE);
            btn_chat.setVisibility(View.INVISIBLE);
        }
        // The red-packet badge appears only when support_redpacket is 1; it is also passed to the
        // product page on a row tap.
        if (store.getSupport_redpacket() == 1) {
            rl_redpacket.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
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

    /**
     * Sent to the call-binding request as out_type together with the store id as out_id.
     */
    public static final int out_type = 1;
    /**
     * Time of the last accepted call tap, in epoch milliseconds; 0 until the first call.
     */
    private long lastClickTime;

    /**
     * Dispatches the header buttons and the three tabs. The call, chat, follow and intro branches
     * do nothing until the store data has arrived.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_call:
                if (store == null) {
                    break;
                }
                // Constant.key is "-1" when there is no signed-in session; call, chat and follow
                // all stop here with a "please log in" toast.
                if ("-1".equals(Constant.key)) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    if (store.getStore_phone() == null || store.getStore_phone().equals("")) {
                        Toast.makeText(this, "店长没有设置电话号码", Toast.LENGTH_SHORT).show();
                    } else {
                        // Taps within 5 seconds of the last accepted one are ignored. For example,
                        // accepted at 10000 ms, a tap at 13000 ms is dropped (3000 < 5000) and one
                        // at 15001 ms goes through. Dropped taps do not move lastClickTime.
                        if (lastClickTime > 0 && (System.currentTimeMillis() - lastClickTime < 5000)) {
                            LogUtils.d("点击频繁");
                        } else {
                            lastClickTime = System.currentTimeMillis();
                            // requestPermissions returns at once and its answer arrives later, so
                            // bindAxb checks CALL_PHONE itself and does nothing while it is not
                            // yet granted.
                            ActivityCompat.requestPermissions(StoreHomeActivity.this, new String[]{
                                    Manifest.permission.CALL_PHONE}, 139);
                            bindAxb(store.getStore_phone(), "" + store.getId(), "" + out_type);
                        }
                    }
                }
                break;
            // Opens a one-to-one JMessage chat with the store owner. This needs a signed-in app
            // session, a signed-in JMessage user, and a store that is not the user's own.
            case R.id.btn_chat:
                if (store == null) {
                    break;
                }
                if ("-1".equals(Constant.key)) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    boolean success = true;
                    if (JMessageClient.getMyInfo() == null) {
                        success = false;
                        Toast.makeText(this, "操作错误", Toast.LENGTH_SHORT).show();
                    } else if (store.getId().equals(Store.getInstance().getId())) {
                        success = false;
                        Toast.makeText(this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
                    }
                    if (success) {
                        Intent intent = new Intent();
                        intent.putExtra("conv_title", store.getStore_name());
                        // The chat target is the owner's JMessage username taken from the user
                        // object in the store-data response.
                        String targetId = user.getJiguang_username();
                        intent.putExtra("targetId", targetId);
                        intent.putExtra("targetAppKey", Constant.APP_KEY);
                        intent.setClass(StoreHomeActivity.this, ChatActivity.class);
                        // An existing conversation is reused. A new one is created and announced
                        // with a createConversation event so that listeners on the EventBus can
                        // add it.
                        Conversation conv = JMessageClient.getSingleConversation(targetId, Constant.APP_KEY);
                        if (conv == null) {
                            conv = Conversation.createSingleConversation(targetId, Constant.APP_KEY);
                            EventBus.getDefault().post(
                                    new Event.Builder().setType(EventType.createConversation).setConversation(conv).build());
                        }
                        // 设置chat_object_id extras
                        UserInfo userInfo = (UserInfo) conv.getTargetInfo();
                        // The extras on the target's UserInfo tie the conversation to this store:
                        // the store id and its certification value as the object type.
                        userInfo.setUserExtras("chat_object_id", "" + store.getId());
                        userInfo.setUserExtras("chat_object_type", store.getCertification() + "");

                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_guanzhu:
                if (store == null) {
                    break;
                }
                if ("-1".equals(Constant.key)) {
                    Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // Following a store goes through MainService with method 26, a second tap
                    // unfollows it with method 25. The local flag is set straight away without
                    // waiting for the server's result.
                    Intent i = new Intent(this, MainService.class);
                    i.setAction("userAction");
                    i.putExtra("method", isFocus ? 25 : 26);
                    i.putExtra("store_id", store.getId());
                    // From Android O onward, starting a service from the background is restricted,
                    // so startForegroundService is used there.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(i);
                    } else {
                        startService(i);
                    }
                    isFocus = !isFocus;
                    Toast.makeText(this, isFocus ? "已关注" : "已取消关注", Toast.LENGTH_SHORT).show();
                }
                break;
            // Each tab hides all three underlines, shows its own, then replaces the shared content
            // area with its view.
            case R.id.store_menu_product:
                resetMenuLine();
                line_product.setVisibility(View.VISIBLE);
                addProductView();
                break;
            // Certification 2 shows the company intro built from company; any other value shows
            // the personal intro built from user.
            case R.id.store_menu_intro:
                if (store == null) {
                    break;
                }
                resetMenuLine();
                line_jianjie.setVisibility(View.VISIBLE);
                if (store.getCertification() == 2) {
                    addQiYeJianJieView();
                } else {
                    addGeRenJianJieView();
                }
                break;
            // The first visit fetches the comments asynchronously, so the area stays empty until
            // the response arrives; later visits redraw from the cached list.
            case R.id.store_menu_comment:
                resetMenuLine();
                line_pingjia.setVisibility(View.VISIBLE);
                if (commentsList == null) {
                    findServerCommentsList();
                } else {
                    addPingJiaView(commentsList);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Asks the server to bind the caller's number (aPhone) and the store's number (bPhone) to an
     * intermediate number, then dials that number. It needs a readable device number and the
     * CALL_PHONE permission; without either it only requests permissions or returns.
     */
    private void bindAxb(final String bPhone, final String out_id, final String out_type) {
        String aPhone = common.getNativePhoneNumber(this);
        // When the device number is not available, the phone number of the signed-in user is used
        // instead.
        if (aPhone == null) {
            aPhone = User.getInstance().getPhone();
        }
        // A value of "-1" is treated as "no permission to read the number", so phone-state, SMS
        // and phone-number permissions are requested and no binding is sent on this tap.
        if ("-1".equals(aPhone)) {
            LogUtils.d("aPhone=-1没有权限");
            ActivityCompat.requestPermissions(StoreHomeActivity.this, new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_NUMBERS},
                    178);
        } else {
            final String phone = aPhone;
            // If CALL_PHONE is not granted yet, nothing is sent; the next accepted tap after the
            // grant sends the binding.
            if (ActivityCompat.checkSelfPermission(StoreHomeActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                LogUtils.d("绑定虚拟中间号 aPhone=" + aPhone + "  bPhone=" + bPhone);

                OkGo.post(Constant.SERVER_HOST + "/mobile/user/bindAxb.html").tag(this)
                        .params("key", Constant.key)
                        .params("aPhone", aPhone)
                        .params("bPhone", bPhone)
                        .params("out_id", out_id)
                        .params("out_type", out_type)
                        .execute(new StringCallback() {

                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("绑定手机号回调成功:" + s);
                                if (s != null && !"".equals(s)) {
                                    int code = 0;
                                    String msg = null;
                                    String secretNo = null;
                                    try {
                                        JSONObject dataJson = new JSONObject(s);
                                        // The response carries code, msg and secretNo. A JSON
                                        // failure leaves code at 0, so it falls into the
                                        // error-toast branch.
                                        code = (int) dataJson.get("code");
                                        msg = dataJson.getString("msg");
                                        secretNo = dataJson.getString("secretNo");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Any code other than 1 is a refusal and its msg is shown.
                                    // Only code 1 dials the returned secretNo.
                                    if (code != 1) {
                                        Toast.makeText(StoreHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // ACTION_CALL dials at once, without the dialer
                                        // confirmation, which is why CALL_PHONE is checked again
                                        // just before starting it.
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + secretNo));
                                        if (ActivityCompat.checkSelfPermission(StoreHomeActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                            startActivity(intent);
                                            // 通话记录
                                            addCallHistory(store.getId(), phone, secretNo, bPhone);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                            }
                        });

            }
        }
    }

    /**
     * Builds the comments tab: a header with all/good/medium/bad counts and a list below it. The
     * counts and per-filter lists come from the commentsList field, while the first listing uses
     * the argument; both callers pass commentsList.
     */
    private void addPingJiaView(List<ProductComments> list) {
        contentView.removeAllViews();
        final TextView tv_all_count, tv_haoping_count, tv_zhongping_count, tv_chaping_count;
        int haoPingCount = 0, zhongPingCount = 0, chaPingCount = 0;
        final List<ProductComments> hao_commentsList = new ArrayList<ProductComments>(),
                zhong_commentsList = new ArrayList<ProductComments>(),
                cha_commentsList = new ArrayList<ProductComments>();
        // Buckets by star rating: 4–5 are good, 2–3 medium, 1 bad. For example, stars 5, 3, 1, 4
        // give good 2, medium 1, bad 1 and all 4. A rating outside 1–5 only counts under "all".
        for (int i = 0; i < commentsList.size(); i++) {
            ProductComments comments = commentsList.get(i);
            switch (comments.getProduct_stars()) {
                case 5:
                    haoPingCount++;// 好评
                    hao_commentsList.add(comments);
                    break;
                case 4:
                    haoPingCount++;// 好评
                    hao_commentsList.add(comments);
                    break;
                case 3:
                    zhongPingCount++; // 中评
                    zhong_commentsList.add(comments);
                    break;
                case 2:
                    zhongPingCount++; // 中评
                    zhong_commentsList.add(comments);
                    break;
                case 1:
                    chaPingCount++;// 差评
                    cha_commentsList.add(comments);
                    break;
            }
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.store_fragment_comment, null);
        tv_all_count = (TextView) convertView.findViewById(R.id.tv_all_count);
        tv_haoping_count = (TextView) convertView.findViewById(R.id.tv_haoping_count);
        tv_zhongping_count = (TextView) convertView.findViewById(R.id.tv_zhongping_count);
        tv_chaping_count = (TextView) convertView.findViewById(R.id.tv_chaping_count);
        final LinearLayout ll_comments = (LinearLayout) convertView.findViewById(R.id.ll_comments);
        // The "all" count is the full list size, so it can be larger than the sum of the three
        // buckets.
        tv_all_count.setText("全部(" + commentsList.size() + ")");
        tv_haoping_count.setText("好评(" + haoPingCount + ")");
        tv_zhongping_count.setText("中评(" + zhongPingCount + ")");
        tv_chaping_count.setText("差评(" + chaPingCount + ")");
        // Each filter button first resets all four buttons to the unselected style, then
        // highlights itself and refills the list from its own bucket. The bucket lists are final
        // locals captured when the view was built, so they reflect the comments at that moment.
        tv_all_count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorBlack));

                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorWhite));
                ll_comments.removeAllViews();
                for (int i = 0; i < commentsList.size(); i++) {
                    View view = createViewByPingJia(commentsList.get(i));
                    ll_comments.addView(view);
                }
            }
        });
        tv_haoping_count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorBlack));

                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                ll_comments.removeAllViews();
                for (int i = 0; i < hao_commentsList.size(); i++) {
                    View view = createViewByPingJia(hao_commentsList.get(i));
                    ll_comments.addView(view);
                }
            }
        });
        tv_zhongping_count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorBlack));

                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                ll_comments.removeAllViews();
                for (int i = 0; i < zhong_commentsList.size(); i++) {
                    View view = createViewByPingJia(zhong_commentsList.get(i));
                    ll_comments.addView(view);
                }
            }
        });
        tv_chaping_count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorBlack));
                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorBlack));

                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                ll_comments.removeAllViews();
                for (int i = 0; i < cha_commentsList.size(); i++) {
                    View view = createViewByPingJia(cha_commentsList.get(i));
                    ll_comments.addView(view);
                }
            }
        });
        // Shows every comment at first; no filter button is highlighted until one is tapped.
        ll_comments.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View view = createViewByPingJia(list.get(i));
            ll_comments.addView(view);
        }
        contentView.addView(convertView);
    }

    /**
     * Inflates one comment row from a ProductComments, using the comment's user for the name and
     * avatar.
     */
    private View createViewByPingJia(ProductComments model) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.store_product_comments_item, null);
        TextView tv_name, tv_time, tv_content;
        ImageView img_head;
        tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        tv_content = (TextView) convertView.findViewById(R.id.tv_content);
        img_head = (ImageView) convertView.findViewById(R.id.img_head);
        // The comment date comes in seconds and is converted to milliseconds for formatting. For
        // example, 86400 becomes 86,400,000.
        tv_time.setText(common.getTimeDay(model.getDate() * (long) 1000));
        if (model.getContent() != null && !model.getContent().equals("")) {
            tv_content.setText(model.getContent());
        } else {
            // An empty or missing comment text is shown as "默认好评", the default positive review.
            tv_content.setText("默认好评");
        }
        User user = model.getUser();
        // Anonymous comments show "匿名" and never load the user's avatar. Only gender 1 gets the
        // male default icon; otherwise the layout's own image stays.
        if (model.getAnonymous() == 1) {
            tv_name.setText("匿名");
            if (user.getGender() == 1) {
                img_head.setImageResource(R.mipmap.icn_touxiang_nan);
            }
        } else {
            tv_name.setText(user.getNick());
            if (user.getTouxiang() != null && !user.getTouxiang().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + user.getTouxiang()).into(img_head);
            } else {
                if (user.getGender() == 1) {
                    img_head.setImageResource(R.mipmap.icn_touxiang_nan);
                }
            }
        }
        return convertView;
    }

    /**
     * Builds the company intro from company and store. When company is null the content area is
     * left empty. Each gallery, certificate and license image is loaded and made tappable only
     * when its path is non-empty.
     */
    private void addQiYeJianJieView() {
        contentView.removeAllViews();
        if (company != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.store_fragment_intro_company, null);
            ImageView qiye_touxiang, img_company_fengcai1, img_company_fengcai2, img_company_fengcai3, img_zhengshu1, img_zhengshu2, img_zhengshu3, img_lisence;
            TextView tv_company_name, tv_company_address, tv_company_intro;
            qiye_touxiang = (ImageView) convertView.findViewById(R.id.qiye_touxiang);
            img_company_fengcai1 = (ImageView) convertView.findViewById(R.id.img_company_fengcai1);
            img_company_fengcai2 = (ImageView) convertView.findViewById(R.id.img_company_fengcai2);
            img_company_fengcai3 = (ImageView) convertView.findViewById(R.id.img_company_fengcai3);
            img_zhengshu1 = (ImageView) convertView.findViewById(R.id.img_zhengshu1);
            img_zhengshu2 = (ImageView) convertView.findViewById(R.id.img_zhengshu2);
            img_zhengshu3 = (ImageView) convertView.findViewById(R.id.img_zhengshu3);
            img_lisence = (ImageView) convertView.findViewById(R.id.img_lisence);
            tv_company_name = (TextView) convertView.findViewById(R.id.tv_company_name);
            tv_company_address = (TextView) convertView.findViewById(R.id.tv_company_address);
            tv_company_intro = (TextView) convertView.findViewById(R.id.tv_company_intro);
            if (store.getStore_logo() != null && !"".equals(store.getStore_logo())) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(qiye_touxiang);
                // The logo image goes into this view's avatar, but the tap-to-preview listener is
                // set again on the header logo, not on the avatar.
                img_logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(store.getStore_logo());
                    }
                });
            }
            tv_company_name.setText(company.getCompany_name());
            tv_company_address.setText(company.getCompany_address());
            tv_company_intro.setText(company.getIntro());
            if (company.getFengcai1() != null && !company.getFengcai1().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getFengcai1()).into(img_company_fengcai1);
                img_company_fengcai1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getFengcai1());
                    }
                });
            }
            if (company.getFengcai2() != null && !company.getFengcai2().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getFengcai2()).into(img_company_fengcai2);
                img_company_fengcai2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getFengcai2());
                    }
                });
            }
            if (company.getFengcai3() != null && !company.getFengcai3().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getFengcai3()).into(img_company_fengcai3);
                img_company_fengcai3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getFengcai3());
                    }
                });
            }
            if (company.getZhengshu1() != null && !company.getZhengshu1().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getZhengshu1()).into(img_zhengshu1);
                img_zhengshu1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getZhengshu1());
                    }
                });
            }
            if (company.getZhengshu2() != null && !company.getZhengshu2().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getZhengshu2()).into(img_zhengshu2);
                img_zhengshu2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getZhengshu2());
                    }
                });
            }
            if (company.getZhengshu3() != null && !company.getZhengshu3().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getZhengshu3()).into(img_zhengshu3);
                img_zhengshu3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getZhengshu3());
                    }
                });
            }
            if (company.getCompany_license() != null && !company.getCompany_license().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + company.getCompany_license()).into(img_lisence);
                img_lisence.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(company.getCompany_license());
                    }
                });
            }
            contentView.addView(convertView);
        }

    }

    /**
     * Builds the personal intro from user. When user is null the content area is left empty. The
     * store logo doubles as the person's avatar.
     */
    private void addGeRenJianJieView() {
        contentView.removeAllViews();
        if (user != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.store_fragment_intro, null);
            ImageView me_touxiang, img_fengcai1, img_fengcai2, img_fengcai3;
            TextView user_name, tv_gender, tv_age, tv_jiguan, tv_xueli, tv_workyear, tv_youshi, tv_jingli;
            me_touxiang = (ImageView) convertView.findViewById(R.id.me_touxiang);
            img_fengcai1 = (ImageView) convertView.findViewById(R.id.img_fengcai1);
            img_fengcai2 = (ImageView) convertView.findViewById(R.id.img_fengcai2);
            img_fengcai3 = (ImageView) convertView.findViewById(R.id.img_fengcai3);
            user_name = (TextView) convertView.findViewById(R.id.user_name);
            tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
            tv_age = (TextView) convertView.findViewById(R.id.tv_age);
            tv_jiguan = (TextView) convertView.findViewById(R.id.tv_jiguan);
            tv_xueli = (TextView) convertView.findViewById(R.id.tv_xueli);
            tv_workyear = (TextView) convertView.findViewById(R.id.tv_workyear);
            tv_youshi = (TextView) convertView.findViewById(R.id.tv_youshi);
            tv_jingli = (TextView) convertView.findViewById(R.id.tv_jingli);
            if (store.getStore_logo() != null && !"".equals(store.getStore_logo())) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(me_touxiang);
                img_logo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(store.getStore_logo());
                    }
                });
            }
            user_name.setText(user.getNick());
            // Only gender 1 sets "男"; for any other value the layout's default text is kept.
            if (user.getGender() == 1) {
                tv_gender.setText("男");
            }
            tv_age.setText(common.timeToBirth(user.getBirth()));
            tv_jiguan.setText(user.getNow_address());
            // The literal "点击选择学历" is the unselected education prompt and is skipped, as is null,
            // so the layout default shows instead.
            if (user.getXueli() != null && !"点击选择学历".equals(user.getXueli())) {
                tv_xueli.setText(user.getXueli());
            }
            // Years of work are shown as "N年" only when positive; 0 keeps the layout default.
            if (user.getWork_year() > 0) {
                tv_workyear.setText(user.getWork_year() + "年");
            }
            tv_youshi.setText(user.getTechang());
            tv_jingli.setText(user.getJobs());
            if (user.getFengcai1() != null && !user.getFengcai1().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + user.getFengcai1()).into(img_fengcai1);
                img_fengcai1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(user.getFengcai1());
                    }
                });
            }
            if (user.getFengcai2() != null && !user.getFengcai2().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + user.getFengcai2()).into(img_fengcai2);
                img_fengcai2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(user.getFengcai2());
                    }
                });
            }
            if (user.getFengcai3() != null && !user.getFengcai3().equals("")) {
                Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + user.getFengcai3()).into(img_fengcai3);
                img_fengcai3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPopwindow(user.getFengcai3());
                    }
                });
            }
            contentView.addView(convertView);
        }
    }

    /**
     * Replaces the content area with one row per product in productList; an empty list leaves the
     * area blank.
     */
    private void addProductView() {
        contentView.removeAllViews();
        if (productList.size() != 0) {
            for (int i = 0; i < productList.size(); i++) {
                View view = createViewByProduct(productList.get(i));
                contentView.addView(view);
            }
        }
    }

    /**
     * Inflates one product row. Tapping it opens StoreProductActivity with the product and the
     * store's red-packet flag.
     */
    private View createViewByProduct(final ModelStoreHomeProduct model) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.store_product_item, null);
        ImageView img_product = (ImageView) convertView.findViewById(R.id.img_product);
        TextView store_product_menu = (TextView) convertView.findViewById(R.id.store_product_menu);
        TextView name = (TextView) convertView.findViewById(R.id.store_product_name);
        TextView price = (TextView) convertView.findViewById(R.id.store_product_price);
        TextView store_product_price_unit = (TextView) convertView.findViewById(R.id.store_product_price_unit);
        TextView tv_free_doors = (TextView) convertView.findViewById(R.id.tv_free_doors);
        LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.store_product_item_layout);
        // The thumbnail size is measured only for the first row, with UNSPECIFIED specs so the
        // ImageView reports the size its layout gives it; later rows reuse the cached numbers.
        if (product_pic_width == 0) {
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            img_product.measure(w, h);
            product_pic_height = img_product.getMeasuredHeight();
            product_pic_width = img_product.getMeasuredWidth();
            LogUtils.d("产品图片宽高 宽：" + product_pic_width + " 高：" + product_pic_height);
        }
        store_product_menu.setText(model.getMenu().getName());
        name.setText(model.getProduct_name());
        name.setMaxHeight(55);
        price.setText(common.formatPrice(model.getService_price()));
        // The unit text is replaced only when the model's unit is not the empty string; an empty
        // unit keeps the layout's default.
        if(!"".equals(model.getUnit())){
            store_product_price_unit.setText(model.getUnit());
        }
        price.setText(common.formatPrice(model.getService_price()));
        // A door price of 0 shows the free-visit tag. INVISIBLE rather than GONE keeps the row
        // layout the same either way.
        if (model.getDoor_price() == 0) {
            tv_free_doors.setVisibility(View.VISIBLE);
        } else {
            tv_free_doors.setVisibility(View.INVISIBLE);
        }
        itemLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StoreHomeActivity.this, StoreProductActivity.class);
                // Before the product is passed on, the owner's create time and the store name are
                // copied into it, so the product page has them without another request.
                model.setCreate_time(user.getCreate_time());
                model.setStore_name(store.getStore_name());
                i.putExtra("product", model);
                i.putExtra("support_redpacket", store.getSupport_redpacket());
                startActivity(i);
            }
        });
        // Resizing to the measured thumbnail size happens before the transformation runs. The
        // placeholder shows while loading.
        Picasso.with(StoreHomeActivity.this).load(Constant.SERVER_FILE_HOST + model.getPic1()).resize(product_pic_width, product_pic_height)
                .transform(transform).placeholder(R.mipmap.image_default).into(img_product);
        return convertView;
    }

    /**
     * Hides all three tab underlines so the caller can show just one.
     */
    private void resetMenuLine() {
        line_product.setVisibility(View.INVISIBLE);
        line_jianjie.setVisibility(View.INVISIBLE);
        line_pingjia.setVisibility(View.INVISIBLE);
    }

    /**
     * Records a completed call with the store id, the caller, intermediate and store numbers,
     * call_type 1 and the note "店铺首页呼叫"; the response is not used.
     */
    private void addCallHistory(int id, String phone, String secretNo, String bPhone) {
        OkGo.post(Constant.SERVER_HOST + "/mobile/store/addCallHistory.html").tag(this)
                .params("key", Constant.key)
                .params("store_id", id)
                .params("aPhone", phone)
                .params("xPhone", secretNo)
                .params("bPhone", bPhone)
                .params("call_type", 1)
                .params("note", "店铺首页呼叫")
                .execute(new StringCallback() {
                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void AskForPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("添加拨打电话权限!");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * The header's top offset is only known after layout, so it is read here whenever the window
     * gains focus and replaces the screen height in mHeight.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mHeight = ll_topView.getTop();
            LogUtils.d("onWindowFocusChanged 高度：" + mHeight + " top:" + ll_topView.getTop());
        }
    }

    /**
     * Pins the tab bar once the scroll offset t reaches mHeight and returns it when scrolling back
     * above. For example, with mHeight 600, t = 650 moves it into ll_fixedView and t = 580 moves
     * it back into ll_topView.
     */
    @Override
    public void onObservableScrollViewScrollChanged(int l, int t, int oldl, int oldt) {
        LogUtils.d("onObservableScrollViewScrollChanged mHeight：" + mHeight + " t:" + t);
        if (t >= mHeight) {
            LogUtils.d("1111111");
            // The parent checks make repeated scroll events move the view only once. Adding a view
            // that already has a parent would throw an IllegalStateException.
            if (store_layout_menu.getParent() != ll_fixedView) {
                LogUtils.d("2222222");
                ll_topView.removeView(store_layout_menu);
                ll_fixedView.addView(store_layout_menu);
            }
        } else {
            LogUtils.d("333333");
            if (store_layout_menu.getParent() != ll_topView) {
                LogUtils.d("444444");
                ll_fixedView.removeView(store_layout_menu);
                ll_topView.addView(store_layout_menu);
            }
        }
    }

    /**
     * Picasso transformation that centre-crops a bitmap to a square whose side is the shorter
     * edge. For example, 300×200 gives a 200×200 crop taken from x = 50, y = 0.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap may return the source itself when no cropping is needed; it is recycled
            // only when a new bitmap was made.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso includes this key in its cache key, so results of this transformation are
            // cached apart from the untransformed image.
            return "square()";
        }
    }

    /**
     * Picasso transformation used for the product thumbnails: it centre-crops to a square of the
     * shorter edge and draws that square through a shader onto a new bitmap with rounded corners
     * of radius 10.
     */
    public class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // The square side is the shorter edge. For example, a 400×300 source gives size 300
            // and a crop starting at x = 50, y = 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            LogUtils.d("x:" + x + " y:" + y + " size:" + size + " width:" + source.getWidth());
            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                LogUtils.d("squaredBitmap != source");
                source.recycle();
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // CLAMP repeats the edge pixels if the drawn shape ever reaches past the square's
            // bounds.
            BitmapShader shader = new BitmapShader(squaredBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            float r = size / 0.5f;
            LogUtils.d("source.getWidth()/3:" + source.getWidth() / 3 + "source.getHeight()/3:" + source.getHeight() / 3);
            RectF oval = new RectF(0, 0, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(oval, 10, 10, paint);
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // The key "circle" keeps these results apart from other cached variants of the same
            // image.
            return "circle";
        }
    }
}
