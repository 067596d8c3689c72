/*
 * On create, getDataTask fetches the saved company data and a year_money flag. It marks the
 * company and boss rows filled when their names are present and shows any note. It runs again on
 * each onStart once a first load has finished, so edits made in QiYeCompanyActivity or
 * QiYeBossActivity show up on return. Submit needs both names and the accepted agreement. With
 * year_money 0 it goes to StorePriceActivity; with 1, updateDataTask sends status 3 and opens
 * AddStoreShenHeActivity. Both tasks poll a field set by the OkGo callback once a second for up to
 * 20 seconds.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class QiYeActivity extends Activity implements View.OnClickListener{
    private RelativeLayout back,rl_boss_info,rl_conpany_info;
    private TextView tv_use_policy,tv_accept,tv_company,tv_boss,tv_note;
    private LinearLayout ll_note;
    private ImageView accept_img;
    private Button btn_submit;
    /**
     * Toggled by tv_accept, with the radio icon swapped to match. Submit refuses while false.
     */
    private boolean accept = false;
    private PromptDialog promptDialog;
    /**
     * Starts empty so the submit checks and detail rows have an object before the first load.
     * getDataTask replaces it only on code 1.
     */
    private CertiEnterprise company = new CertiEnterprise();
    /**
     * Counts finished getDataTask runs. onStart runs right after onCreate, before the first task
     * can post its result, so that first onStart never starts a duplicate fetch.
     */
    private int time = 0;
    /**
     * Set from year_money on a code 1 load; it picks the submit path. Any value other than 0 or 1
     * makes submit pass its checks and then do nothing.
     */
    private int yearMoney=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_qiye);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_company = (TextView) findViewById(R.id.company_text);
        tv_boss = (TextView) findViewById(R.id.boss_text);
        tv_use_policy = (TextView) findViewById(R.id.tv_use_policy);
        tv_use_policy.setOnClickListener(this);
        tv_accept = (TextView) findViewById(R.id.tv_accept);
        tv_accept.setOnClickListener(this);
        accept_img = (ImageView) findViewById(R.id.accept_img);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        rl_conpany_info = (RelativeLayout) findViewById(R.id.rl_conpany_info);
        rl_conpany_info.setOnClickListener(this);
        rl_boss_info = (RelativeLayout) findViewById(R.id.rl_boss_info);
        rl_boss_info.setOnClickListener(this);
        ll_note = (LinearLayout) findViewById(R.id.ll_note);
        tv_note = (TextView) findViewById(R.id.tv_note);
        // The first load. Later loads come from onStart.
        new getDataTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("QiYeActivity onStart");
        // reload after returning from the detail screens
        if(time > 0){
            // Each return from a detail screen triggers a full reload.
            new getDataTask().execute();
        }
    }

    private class getDataTask extends AsyncTask<Void,Void,String>{
        String result = null;
        int code = 0;

        @Override
        protected String doInBackground(Void... params) {
            // The key travels in the query string of a GET.
            OkGo.<String>get(Constant.SERVER_HOST+"/mobile/user/findCompanyData.html"+"?key="+ Constant.key).execute(new StringCallback() {
                @Override
                public void onSuccess(String body, Call call, Response response) {
                    if(body != null){
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            code = (int) jsonObject.get("code");
                            if(code == 1){
                                // A JSON null data value becomes the string "null", which Gson
                                // turns into null. The fallback keeps company non-null.
                                company = new Gson().fromJson(jsonObject.get("data").toString(),CertiEnterprise.class);
                                if(company == null){
                                    company = new CertiEnterprise();
                                }
                                // If year_money is missing, getInt throws before result is set, so
                                // the task waits the full 20 seconds even though company was
                                // already replaced.
                                yearMoney = jsonObject.getInt("year_money");
                            }
                            // Set even when code is not 1, which ends the wait. onPostExecute
                            // decides by code, not by result.
                            result = "1";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                }
            });
            // Checks once a second. With no reply in 20 rounds, the task returns null and code
            // stays 0.
            for(int i = 0; i < 20 && result == null;i++){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Counts every finished run, failures and timeouts included, so later onStart calls
            // always reload.
            time++;
            // The rows are only ever switched to filled, never reset. A note shows only when
            // non-empty.
            if(code == 1){
                String company_name = company.getCompany_name();
                String boss_name = company.getBoss_name();
                if(company_name != null && !company_name.equals("")){
                    tv_company.setText("已完善");
                    tv_company.setTextColor(getResources().getColor(R.color.colorRed));
                }
                if(boss_name != null && !boss_name.equals("")){
                    tv_boss.setText("已完善");
                    tv_boss.setTextColor(getResources().getColor(R.color.colorRed));
                }
                if(company.getNote() != null && !company.getNote().equals("")){
                    ll_note.setVisibility(View.VISIBLE);
                    tv_note.setText(company.getNote());
                }
            }
            super.onPostExecute(backStr);
        }
    }

    private class updateDataTask extends AsyncTask<Void,Void,String>{
        String result = null;
        int code = 0;

        @Override
        protected String doInBackground(Void... params) {
            // Asks the server to set the company status to 3, with the key and status in the query
            // string.
            OkGo.<String>get(Constant.SERVER_HOST+"/mobile/user/updateCompanyStatus.html"+"?key="+ Constant.key+"&status=3")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String body, Call call, Response response) {
                            if(body != null){
                                try {
                                    JSONObject jsonObject = new JSONObject(body);
                                    code = (int) jsonObject.getInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Any non-null body ends the wait. If parsing fails, code stays 0
                                // and the reply is shown as a failure.
                                result = "1";
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                        }
                    });
            for(int i = 0; i < 20 && result == null;i++){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Only code 1 leaves this screen. Any other value, including a timeout, keeps the user
            // here with an error.
            if(code == 1){
                // Clears the "正在提交" loading shown by the submit tap.
                promptDialog.dismiss();
                Intent intent = new Intent(QiYeActivity.this,AddStoreShenHeActivity.class);
                startActivity(intent);
                finish();
            } else {
                promptDialog.showError("提交失败");
                Toast.makeText(QiYeActivity.this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(backStr);
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Opens the policy screen without finishing, so back returns here with state kept.
            case R.id.tv_use_policy:
                Intent i = new Intent(this,UsePolicyActivity.class);
                startActivity(i);
                break;
            case R.id.tv_accept:
                if(accept){
                    accept_img.setImageResource(R.mipmap.icn_danxuan1);
                    accept = false;
                } else {
                    accept_img.setImageResource(R.mipmap.icn_danxuan2);
                    accept = true;
                }
                break;
            case R.id.btn_submit:
                // Both names come from the last loaded company. A name filled in a detail screen
                // counts only after the onStart reload has finished.
                String compan_name = company.getCompany_name();
                String boss_name = company.getBoss_name();
                if(compan_name == null || "".equals(compan_name)){
                    Toast.makeText(this, "请完善信息后再提交", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(boss_name == null || "".equals(boss_name)){
                    Toast.makeText(this, "请完善信息后再提交", Toast.LENGTH_SHORT).show();
                    break;
                }
                if(!accept){
                    Toast.makeText(this, "请同意并接受使用协议", Toast.LENGTH_SHORT).show();
                    break;
                }
                // For example, year_money 0 sends the user to StorePriceActivity and closes this
                // screen, while 1 submits directly and waits for updateDataTask.
                if(yearMoney == 0){
                    Intent intent = new Intent(this,StorePriceActivity.class);
                    startActivity(intent);
                    finish();
                } else if(yearMoney == 1){
                    promptDialog.showLoading("正在提交");
                    new updateDataTask().execute();
                }
                break;
            case R.id.rl_boss_info:
                // Passes the current company object as the "company" extra. This compiles only
                // because CertiEnterprise is Serializable or Parcelable, so the detail screen
                // works on its own copy.
                if(company == null){
                    company = new CertiEnterprise();
                }
                Intent boss = new Intent(this,QiYeBossActivity.class);
                boss.putExtra("company",company);
                startActivity(boss);
                break;
            case R.id.rl_conpany_info:
                // Same as the boss row, but opens QiYeCompanyActivity.
                if(company == null){
                    company = new CertiEnterprise();
                }
                Intent com = new Intent(this,QiYeCompanyActivity.class);
                com.putExtra("company",company);
                startActivity(com);
                break;
        }
    }
}
