/*
 * Drives the second step of SMS login: four digit cells are filled from an on-screen number pad,
 * and once the fourth digit is entered the phone number and the four digits are posted to the
 * login endpoint. The phone number comes from the launching Intent under "phone". A background
 * thread counts down 60 seconds on tv_sendsms and then sets dian, which lets a tap request a new
 * code through getDataTask and restart the countdown on a Timer that shares the counter i. On a
 * login answer with code 1, registerTask stores the user and key, starts MainService and destroys
 * the activities registered as LoginActivity and LoginBySmsActivity.
 */
package com.belranor.ling.activity.user.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.BaseApplication;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信登录输入界面
 */



public class LoginBySms2Activity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Loading overlay shown when the fourth digit is entered, and dismissed first in
     * registerTask.onPostExecute whatever the outcome.
     */
    private PromptDialog promptDialog;
    private RelativeLayout goBack;
    private TextView tv_sms1,tv_sms2,tv_sms3,tv_sms4;
    private TextView tv_sendsms;//重新获取短信
    private RelativeLayout rl_key_board;//软键盘
    /**
     * Read from the Intent extra in onCreate; both requests call trim() on it, so the extra must
     * be present.
     */
    private String phone;
    /**
     * Resend gate: false while a countdown runs and set true when it ends. A tap clears it before
     * it starts the request, so further taps do nothing until the next countdown finishes.
     */
    private boolean dian = false;
    private ImageView img_bg;
    /**
     * Created anew for each resend and cancelled from inside its own task once i reaches zero.
     */
    private Timer time;
    /**
     * Shared by the startup thread and the resend Timer. The UI thread pre-decrements it before
     * showing it, so starting from 60 the first label reads 59 and the last reads 0.
     */
    private int i = 60;//倒计时秒数
    private long clickTime = 0;

    private InputMethodManager imm;//软键盘


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_sms2);
        img_bg = (ImageView) findViewById(R.id.img_bg);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        // The display size lets Picasso scale the downloaded background to fill the whole screen.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Picasso.with(this).load(Constant.SERVER_FILE_HOST+"/files/images/moren/bg_login_sms2.jpg").resize(width,height).into(img_bg);
        phone = getIntent().getStringExtra("phone");
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        goBack = (RelativeLayout) findViewById(R.id.rl_goback);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_sms1 = (TextView) findViewById(R.id.tv_sms1);
        tv_sms2 = (TextView) findViewById(R.id.tv_sms2);
        tv_sms3 = (TextView) findViewById(R.id.tv_sms3);
        tv_sms4 = (TextView) findViewById(R.id.tv_sms4);
        // Tapping any of the four cells only shows the number pad again; the digits themselves
        // change only through inputNumber and the delete key.
        tv_sms1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sendsms = (TextView) findViewById(R.id.tv_sendsms);
        tv_sendsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.d("tv_sendsms onclick dian:"+dian);
                // The flag is cleared before the request so a second tap made while the countdown
                // runs is ignored.
                if(dian){
                    dian = false;
                    new getDataTask().execute();
                    time = new Timer();
                    // Runs with no delay and then every 1000 ms. Each tick posts one decrement to
                    // the UI thread, so starting from i = 60 the label goes 59, 58 … 0.
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(tv_sendsms!=null) {
                                        tv_sendsms.setText(--i + "秒后可再次获取");
                                    }
                                }
                            });
                            // The check runs on the timer thread. Once it sees i at zero or below,
                            // it posts a reset of the label, colour, dian and i back to 60, and
                            // then stops the Timer so no more ticks fire.
                            if(i<=0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(tv_sendsms!=null) {
                                            tv_sendsms.setText("发送验证码");
                                            tv_sendsms.setTextColor(getResources().getColor(R.color.colorPrimary));
                                            dian = true;
                                            i = 60;

                                        }
                                    }
                                });
                                time.cancel();
                            }
                        }

                    },0,1000);

                }

            }
        });

        // Assigned after the cell listeners above are set up; those listeners only read this field
        // when clicked, so the order is harmless.
        rl_key_board = (RelativeLayout) findViewById(R.id.rl_key_board);
        setStatusBar();
        //默认60秒过后重新发送
        new Thread(new Runnable() {
            @Override
            public void run() {
                i=60;
                for(int k = 60;k>0;k--){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(tv_sendsms!=null) {
                                tv_sendsms.setText(--i + "秒后可再次获取");
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tv_sendsms!=null) {
                            tv_sendsms.setText("发送验证码");
                            tv_sendsms.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                    }
                });
                dian=true;
                i=60;
            }
        }).start();
        // Wires the number pad, which is visible as the layout defines it until its close button
        // hides it.
        showKeyBoard();
    }
    /**
     * On API 19 and 20 it uses a translucent status bar. On API 21 and later it clears that flag,
     * lays the content out behind the status bar and makes the bar transparent, so the background
     * image reaches the top edge.
     */
    public void setStatusBar(){
        if(Build.VERSION.SDK_INT>=19){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if(Build.VERSION.SDK_INT>=21){
            View decorView = getWindow().getDecorView();
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
    }

    /**
     * Required by the implemented interface; the views in this file register their own anonymous
     * listeners instead, so this does nothing.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();


    }
    /**
     * Connects digit keys 0 to 9 to inputNumber, the delete key to clearing the last filled cell,
     * and the close icon to hiding the pad. Hiding the pad leaves the entered digits in place.
     */
    private void showKeyBoard(){
        RelativeLayout rl_1 = (RelativeLayout) findViewById(R.id.rl_1);
        RelativeLayout rl_2 = (RelativeLayout) findViewById(R.id.rl_2);
        RelativeLayout rl_3 = (RelativeLayout) findViewById(R.id.rl_3);
        RelativeLayout rl_4 = (RelativeLayout) findViewById(R.id.rl_4);
        RelativeLayout rl_5 = (RelativeLayout) findViewById(R.id.rl_5);
        RelativeLayout rl_6 = (RelativeLayout) findViewById(R.id.rl_6);
        RelativeLayout rl_7 = (RelativeLayout) findViewById(R.id.rl_7);
        RelativeLayout rl_8 = (RelativeLayout) findViewById(R.id.rl_8);
        RelativeLayout rl_9 = (RelativeLayout) findViewById(R.id.rl_9);
        RelativeLayout rl_0 = (RelativeLayout) findViewById(R.id.rl_0);
        RelativeLayout rl_del = (RelativeLayout) findViewById(R.id.rl_del);
        ImageView img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_key_board.setVisibility(View.GONE);
            }
        });
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(0);
            }
        });
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(1);
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(2);
            }
        });
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(3);
            }
        });
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(4);
            }
        });
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(5);
            }
        });
        rl_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(6);
            }
        });
        rl_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(7);
            }
        });
        rl_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(8);
            }
        });
        rl_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputNumber(9);
            }
        });
        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Scans from the fourth cell back and clears only the last filled one. With
                    // cells "4","8","","" a tap clears tv_sms2; with all cells empty it does
                    // nothing.
                    if(!"".equals(tv_sms4.getText().toString())){
                        tv_sms4.setText("");
                    }else if(!"".equals(tv_sms3.getText().toString())){
                        tv_sms3.setText("");
                    }else if(!"".equals(tv_sms2.getText().toString())){
                        tv_sms2.setText("");
                    }else if(!"".equals(tv_sms1.getText().toString())){
                        tv_sms1.setText("");
                    }
            }
        });

    }
    /**
     * Writes num into the first empty cell from left to right. With cells "3","7","","" and num 5,
     * tv_sms3 becomes "5". Filling the fourth cell shows the loading dialog and starts the login.
     * When all four are already filled, a tap changes nothing.
     */
    private void inputNumber(int num){
        if("".equals(tv_sms1.getText().toString())){
            tv_sms1.setText(String.valueOf(num));
        }else if("".equals(tv_sms2.getText().toString())){
            tv_sms2.setText(String.valueOf(num));
        }else if("".equals(tv_sms3.getText().toString())){
            tv_sms3.setText(String.valueOf(num));
        }else if("".equals(tv_sms4.getText().toString())){
            tv_sms4.setText(String.valueOf(num));
            promptDialog.showLoading("正在登录...");
            // The task reads the four cells when it runs, so the code it sends is whatever they
            // hold at that moment.
            new registerTask().execute();

        }
    }

    //重新发送短信验证码
    private class getDataTask extends AsyncTask<Void, Void, String> {

        /**
         * -1 means no answer yet. onSuccess sets it to the server's code and onError sets it to 0;
         * the polling loop below waits for it to leave -1.
         */
        int str = -1;
        String msg = null;
        @Override
        protected String doInBackground(Void... params) {

            // GET request carrying the current Constant.key and the trimmed phone number, which
            // asks the server to send a new code.
            GetRequest request = OkGo.get(Constant.SERVER_HOST + "/mobile/user/setPwdSendSms.html")
                    .params("key", Constant.key)
                    .params("phone", phone.trim());
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    if(s!=null){
                        LogUtils.d("发送验证码返回 s："+s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // If parsing throws JSONException, str stays -1, and the loop below
                            // waits its full 20 tries before onPostExecute runs.
                            str = (int) jsonObject.get("code");
                            msg = jsonObject.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    msg = "发送失败，请稍后重试";
                    str = 0;
                }
            });
            //最多等待20秒返回结果
            for(int i = 0 ;i< 20;i++){
                // Checks once a second, at most 20 times, and stops early as soon as a callback
                // has set str.
                if(str>-1){
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // The result travels in the str and msg fields, not in the return value.
            return null;
        }
        @Override
        protected void onPostExecute(final String backStr) {
            // Any code other than 1 that carries a message, whether from the server or from
            // onError, is shown as a toast. Success shows nothing because the countdown already
            // runs.
            if(str!=1&&msg!=null){
                Toast.makeText(LoginBySms2Activity.this,msg,Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(backStr);

        }
    }


    //短信验证码登录
    private class registerTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the server's msg and also serves as the arrival flag for the polling loop. code
         * stays 0 unless the server answers 1.
         */
        String str = null;
        private User user;
        int code = 0 ;
        @Override
        protected String doInBackground(Void... params) {
            // POST with the key, the phone number, "rand" made of the four cells joined in order
            // (for example "4821"), a device label and the app version code. The request is tagged
            // with the task.
            PostRequest request = ((PostRequest)((PostRequest) OkGo.post(Constant.SERVER_HOST + "/mobile/user/loginBySms.html").tag(this)
                    .params("key", Constant.key)
                    .params("phone", phone.trim())
                    .params("rand", tv_sms1.getText().toString()+tv_sms2.getText().toString()+tv_sms3.getText().toString()+tv_sms4.getText().toString()))
                    .params("device", "安卓"))
                    .params("version", common.getVersionCode(LoginBySms2Activity.this) );

            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.d("回调成功:"+s);
                    if(s!=null){
                        try {
                            JSONObject dataJson = new JSONObject(s);
                            // On code 1, "data" is mapped to User with Gson and stored as the
                            // shared instance, and Constant.key is replaced by the key in the
                            // response, so later requests send the new key.
                            code = (int)dataJson.get("code");
                            str = (String)dataJson.get("msg");
                            if(code==1){
                                user = new Gson().fromJson(dataJson.get("data").toString(), User.class);
                                User.setInstance(user);
                                Constant.key = dataJson.getString("key");
                                LogUtils.d("user:"+User.getInstance().getNick());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void upProgress(long l, long l1, float v, long l2) {

                }
            });
            //最多等待20秒返回结果
            for(int i = 0 ;i< 20;i++){
                // No onError is overridden here, so a failed request leaves str null until all 20
                // one-second tries are used up.
                if(str != null){
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return str;
        }
        @Override
        protected void onPostExecute(final String backStr) {
            promptDialog.dismiss();
            if(code == 1){
                // Hands the login to MainService with action "userAction", method 22, the phone as
                // name, and a fixed prefix followed by the four digits as pwd. On API 26 and later
                // it is started with startForegroundService.
                Intent intent = new Intent(LoginBySms2Activity.this,MainService.class);
                intent.setAction("userAction");
                intent.putExtra("method",22);
                intent.putExtra("name",phone);//用户名
                intent.putExtra("pwd","***_"+tv_sms1.getText().toString()+tv_sms2.getText().toString()+tv_sms3.getText().toString()+tv_sms4.getText().toString());//用户密码
                if(android.os.Build.VERSION.SDK_INT >= 26){
                    startForegroundService(intent);
                }else{
                    startService(intent);
                }
                // Destroys the activities registered under these names, so Back after login does
                // not return to the login screens.
                BaseApplication.destoryActivity("LoginActivity");
                BaseApplication.destoryActivity("LoginBySmsActivity");
                finish();
            }else{
                // On any other code, the server's message from str is shown and the digits stay in
                // place so they can be edited.
                Toast.makeText(LoginBySms2Activity.this,str,Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(backStr);

        }
    }

}
