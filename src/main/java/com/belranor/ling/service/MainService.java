/*
 * Runs as a started Android service driven by intents: the action picks a store or user
 * dispatcher, and an integer "method" extra picks the task, whose arguments come from the same
 * extras. Most tasks post to the server through OkGo from a short-lived thread, passing the
 * session key held in Constant.key, and report back mainly through broadcasts such as update_user,
 * freshCartList, jiguang_login, showInstallApp and loginOut. checkLogin restores or creates the
 * session, keeps the User and Store singletons and the local database rows in step, and signs in
 * to the JMessage chat client; loginOut clears the same state. Store location uploads depend on an
 * on/off switch that is cached, fetched from the server while unknown, and updated whenever it is
 * changed. App updates are downloaded with FileDownloader, shown as a progress notification, and
 * installed only when the archive carries this app's package name and signatures.
 */
package com.belranor.ling.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.main.MainActivity;
import com.belranor.ling.chat.database.UserEntry;
import com.belranor.ling.chat.utils.SharePreferenceManager;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.jpushdemo.TagAliasOperatorHelper;
import com.belranor.ling.model.ChatHistoryModel;
import com.belranor.ling.model.ProductDetail;
import com.belranor.ling.model.Store;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {

    /**
     * These codes are read from the "method" extra. Codes 1 to 18 go through storeActionMethod
     * under the storeAction action, and the rest go through userActionMethod under userAction, so
     * a code sent under the other action matches no case and is dropped.
     */
    public static final int startUpdateLocation = 1;//开启更新定位
    public static final int storeLocationOpen = 12;//店铺移动位置开关
    public static final int storeUpdateType = 13;//店铺更新类型
    public static final int storeUpdateLandMarkName = 14;//更新地标名称
    public static final int addProductDetail = 16;//添加产品详情
    public static final int ProductUpdateDetail = 17;//更新产品详情
    public static final int findStoreInfo = 18;//获取商铺信息
    public static final int registerSuccess = 21;//注册成功返回信息
    public static final int loginSuccess = 22;//登录成功返回信息
    public static final int loginSuccessByQQ = 23;//QQ登录成功
    public static final int loginOut = 24;//退出登录
    public static final int cancelFocusStore = 25;//取消关注店铺
    public static final int focusStore = 26;//关注店铺
    public static final int addCart = 27;//将产品添加至购物车
    public static final int deleteCart = 28;//将产品从购物车中删除

    /**
     * addOrderProduct (29) and addOrder (211) each forward a json_model string from the extras to
     * the server unchanged; the service neither builds nor checks it.
     */
    public static final int addOrderProduct = 29;
    public static final int addOrder = 211;
    public static final int deleteOrder = 212;//删除订单

    /**
     * Carries a Serializable ChatHistoryModel under the "chat" extra, which fastjson converts to
     * JSON before posting.
     */
    public static final int submitChatHistory = 213;//提交聊天记录


    /**
     * Renames the chat profile with the "name" extra, taking the user id and certification from
     * the cached User.
     */
    public static final int updateGiGuangNick = 214;
    /**
     * Either restores a session from stored credentials, when the key is still "-1", or only
     * refreshes user and store data for an existing key.
     */
    public static final int loginAgain = 215;//重新登录
    /**
     * Takes the apk address in the "url" extra; downloadApp reuses a file already on disk for the
     * same url.
     */
    public static final int downloadApp = 216;//下载App
    private Timer timer;

    /**
     * Local store for the current user row and the saved login credentials, which checkLogin reads
     * when it is called without a phone.
     */
    DBManager db;
    Gson gson;

    /**
     * Carries a Serializable User under "model". Its nick, birth, gender and email are posted, and
     * on success the same object replaces the stored user row.
     */
    public static final int userUpdateInfo = 217;

    /**
     * Cached state of the store's location-upload switch: -1 means unknown, 0 off, and any value
     * above 0 on. The field is static, so it outlives a service instance within the process.
     * findStoreLocationOpen sets it from the server's code, and updateStoreLocationOpen sets it
     * after a successful change.
     */
    public static int storeUpdateLocationOpen = -1;

    public MainService() {
    }

    /**
     * On API 26 and up the service moves itself to the foreground with notification id 1.
     * notificationNew later posts download progress under that same id, so progress replaces this
     * notification's content. Below API 26 no foreground notification is shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("MainService服务 onCreate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from NotificationChannelId, which the field initializer sets
            // before onCreate runs. The builder below names "1" directly, so the two values must
            // stay equal.
            channel = new NotificationChannel(NotificationChannelId, "jijiling_service", NotificationManager.IMPORTANCE_HIGH);
            //NotificationManager负责管理Notification
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);
            mNotification = new Notification.Builder(getApplicationContext(), "1").setSmallIcon(R.mipmap.logo)
                    .setContentTitle(getString(R.string.app_name)).build();
            startForeground(1, mNotification);
        }

        // The database helper is made here rather than in a field initializer because the service
        // Context is attached before onCreate but not during construction. Every task reaches db
        // through onStartCommand, which runs after onCreate.
        db = new DBManager(this);
        gson = new Gson();
    }

    /**
     * Binding is not offered: a bindService call reaches this exception, so clients talk to the
     * service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * A null intent, which the system delivers when it restarts a sticky service, is ignored, and
     * so is any action other than the two handled here. The return value is the Service default,
     * START_STICKY on current platforms, so the system may recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String act = intent.getAction();
        Bundle bundle = intent.getExtras();
        if ("storeAction".equals(act)) {
            storeActionMethod(bundle);
        } else if ("userAction".equals(act)) {
            userActionMethod(bundle);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the "method" code, where an absent code gives 0 and matches no case, then unpacks that
     * task's extras. The map extras are unchecked casts of Serializable values, so a sender must
     * put a Map keyed by Integer with ProductDetail values.
     */
    private void storeActionMethod(Bundle bundle) {
        switch (bundle.getInt("method", 0)) {
            case startUpdateLocation:
                updateStoreLocation();
                break;
            case storeLocationOpen:
                LogUtils.d("店铺移动位置开启");
                // The switch value defaults to 1 (on) when the "code" extra is missing.
                int code = bundle.getInt("code", 1);
                updateStoreLocationOpen(code);
                break;
            case storeUpdateType:
                int menu_id = bundle.getInt("menu_id", 0);
                storeUpdateType(menu_id);
                break;
            case storeUpdateLandMarkName:
                // An absent id is sent as 0 and an absent name as null; nothing is checked before
                // the post.
                int id = bundle.getInt("id", 0);
                String name = bundle.getString("name");
                storeUpdateLandMarkName(id, name);
                break;

            case addProductDetail:
                Map<Integer, ProductDetail> detailMap = (Map<Integer, ProductDetail>) bundle.getSerializable("detailMap");
                // create_time is passed to every add request made for this map, and is 0 when the
                // extra is absent.
                int create_time = bundle.getInt("create_time", 0);
                addProductDetail(detailMap, create_time);
                break;
            case ProductUpdateDetail:
                Map<Integer, ProductDetail> updateMap = (Map<Integer, ProductDetail>) bundle.getSerializable("updateMap");
                updateProductDetail(updateMap);
                break;
            case findStoreInfo:
                // Refreshes the Store singleton from the server for the current key.
                findStore();
                break;

        }
    }

    /**
     * Uses the same dispatch scheme as storeActionMethod for account, cart, order, chat and update
     * tasks. Several cases clear loginout first, because checkLogin returns at once while that
     * flag is still set from a logout.
     */
    private void userActionMethod(Bundle bundle) {
        switch (bundle.getInt("method", 0)) {
            case registerSuccess:
                loginout = false;
                String phone = bundle.getString("phone");
                String pwd = bundle.getString("pwd");
                // When a key is already set, checkLogin takes its logged-in path and does not send
                // these credentials; they are used only when no session key exists.
                checkLogin(phone, pwd);
                break;
            case loginSuccess:
                loginout = false;
                // Null credentials make checkLogin fall back to the saved login row when no key
                // exists yet.
                checkLogin(null, null);
                String name = bundle.getString("name");
                String password = bundle.getString("pwd");
                // The database write runs on its own thread and is not ordered against the
                // checkLogin thread started above. It stores whatever User.getInstance() holds
                // when it runs, together with the name and pwd from the extras.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("mainservice loginSuccess user:"+User.getInstance().getJiguang_username());
                        // Existing user and login rows are removed first so the new rows replace
                        // the old ones. The table check skips the deletion on a database where the
                        // user table does not exist yet.
                        if (db.IsTableExist("user")) {
                            db.delete();
                            db.deleteLogin();
                        }
                        db.add(User.getInstance());
                        db.addLogin(name, password,User.getInstance().getJiguang_username(),User.getInstance().getJiguang_password());

                        LogUtils.d("mainservice loginSuccess:"+User.getInstance().getJiguang_username());
                    }
                }).start();

                break;
            case loginSuccessByQQ:
                loginout = false;
                String nick = bundle.getString("nick");
                String figureurl = bundle.getString("figureurl");
                LogUtils.d("MainService 接收qq登录");
                break;
            case loginOut:
                // The chat session is closed before loginOut runs, and the chat credentials are
                // read before loginOut sets the User instance to null.
                logoutJiGuang(User.getInstance().getJiguang_username(), User.getInstance().getJiguang_password());
                loginOut();

                break;
            case cancelFocusStore:
                int mstoreid = bundle.getInt("store_id", 0);
                cancelFocusStore(mstoreid);
                break;
            case focusStore:
                // mstoreid is reused from the cancelFocusStore case, because all cases of a Java
                // switch share one scope.
                mstoreid = bundle.getInt("store_id", 0);
                focusStore(mstoreid);
                break;
            case addCart:
                int cart_user_id = bundle.getInt("user_id", 0);
                int cart_store_id = bundle.getInt("store_id", 0);
                int cart_product_id = bundle.getInt("product_id", 0);
                addCart(cart_user_id, cart_store_id, cart_product_id);
                break;
            case deleteCart:
                int product_id = bundle.getInt("product_id", 0);
                deleteCart(product_id);
                break;
            case addOrder:
                addOrder(bundle.getString("json_model"));
                break;
            case addOrderProduct:
                addOrderProduct(bundle.getString("json_model"));
                break;
            case deleteOrder:
                String order_number = bundle.getString("order_number");
                deleteOrder(order_number);
                break;
            case submitChatHistory:
                ChatHistoryModel history_model = (ChatHistoryModel) bundle.getSerializable("chat");
                submitChatRecode(history_model);
                break;
            case updateGiGuangNick:
                String nick1 = bundle.getString("name");
                // The id and certification come from the cached User, so this case needs a
                // logged-in User instance; only the nickname comes from the extras.
                int id = User.getInstance().getId();
                int cert = User.getInstance().getCertification();
                updateJiGuangInfo(nick1, id, cert);
                break;
            case loginAgain:
                loginout = false;
                // A Constant.key equal to "-1" is the logged-out marker used throughout this
                // service, and loginOut sets it back to that value.
                if ("-1".equals(Constant.key)) {
                    LogUtils.d("loginAgain没有登录");
                    checkLogin(null, null);
                } else {
                    LogUtils.d("loginAgain已经登录，获取用户信息");

                    // Both requests run on separate threads and may finish in either order; each
                    // one replaces only its own singleton.
                    findUserByKey();
                    findStore();
                }
                break;
            case downloadApp:
                downloadApp(bundle.getString("url"));
                break;
            case userUpdateInfo:
                User model = (User) bundle.getSerializable("model");
                userUpdateInfo(model);
                break;
        }
    }

    /**
     * 修改用户信息
     *
     * @param model
     */
    private void userUpdateInfo(final User model) {
        // OkGo's execute is asynchronous, so the worker thread ends as soon as the request is
        // queued, and onSuccess runs later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateUser.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("nick", model.getNick())
                        .params("birth", model.getBirth())
                        .params("gender", model.getGender())
                        .params("email", model.getEmail())

                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("回调成功:" + s);
                                // A null body stops here. Any other body counts as success, even
                                // an error payload, because the code field is not read.
                                if (s == null) return;
                                // The chat nickname is changed only when getMyInfo returns a
                                // profile.
                                UserInfo myInfo = JMessageClient.getMyInfo();
                                if (myInfo != null) {
                                    myInfo.setNickname(model.getNick());
                                    JMessageClient.updateMyInfo(UserInfo.Field.nickname, myInfo, new BasicCallback() {
                                        @Override
                                        public void gotResult(int response_code, String msg) {
                                            if (response_code == 0) {
                                                LogUtils.d("极光更新昵称");
                                            } else {
                                                LogUtils.d("极光更新昵称失败");
                                            }
                                        }
                                    });
                                }
                                // findUserByKey reloads the User singleton from the server on its
                                // own thread. The local row is replaced at once with the submitted
                                // model rather than with the server's answer.
                                findUserByKey();
                                db.delete();
                                db.add(model);
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();

    }

    /**
     * 修改地标名称
     *
     * @param id
     * @param name
     */
    private void storeUpdateLandMarkName(final int id, final String name) {
        // Posts the landmark id and name without reading the reply, so callers get no sign of
        // success or failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/landmark/storeUpdateLandMarkName.html");

                OkGo.post(Constant.SERVER_HOST + "/mobile/landmark/storeUpdateLandMarkName.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("id", id)
                        .params("name", name)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * 根据一级菜单修改商家类型
     *
     * @param menu_id
     */
    private void storeUpdateType(final int menu_id) {
        // Posts the menu id with the key and does not read the reply body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/storeUpdateType.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/store/storeUpdateType.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("menu_id", menu_id)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }


    /**
     * Sets the nick and invite code for a newly registered account once a session key exists. If
     * the key is set after 2.5 s, the loop ends after the third sleep. If no key ever appears, the
     * post still goes out after about 60 s, carrying "-1".
     */
    private void registerSetInfo(final String nick, final String invite_code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待登录获取key，最多约60秒
                int k = 0;
                while (k < 60 && "-1".equals(Constant.key)) {
                    k++;
                    try {
                        // An interrupt ends that sleep early, but the round still counts toward
                        // the 60.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/user/registerSetInfo.html");

                OkGo.post(Constant.SERVER_HOST + "/mobile/user/registerSetInfo.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("nick", nick)
                        .params("invite_code", invite_code)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("回调成功:" + s);
                                // Once the server accepts the details, the User singleton is
                                // reloaded so the new nick reaches the app through update_user.
                                findUserByKey();
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * 获取用户信息
     */
    private void findUserByKey() {

        // Reloads the User singleton for the current key with a GET that carries the key in the
        // query string, then broadcasts update_user.
        LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/user/findUserByKey.html");
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.get(Constant.SERVER_HOST + "/mobile/user/findUserByKey.html?key=" + Constant.key)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("获取用户信息s:" + s);
                                if (s == null) return;
                                // code stays 0 when the body is not valid JSON or lacks the
                                // fields, so the check below returns without touching User. The
                                // cast requires code to be a JSON integer.
                                int code = 0;
                                String data = null;
                                try {
                                    JSONObject dataJson = new JSONObject(s);
                                    code = (int) dataJson.get("code");
                                    data = dataJson.get("data").toString();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (code != 1) return;
                                // A fresh Gson maps the data object onto User, and the result
                                // replaces the singleton as a whole instead of being merged into
                                // it.
                                User.setInstance((new Gson()).fromJson(data, User.class));
                                Intent intent = new Intent();
                                intent.setAction("update_user");
                                sendBroadcast(intent);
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
     * 更新商家店铺移动位置开关
     *
     * @param open 1打开 0关闭
     */
    private void updateStoreLocationOpen(int open) {
        // The new value is posted first. The cached switch changes only inside onSuccess, so a
        // request that fails keeps the old state.
        LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/updateStoreLocationOpen.html");
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.post(Constant.SERVER_HOST + "/mobile/store/updateStoreLocationOpen.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("open", open)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                                LogUtils.d("修改店铺移动位置开关回调:" + s);
                                // The cached switch state follows the new value, and the position
                                // is re-sent only when the switch is on; updateServerStoreLocation
                                // does its own checks on the key, store id and latitude.
                                storeUpdateLocationOpen = open;
                                if (open > 0) {
                                    updateServerStoreLocation();
                                }
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Entry point for a location push. A latitude of 0 or below does nothing; otherwise the cached
     * switch decides. Unknown (-1) asks the server first, and findStoreLocationOpen pushes if the
     * answer is on. 0 does nothing, and any value above 0 pushes at once.
     */
    private void updateStoreLocation() {
        if (Constant.nowLat <= 0) return;
        if (storeUpdateLocationOpen == -1) {
            findStoreLocationOpen();
        } else if (storeUpdateLocationOpen == 0) {

        } else {
            updateServerStoreLocation();
        }
    }

    /**
     * Needs a session key. If the reply fails to parse, the switch keeps its previous value,
     * usually -1, so the next updateStoreLocation asks the server again.
     */
    private void findStoreLocationOpen() {
        if ("-1".equals(Constant.key)) return;
        LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/findStoreLocationOpen.html");
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStoreLocationOpen.html").tag(this)//
                        .params("key", Constant.key)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.d("findStoreLocationOpen回调:" + s);
                                try {
                                    JSONObject object = new JSONObject(s);
                                    // Here the reply's code field is the switch value itself, not
                                    // a success flag.
                                    storeUpdateLocationOpen = object.getInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A switch that is still -1, or is 0, pushes nothing.
                                if (storeUpdateLocationOpen > 0) {
                                    updateServerStoreLocation();
                                }

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * The file name is whatever common.splitName derives from the url, stored under
     * jijiling/data/apk/ below the SD path, so the same url maps to the same file on every call.
     */
    private void downloadApp(String url) {
        FileUtils fileUtils = new FileUtils();
        String path = fileUtils.getSDPATH();
        String end = common.splitName(url);
        String tmpPath = "jijiling/data/apk/" + end;
        LogUtils.d("****MainService**** downloadApp path:" + tmpPath);
        File file = new File(path + tmpPath);
        // Reusing an existing file sends the same showInstallApp broadcast, with the url, that the
        // download's completed callback sends.
        if (file.exists()) {
            //安装app
            install(file);
            Intent intent = new Intent();
            intent.setAction("showInstallApp");
            intent.putExtra("url", url);
            sendBroadcast(intent);
        } else {
            // A file already downloaded for this url is installed as it is; otherwise older apks
            // are cleared before the download.
            fileUtils.deleteDirectory("jijiling/data/apk/");
            fileUtils.creatSDDir("jijiling/data/apk/");
            LogUtils.d("****MainService**** Positive url:" + url + " path:" + path + tmpPath);

            // The task writes to the exact file path built above. Progress goes to the handler,
            // and completion installs the file and broadcasts just as the branch above does.
            BaseDownloadTask task = createDownloadTask(url, path + tmpPath);
            task.start();
        }
    }

    /**
     * Sends the store's current longitude and latitude. It needs a session key, a non-zero store
     * id and a latitude above 0; if any of these is missing the call is skipped. The coordinates
     * and store id are read when the worker runs, not when this method is called.
     */
    private void updateServerStoreLocation() {
        if ("-1".equals(Constant.key) || Store.getInstance().getId().intValue() == 0 || Constant.nowLat<=0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/updateLocation.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/store/updateLocation.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("store_id", Store.getInstance().getId().intValue())
                        .params("longitude", Constant.nowLon)
                        .params("latitude", Constant.nowLat)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Fetched in onCreate on API 26 and up, and again on each notificationNew call.
     */
    private NotificationManager mNotificationManager = null;

    /**
     * Thin wrapper; every download progress message arrives through here.
     */
    private void notificationInit(String title, String text) {
        notificationNew(title, text);
    }

    /**
     * Posts or replaces notification id 1 with the given title and text. Tapping it opens
     * MainActivity and dismisses it. It is called once per progress message, so the text shows the
     * latest percentage.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void notificationNew(String title, String text) {
        LogUtils.d("新的通知栏");
        Notification.Builder mBuilder;


        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(getApplicationContext());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Re-creating channel id "1" keeps a single channel. For a channel that already
            // exists, the system updates only its name and description.
            channel = new NotificationChannel(NotificationChannelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(NotificationChannelId);
        }
        //*必须设置的三项，不可少一
        mBuilder.setContentText(text);

        mBuilder.setContentTitle(title);
        mBuilder.setSmallIcon(R.mipmap.logo);
        //*其它属性
        mBuilder.setTicker("急急令");
        //点击跳转后是否自动消失
        mBuilder.setAutoCancel(true);
        //设置发送时间
        mBuilder.setWhen(System.currentTimeMillis());

        Intent resultIntent = new Intent(MainService.this, MainActivity.class);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
        // intent and creates a new one on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(MainService.this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        mNotification = mBuilder.build();
        // Id 1 is shared with the foreground notification from onCreate, so on API 26 and up this
        // replaces that notification's content.
        mNotificationManager.notify(1, mNotification);

    }

    /**
     * Holds the last notification built, whether the foreground one or a progress one.
     */
    private Notification mNotification;

    /**
     * Installs only an archive that passes isSignedAsThisApp. On API 26 and up, the permission to
     * request package installs must already be granted; without it the method only logs and
     * returns, and the user is not asked. Below 26 the installer opens directly.
     */
    private void install(File file) {
        if (!isSignedAsThisApp(file)) {
            LogUtils.d("安装包签名或包名不一致");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//api26及以上需要判断安装权限
            LogUtils.d("Build.VERSION.SDK_INT >= 26");
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                LogUtils.d("有权限");
                installApk(file);//有权限就直接安装
            } else {
                LogUtils.d("无权限");
            }
            return;
        } else {
            installApk(file);
        }
    }

    /**
     * Accepts the file only when it parses as an apk, names this app's package, and carries a
     * non-empty signature array equal to the installed app's, element by element and in order. A
     * null archive result or a failed lookup of the installed package gives false.
     */
    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From API 24 a file uri cannot be handed to another app, so the file is shared through
     * FileProvider with read permission. The authority string must match a FileProvider declared
     * for this app, or getUriForFile throws, and the file must lie under a path that provider
     * exposes.
     */
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本在7.0以上是不能直接通过uri访问的
            LogUtils.d("AndroidN以及更高的版本");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri photoURI = FileProvider.getUriForFile(this, "com.belranor.ling.fileProvider", file);
            intent.setDataAndType(photoURI, "application/vnd.android" + ".package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * Builds, but does not start, a FileDownloader task. The false flag makes path a file rather
     * than a directory, progress callbacks are capped at 1000, and the speed update interval is
     * 1000 ms. Only progress and completed add behaviour; the other overrides just call the
     * parent.
     */
    private BaseDownloadTask createDownloadTask(final String url, final String path) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(path, false).setCallbackProgressTimes(1000).setMinIntervalUpdateSpeed(1000).setListener(new FileDownloadSampleListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.pending(task, soFarBytes, totalBytes);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                // The percent is truncated, not rounded: 2,500,000 of 10,000,000 bytes gives 0.25
                // × 100 = 25, and 9,999,999 of 10,000,000 gives 99. A total of 0 makes the double
                // division NaN or Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
                int percent = (int) (((double) soFarBytes / totalBytes) * 100);
                sendMsg(1, percent, soFarBytes, totalBytes);//触发handler更新进度
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                super.completed(task);
                //安装app
                File file = new File(path);
                // The captured path is the finished file, and install checks its package and
                // signatures before the installer is opened.
                install(file);
                Intent intent = new Intent();
                intent.setAction("showInstallApp");
                intent.putExtra("url", url);
                sendBroadcast(intent);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                super.warn(task);
            }
        });
        return task;
    }

    /**
     * Passes the progress to the handler, so the notification is built on the handler's looper
     * rather than inside the downloader callback. The handler reads only the progress key.
     */
    private void sendMsg(int flag, int progress, int so, int far) {
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        bundle.putInt("so", so);
        bundle.putInt("far", far);
        Message msg = new Message();
        msg.what = flag;
        msg.setData(bundle);
        // sendMessage only queues the message, so the notification update happens later on the
        // handler's looper.
        handler.sendMessage(msg);
        LogUtils.d("当前下载：" + so + " 总：" + far + " 进度：" + progress);
    }

    /**
     * The handler is created while the service is constructed, which the system does on the main
     * thread, so the no-argument Handler binds to the main looper. Only what == 1 is handled;
     * other codes fall through.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    // Only the percent varies between messages; each message rebuilds the whole
                    // notification.
                    notificationInit("急急令新版下载进度", "已下载 " + bundle.getInt("progress") + "%");
                    break;
            }
        }
    };

    /**
     * Sends one update request per map entry, each converted to JSON by fastjson; the keys only
     * drive the loop. Requests are queued one after another without waiting, so they may complete
     * in any order. An empty map sends nothing.
     */
    private void updateProductDetail(final Map<Integer, ProductDetail> updateMap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Integer> set = updateMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                while (iterator.hasNext()) {

                    Integer key = iterator.next();

                    final ProductDetail pd = updateMap.get(key);

                    LogUtils.d("修改产品详情json_model:" + ((com.alibaba.fastjson.JSONObject) JSON.toJSON(pd)).toString());
                    LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/product/updateProductDetail.html");
                    OkGo.post(Constant.SERVER_HOST + "/mobile/product/updateProductDetail.html").tag(this)//
                            .params("key", Constant.key)//
                            .params("json_model", ((com.alibaba.fastjson.JSONObject) JSON.toJSON(pd)).toString())//
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    LogUtils.d("上传图片回调:" + s);
                                }

                                @Override
                                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Splits the map: entries whose detail id is above 0 already exist and are gathered for
     * updateProductDetail, and each other entry is added with one request carrying the store id
     * and create_time. Example: {0: detail_id 0, type 1; 1: detail_id 7, sort 2} uploads the first
     * entry's file and posts it to addProductDetail, then sends the second as an update under key
     * 2.
     */
    private void addProductDetail(final Map<Integer, ProductDetail> detailMap, final int create_time) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Integer> set = detailMap.keySet();
                Iterator<Integer> iterator = set.iterator();
                Map<Integer, ProductDetail> update_map = new HashMap<>();

                while (iterator.hasNext()) {

                    Integer key = iterator.next();

                    ProductDetail pd = detailMap.get(key);
                    if (pd.getDetail_id() > 0) {
                        // update_map is keyed by sort, so if two existing entries share a sort,
                        // only the one iterated last is kept.
                        update_map.put(pd.getSort(), pd);
                        continue;
                    }
                    // 继续添加产品详情
                    if (pd.getType() == 1) {
                        LogUtils.d("pd.getType()==1");
                        File file = new File(pd.getContent());
                        FileUtils.uploadFile(file, null, getApplicationContext());
                    }
                    LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/product/addProductDetail.html");
                    // Store.getInstance() must hold a store with an id at this point, and the id
                    // is read as each request is built.
                    OkGo.post(Constant.SERVER_HOST + "/mobile/product/addProductDetail.html").tag(this)//
                            .params("key", Constant.key)//
                            .params("store_id", Store.getInstance().getId().intValue())//
                            .params("create_time", create_time)//
                            .params("json_model", ((com.alibaba.fastjson.JSONObject) JSON.toJSON(pd)).toString())//

                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    LogUtils.d("上传图片回调:" + s);
                                }

                                @Override
                                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                }
                            });
                }
                // Updates go out only after every add has been queued, and they run on a thread of
                // their own.
                if (update_map.size() > 0) {
                    updateProductDetail(update_map);
                }

            }
        }).start();

    }

    /**
     * Only logs. Worker threads and OkGo requests still in flight are not cancelled and may still
     * call back into this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("MainService服务 onDestroy");
    }


    /**
     * Shared by onCreate and notificationNew; both create the channel with the id
     * NotificationChannelId.
     */
    private NotificationChannel channel;
    private String NotificationChannelId = "1";


    /**
     * Sequence number passed with each alias request to TagAliasOperatorHelper. It is incremented
     * before use, so the first request gets 1.
     */
    private int sequence;

    /**
     * Set by loginOut, and cleared by the login-related actions and by a successful server login;
     * while it is true, checkLogin does nothing.
     */
    private boolean loginout = false;

    /**
     * Unlike most tasks, this runs on the calling thread, which is the main thread when reached
     * through onStartCommand. OkGo's execute is asynchronous, so no worker thread is needed.
     */
    private void submitChatRecode(ChatHistoryModel parcelable) {
        LogUtils.d("submitChatRecode");

        com.alibaba.fastjson.JSONObject json_model = null;
        try {
            json_model = (com.alibaba.fastjson.JSONObject) JSON.toJSON(parcelable);
        } catch (Exception e) {
            // A failed conversion shows a toast, which works here because this code runs on the
            // main thread; the null check below then stops the send.
            Toast.makeText(getApplicationContext(), "json异常", Toast.LENGTH_SHORT).show();
        }
        if (json_model == null) return;
        LogUtils.d("submitChatRecode 4");
        LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/MongoDB/recode.html");

        OkGo.post(Constant.SERVER_HOST + "/mobile/MongoDB/recode.html").tag(this)//
                .params("key", Constant.key)//
                .params("json_model", json_model.toString())//
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (s == null) return;
                        LogUtils.d("保存记录返回" + s);
                    }

                    @Override
                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                    }
                });
    }

    /**
     * Core login routine, run on a worker thread. With a key already set it reuses the session:
     * chat login, chat profile update for non-store users, the update_user broadcast and, for
     * store owners, store and location refresh. Without a key it logs in to the server with the
     * given phone and password, or with the saved login row when phone is null. On success it
     * repeats the same steps and also saves the rows and sets a push alias.
     */
    private void checkLogin(final String phone, final String pwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (loginout) return;
                if (!"-1".equals(Constant.key)) {
                    LogUtils.d("已登录");
                    loginout = false;

                    LogUtils.d("检查登录 极光用户名:" + User.getInstance().getJiguang_username());
                    if (User.getInstance().getJiguang_username() != null) {
                        try {
                            loginJiGuang(User.getInstance().getJiguang_username(), User.getInstance().getJiguang_password());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Runs only when an earlier loginJiGuang has already set userInfo. If that
                    // chat login's callback has not run yet, userInfo is still null and the
                    // profile update is skipped.
                    if (User.getInstance().getStore_id() == 0) {
                        if (userInfo != null) {
                            updateJiGuangInfo(User.getInstance().getNick(), User.getInstance().getId(), User.getInstance().getCertification());
                        }
                    }

                    LogUtils.d("key:" + Constant.key);
                    Intent intent = new Intent();
                    intent.setAction("update_user");
                    sendBroadcast(intent);

                    // Store owners, those with a non-zero store_id, refresh the Store singleton
                    // and push the location. Both run on their own threads, so the location push
                    // may read the Store before findStore replaces it.
                    if (User.getInstance().getStore_id() != 0) {
                        findStore();
                        updateStoreLocation();
                    }
                    return;
                }
                String login_phone = phone;
                String login_pwd = pwd;
                if (phone == null) {
                    // With no saved row the attempt ends quietly. A row without a phone leads to
                    // loginOut, which clears the state, raises the loginout flag and broadcasts
                    // loginOut.
                    User model = db.queryLogin();
                    if (model == null) return;
                    if (model.getPhone() == null) {
                        loginOut();
                        return;
                    }
                    login_phone = model.getPhone();
                    login_pwd = model.getPassword();

                    // 更新登陆信息
                    try {
                        // The chat login uses the saved chat credentials before the server has
                        // confirmed the saved phone and password.
                        loginJiGuang(model.getJiguang_username(), model.getJiguang_password());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtils.d("正在检测用户是否登录 phone:" + login_phone);
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/user/login.html");
                final String finalLogin_phone = login_phone;
                final String finalLogin_pwd = login_pwd;
                // Besides the credentials, the request carries the app's version code, the Android
                // id and a fixed device label.
                OkGo.post(Constant.SERVER_HOST + "/mobile/user/login.html").tag(this)//
                        .params("phone", finalLogin_phone)//
                        .params("pwd", finalLogin_pwd)//
                        .params("device", "安卓")//
                        .params("version", common.getVersionCode(MainService.this))//
                        .params("device_id", common.getAndroidId(MainService.this))//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                                if (s == null) return;
                                LogUtils.d("登录返回结果 s:" + s);
                                int code = 0;
                                String data = null;
                                User model = null;
                                try {
                                    JSONObject dataJson = new JSONObject(s);
                                    // Only code 1 counts as success. In that case data becomes the
                                    // new User and the reply's top-level key becomes Constant.key;
                                    // any other code returns below with nothing changed.
                                    code = (int) dataJson.get("code");
                                    String msg = (String) dataJson.get("msg");
                                    if (code == 1) {
                                        data = dataJson.get("data").toString();

                                        model = (new Gson()).fromJson(data, User.class);
                                        Constant.key = dataJson.getString("key");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LogUtils.d("登录结果 code:" + code);
                                if (code != 1) return;
                                loginout = false;
                                User.setInstance(model);


                                // 更新数据库

                                db.delete();
                                db.deleteLogin();
                                // These rows are what a later checkLogin(null, null) reads through
                                // queryLogin when no key is set.
                                db.add(model);
                                db.addLogin(finalLogin_phone, finalLogin_pwd, model.getJiguang_username(), model.getJiguang_password());
                                try {
                                    loginJiGuang(model.getJiguang_username(), model.getJiguang_password());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (model.getStore_id() == 0) {
                                    if (userInfo != null) {
                                        updateJiGuangInfo(model.getNick(), User.getInstance().getId(), User.getInstance().getCertification());

                                    }
                                }


                                LogUtils.d("key:" + Constant.key);
                                Intent intent = new Intent();
                                intent.setAction("update_user");
                                sendBroadcast(intent);

                                if (model.getStore_id() != 0) {
                                    findStore();
                                    updateStoreLocation();
                                    // Store owners also register an alias equal to the Android id;
                                    // the action value and isAliasAction are interpreted by
                                    // TagAliasOperatorHelper.
                                    TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
                                    tagAliasBean.alias = common.getAndroidId(MainService.this);
                                    tagAliasBean.action = 2;
                                    tagAliasBean.isAliasAction = true;
                                    sequence++;
                                    TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), sequence, tagAliasBean);

                                }


                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).

                start();

    }

    /**
     * Chat profile of the signed-in chat user. loginJiGuang and updateJiGuangInfo fill it from
     * JMessageClient.getMyInfo, and loginOut clears it. checkLogin treats a non-null value as the
     * sign that a chat session exists.
     */
    private UserInfo userInfo;

    /**
     * Loads the store for the current key and replaces the Store singleton. Unlike findUserByKey,
     * the whole reply body is mapped onto Store rather than a data field; the JSONObject step only
     * rejects bodies that are not JSON objects.
     */
    private void findStore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/findStore.html");
                OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStore.html?key=" + Constant.key)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                if (s == null) return;
                                try {
                                    JSONObject object = new JSONObject(s);
                                    Store model = (new Gson()).fromJson(object.toString(), Store.class);
                                    Store.setInstance(model);
                                    LogUtils.d("店铺信息:" + Store.getInstance().getId() + " " + Store.getInstance().getStore_name());
                                } catch (JSONException e) {
                                    e.printStackTrace();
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

    /** Failed chat logins retried since the last success. */
    private int jiguangLoginRetries;

    /**
     * Signs in to the JMessage chat client unless a profile already exists, in which case it only
     * broadcasts jiguang_login. A successful login caches the password and avatar path, records a
     * UserEntry for the username and app key if none exists, and broadcasts jiguang_login too.
     */
    private void loginJiGuang(final String name, final String password) {
        LogUtils.d("loginJiGuang:" + name);
        // A null name or password skips the chat login and sends no broadcast.
        if (name == null || password == null) return;
        try {
            userInfo = JMessageClient.getMyInfo();
            if (userInfo != null) {
                LogUtils.d("极光信息不为空，无需登录");
                Intent intent = new Intent();
                intent.setAction("jiguang_login");
                sendBroadcast(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback may run after this method has returned. Until then, userInfo keeps the
        // value from the getMyInfo call above, usually null.
        JMessageClient.login(name, password, new BasicCallback() {
            @Override
            public void gotResult(final int code, final String msg) {
                if (code == 0) {
                    jiguangLoginRetries = 0;
                    SharePreferenceManager.setCachedPsw(password);
                    userInfo = JMessageClient.getMyInfo();
                    // getMyInfo is read again after success so userInfo holds the signed-in
                    // profile, and a missing avatar file clears the cached path.
                    File avatar = userInfo.getAvatarFile();
                    if (avatar != null) {
                        SharePreferenceManager.setCachedAvatarPath(avatar.getAbsolutePath());
                    } else {
                        SharePreferenceManager.setCachedAvatarPath(null);
                    }
                    String username = userInfo.getUserName(), appkey = userInfo.getAppKey();
                    // UserEntry rows are looked up by username and app key, and an existing row is
                    // left as it is.
                    UserEntry user = UserEntry.getUser(username, appkey);
                    if (null == user) {
                        UserEntry entry = new UserEntry(username, appkey);
                        entry.save();
                    }
                    LogUtils.d("极光登录成功" + appkey + "  id:" + userInfo.getUserID());
                    Intent intent = new Intent();
                    intent.setAction("jiguang_login");
                    sendBroadcast(intent);
                } else {
                    // Trace: failures with the counter at 0, 1 and 2 each retry. The fourth
                    // consecutive failure sees 3, stops, and leaves the counter at 4, so later
                    // failing calls get no retry until a login succeeds and resets it.
                    LogUtils.d("极光登陆失败code:" + code + " 用户名：" + name + " msg:" + msg);

                    // A failed chat login retries at once with the same credentials, at most three
                    // times in a row, so a persistent failure ends.
                    if (jiguangLoginRetries++ < 3) loginJiGuang(name, password);
                }
            }
        });
    }

    /**
     * Ends the chat session; userInfo is left for loginOut to clear.
     */
    private void logoutJiGuang(String name, String password) {
        JMessageClient.logout();
    }

    /**
     * Creates a chat account. On success it saves the name and password in SharePreferenceManager
     * and then signs in with them; a failure is only logged.
     */
    private void registerJiGuang(final String name, final String password) {
        JMessageClient.register(name, password, new BasicCallback() {
            @Override
            public void gotResult(int status, String desc) {
                if (status == 0) {
                    LogUtils.d("极光注册成功");
                    SharePreferenceManager.setRegisterName(name);
                    SharePreferenceManager.setRegistePass(password);
                    loginJiGuang(name, password);
                } else {
                    LogUtils.d("极光注册失败 " + desc);
                }
            }
        });
    }

    /**
     * Writes the nickname plus two extras, chat_object_id and chat_object_type, as decimal
     * strings: user 42 with certification 1 gives "42" and "1". The updateMyInfo call names the
     * nickname field, and its result is only logged.
     */
    private void updateJiGuangInfo(final String nick, final int user_id, final int certification) {
        // The updateGiGuangNick action calls this directly: without a chat session there is nothing
        // to update.
        if (userInfo == null) userInfo = JMessageClient.getMyInfo();
        if (userInfo == null) return;
        userInfo.setNickname(nick);
        userInfo.setUserExtras("chat_object_id", user_id + "");
        userInfo.setUserExtras("chat_object_type", certification + "");
        JMessageClient.updateMyInfo(UserInfo.Field.nickname, userInfo, new BasicCallback() {
            @Override
            public void gotResult(int i, String s) {
                if (i == 0) {
                    LogUtils.d("极光信息更新");
                } else {
                    LogUtils.d("极光信息更新失败");
                }
            }
        });
    }


    /**
     * Forwards the caller's order JSON as json_model. Nothing happens without a session key, and
     * the reply is not read.
     */
    private void addOrder(final String json_model) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/order/addOrder.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/addOrder.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("json_model", json_model)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Works like addOrder for order lines, but broadcasts freshCartList on any successful reply,
     * whatever its content.
     */
    private void addOrderProduct(final String json_model) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/order/addOrderProduct.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/addOrderProduct.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("json_model", json_model)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                Intent intent = new Intent();
                                intent.setAction("freshCartList");
                                sendBroadcast(intent);
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Deletes by order number; requires a session key, and the reply is not read.
     */
    private void deleteOrder(final String order_number) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/order/deleteOrder.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/deleteOrder.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("order_number", order_number)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Resets the session: the flag blocks checkLogin, the key goes back to "-1", the cached user
     * and store are cleared, the stored user and login rows are deleted, and a loginOut broadcast
     * is sent.
     */
    private void loginOut() {
        LogUtils.d("退出账号");
        // The flag is raised first so a checkLogin thread that starts after this point returns at
        // once. The chat session is not closed here: the loginOut action closes it beforehand,
        // while the stale-row path in checkLogin does not.
        loginout = true;
        db.delete();
        db.deleteLogin();
        userInfo = null;
        Constant.key = "-1";
        User.setInstance(null);
        Store.setInstance(null);
        Intent intent = new Intent();
        intent.setAction("loginOut");
        sendBroadcast(intent);

    }

    /**
     * Adds a store's product to the server cart of the key's user and broadcasts freshCartList
     * when the reply arrives.
     */
    private void addCart(final int cart_user_id, final int cart_store_id, final int cart_product_id) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/order/addCart.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/addCart.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("store_id", cart_store_id)//
                        .params("product_id", cart_product_id)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                Intent intent = new Intent();
                                intent.setAction("freshCartList");
                                sendBroadcast(intent);
                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Removes a cart item by product id alone; requires a session key, and the reply is not read.
     */
    private void deleteCart(final int product_id) {

        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/order/deleteCart.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/deleteCart.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("product_id", product_id)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Follows a store for the key's user; requires a session key, and the reply is not read.
     */
    private void focusStore(final int store_id) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/guanzhuStore.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/store/guanzhuStore.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("store_id", store_id)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }

    /**
     * Counterpart of focusStore, with the same key guard; the reply is not read.
     */
    private void cancelFocusStore(final int store_id) {
        if ("-1".equals(Constant.key)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("调用服务端方法：" + Constant.SERVER_HOST + "/mobile/store/cancelFocus.html");
                OkGo.post(Constant.SERVER_HOST + "/mobile/store/cancelFocus.html").tag(this)//
                        .params("key", Constant.key)//
                        .params("store_id", store_id)//
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {

                            }

                            @Override
                            public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                            }
                        });
            }
        }).start();
    }
}
