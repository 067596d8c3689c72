/*
 * Runs the SMS verification step of registration. On open it requests a code for the phone number
 * passed in the Intent and starts a 60-second countdown on the resend label. The four-digit code
 * is typed on an on-screen digit pad rather than the system keyboard, into four slots that fill
 * and clear strictly in order. Filling the fourth slot starts registerTask, which posts the phone
 * and the joined digits; when the server returns code 1 and a nonzero user_id, the password step
 * opens with both values. The flag dian gates resending and is set only when a countdown ends.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.BaseApplication;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   第二步：验证填写
 */
public class RegisterSendSmsActivity extends AppCompatActivity {
    private InputMethodManager imm;
    /**
     * Resend gate: false while a countdown runs and set true when one finishes; the resend label
     * ignores clicks while it is false, including during the first countdown started in onCreate.
     */
    private boolean dian = false;
    private TextView tv_sendsms;
    /**
     * Seconds left in the countdown, shared by the startup thread and the resend timer. Each tick
     * decrements it before displaying, so starting from 60 the first label shows 59. It is reset
     * to 60 whenever a countdown finishes.
     */
    private int i = 60;
    private PromptDialog promptDialog;
    private String phone;
    /**
     * Timer of the latest resend countdown; its own task cancels it once i reaches zero.
     */
    private Timer         time;
    /**
     * Custom digit pad panel; tapping any code slot shows it and the close icon hides it.
     */
    private RelativeLayout rl_key_board;
    private ImageView      img_bg;
    /**
     * The four code slots. inputNumber fills the first empty one and the delete key clears the
     * last filled one, so the text always reads left to right without gaps.
     */
    private TextView tv_sms1,tv_sms2,tv_sms3,tv_sms4;
    private long         clickTime  = 0L;
    private RelativeLayout goBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register_sendsms);
        //加入activity销毁时缓存栈
        BaseApplication.addDestoryActivity(this, "RegisterSendSmsActivity");

        img_bg = (ImageView) findViewById(R.id.img_bg);
        //获取当前屏幕的大小
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // The background is loaded from the file server and resized to the width and height
        // reported by the default display, so it covers the whole screen.
        Picasso.with(this).load(Constant.SERVER_FILE_HOST+"/files/images/moren/bg_register_sendsms.jpg").resize(width,height).into(img_bg);

        Intent intent=getIntent();
        // The previous step must supply this extra, since both network tasks call trim() on it.
        phone = intent.getStringExtra("phone");

        promptDialog=new PromptDialog(this);
        // Loading dialog shown while registering; registerTask's callbacks dismiss it on success
        // and on error.
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);


        //返回
        goBack= (RelativeLayout) findViewById(R.id.rl_goback);
        // Back closes this step only; no result is returned to the previous screen.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        tv_sms1= (TextView) findViewById(R.id.tv_sms1);
        tv_sms2= (TextView) findViewById(R.id.tv_sms2);
        tv_sms3= (TextView) findViewById(R.id.tv_sms3);
        tv_sms4= (TextView) findViewById(R.id.tv_sms4);

        // Tapping a slot only opens the pad. It does not choose where the next digit goes, because
        // inputNumber always fills the first empty slot.
        tv_sms1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示自定义输入键盘
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示自定义输入键盘
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示自定义输入键盘
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });
        tv_sms4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示自定义输入键盘
                rl_key_board.setVisibility(View.VISIBLE);
            }
        });

        //重新发送验证码
        tv_sendsms= (TextView) findViewById(R.id.tv_sendsms);
        // Resend works only after a countdown has ended. The gate is cleared first, so repeated
        // taps during the new countdown are ignored.
        tv_sendsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d( "tv_sendsms onclick dian:"+dian);
                if(dian){
                    dian = false;
                    // Requests a fresh code, then starts a timer that ticks at once and every 1000
                    // ms after that.
                    new getDataTask().execute();
                    time = new Timer();
                    time.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tv_sendsms != null) {
                                        // The decrement runs on the UI thread. Starting at 60, the
                                        // first tick shows "59秒后可再次获取", and after 60 ticks i has
                                        // reached 0.
                                        tv_sendsms.setText(--i + "秒后可再次获取");
                                    }
                                }
                            });
                            // At zero the label text and colour are restored, the gate reopens and
                            // i returns to 60 on the UI thread. The timer cancels itself so no
                            // further ticks are scheduled.
                            if (i <= 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tv_sendsms != null) {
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
                    }, 0, 1000);
                    // Digits from the previous attempt are cleared so the new code is typed from
                    // slot 1.
                    tv_sms1.setText("");
                    tv_sms2.setText("");
                    tv_sms3.setText("");
                    tv_sms4.setText("");
                }
            }
        });

        //设置状态栏透明
        setStatusBar();

        //发送验证码并启动线程计时
        new getDataTask().execute();
        // The first countdown runs on a plain background thread: 60 iterations, each posting one
        // decrement of i to the UI and sleeping one second, so the label runs from 59 down to 0
        // over about a minute.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset before the loop so the first displayed value is 59 no matter what i held
                // before.
                i = 60;
                for(int k=60;k>0;k--){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(tv_sendsms!=null){
                                tv_sendsms.setText(--i+"秒后可再次获取");
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the loop the label returns to its send text and primary colour, making
                // resend available again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tv_sendsms!=null){
                            tv_sendsms.setText("发送验证码");
                            tv_sendsms.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                    }
                });
                // The gate is opened from this background thread right after the final UI update
                // is queued.
                dian = true;
                i = 60;
            }
        }).start();

        // Assigned after the slot listeners are registered. Those listeners only read it when
        // clicked, which happens after onCreate has returned.
        rl_key_board= (RelativeLayout) findViewById(R.id.rl_key_board);
        // Binds the pad's keys; the pad's visibility is left as the layout sets it until a slot is
        // tapped.
        showKeyBoard();
    }

    /**
     * On KitKat the status bar is made translucent. From API 21 that flag is cleared again and
     * replaced by a transparent, app-drawn status bar with the layout extended beneath it, so the
     * background image reaches the top edge.
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            android.view.Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //添加Flag把状态栏设为可绘制模式
            window.setStatusBarColor(Color.TRANSPARENT);
            //设置状态栏颜色为透明，SDK>=21方可使用
        }
    }
    @Override
    public void onStart(){
        super.onStart();

    }

    /**
     * Looks up the ten digit keys, the delete key and the close icon, and attaches a listener to
     * each. Every digit key passes its own value to inputNumber.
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
            public void onClick(View v) {
                rl_key_board.setVisibility(View.GONE);
            }
        });
        rl_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(0);
            }
        });
        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(1);
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(2);
            }
        });
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(3);
            }
        });
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(4);
            }
        });
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(5);
            }
        });
        rl_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(6);
            }
        });
        rl_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(7);
            }
        });
        rl_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(8);
            }
        });
        rl_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputNumber(9);
            }
        });

        rl_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the slots from 4 back to 1 and clears the first non-empty one. For
                // example, slots "5","8","","" become "5","","","". When all four are empty,
                // nothing happens.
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
     * The parameter shadows the countdown field i. With slots "1","2","","" and digit 7, slot 3
     * becomes "7". Filling slot 4 shows the loading dialog and starts registration at once. Once
     * all four slots are full, further digits are ignored.
     */
    private void inputNumber(int i){
        if("".equals(tv_sms1.getText().toString())){
            tv_sms1.setText(String.valueOf(i));
        }else if("".equals(tv_sms2.getText().toString())){
            tv_sms2.setText(String.valueOf(i));
        }else if("".equals(tv_sms3.getText().toString())){
            tv_sms3.setText(String.valueOf(i));
        }else if("".equals(tv_sms4.getText().toString())){
            tv_sms4.setText(String.valueOf(i));
            promptDialog.showLoading("正在注册...");
            new registerTask().execute();
        }
    }

    //注册事件,先验证，如验证通过再进入下一个页面
    private class registerTask extends AsyncTask<Void, Void, String> {
        /**
         * str holds the server message or the error text, and doubles as the completion signal for
         * the wait loop. code and user_id keep their defaults of 0 until a response is parsed.
         */
        String str = null;
        int code = 0;
        int user_id=0;
        @Override
        protected String doInBackground(Void... params) {
            LogUtils.d("key:"+ Constant.key);
            // OkGo's execute returns at once, and the callbacks write this task's fields later.
            // The rand value is the four slots joined in order, e.g. "1","2","7","4" gives "1274".
            OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/register_new.html")
                    .tag(this)
                    .params("key", Constant.key)
                    .params("phone",phone.trim())
                    .params("rand",tv_sms1.getText().toString()+tv_sms2.getText().toString()+tv_sms3.getText().toString()+tv_sms4.getText().toString())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            promptDialog.dismiss();
                            LogUtils.d("回调成功:"+s);
                            if (s != null) {
                                try {
                                    JSONObject dataJson = new JSONObject(s);
                                    // code and user_id are cast to Integer and msg to String. If
                                    // parsing throws partway, any fields already assigned keep
                                    // their values and the rest stay at their defaults.
                                    code = (Integer) dataJson.get("code");
                                    str = (String) dataJson.get("msg");
                                    user_id=(Integer)dataJson.get("user_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            promptDialog.dismiss();
                            // A network failure sets only the message, so code stays 0 and
                            // onPostExecute shows this text.
                            str = "服务器繁忙，请稍后再试";
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                        }
                    });
            //等待回调结果，最多等待20秒
            for (int i = 0; i < 20; i++) {
                // Checks once a second, up to 20 times, whether str has arrived. doInBackground
                // therefore returns after at most about 20 seconds, even if no callback has run.
                if (str != null) {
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
        protected void onPostExecute(String backStr) {
            super.onPostExecute(backStr);
            // Any code other than 1 shows str as a toast. Code 1 counts as success only with a
            // nonzero user_id; with user_id 0 a generic busy message is shown instead.
            if(code!=1){
                Toast.makeText(RegisterSendSmsActivity.this,str,Toast.LENGTH_SHORT).show();
            }else{
                if(user_id==0){
                    Toast.makeText(RegisterSendSmsActivity.this,"服务器繁忙，请稍后再试",Toast.LENGTH_SHORT).show();
                }else{
                    LogUtils.d("注册结果："+str);
                    //跳入设置密码页面
                    Intent i = new Intent(RegisterSendSmsActivity.this, RegisterSetPwdActivity.class);
                    // The password step receives the trimmed phone and the user_id returned by the
                    // server. This screen then finishes, so going back does not return to it.
                    i.putExtra("phone",phone.trim());
                    i.putExtra("user_id",user_id);
                    startActivity(i);
                    //原有activity结束
                    finish();
                }

            }
        }
    }

    /**
     * Asks the server to send an SMS code to the phone. code starts at -1 so that either callback
     * ends the wait: success stores the server's code and error sets 0. The wait again stops after
     * 20 one-second sleeps, and doInBackground always returns null, so only msg reaches
     * onPostExecute.
     */
    private class getDataTask extends AsyncTask<Void, Void, String> {
        int code  = -1;
        String msg = null;
        @Override
        protected String doInBackground(Void... params) {
            OkGo.<String>post(Constant.SERVER_HOST+"/mobile/user/registerSendSms.html")
                    .params("key", Constant.key)
                    .params("phone",phone.trim())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            if (s != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    code = (Integer)jsonObject.get("code");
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
                            code = 0;
                        }
                    });

            //等待回调结果，最多等待20秒
            for (int i = 0; i < 20; i++) {
                if(code>-1){
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Shows the server or error message once one has arrived. If no callback ran within
            // the wait, msg is still null and no toast appears.
            if(msg!=null){
                Toast.makeText(RegisterSendSmsActivity.this,msg,Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(backStr);
        }
    }

}
