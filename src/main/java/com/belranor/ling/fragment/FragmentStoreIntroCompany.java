/*
 * Shows a store's enterprise details. setStore saves the store and starts getDataTask. The task
 * sends an OkGo request, then polls the shared status field once a second for up to 20 seconds;
 * the callback sets status and, for code 2, parses company. onPostExecute fills the views through
 * initViewData only when company is non-null. The views are found in onActivityCreated, so they
 * must exist before the task finishes.
 */
package com.belranor.ling.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.CertiEnterprise;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺首页的详情界面
 * 企业
 */

public class FragmentStoreIntroCompany extends Fragment {


    private Context mContext;

    /**
     * Holds the user id and certification that the request sends; it must be set before
     * getDataTask runs.
     */
    private Store store;
    /**
     * Parsed from the reply's "company" object only when the code is 2; null until then, which
     * skips the view update.
     */
    private CertiEnterprise company;

    private ImageView img_fengcai1, img_fengcai2, img_fengcai3, img_zhengshu1, img_zhengshu2, img_zhengshu3, img_lisence;
    private TextView tv_company_name, tv_company_address, tv_company_intro;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_intro_company, container, false);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getContext();
        View v = getView();
        img_fengcai1 = v.findViewById(R.id.img_fengcai1);
        img_fengcai2 = v.findViewById(R.id.img_fengcai2);
        img_fengcai3 = v.findViewById(R.id.img_fengcai3);
        img_zhengshu1 = v.findViewById(R.id.img_zhengshu1);
        img_zhengshu2 = v.findViewById(R.id.img_zhengshu2);
        img_zhengshu3 = v.findViewById(R.id.img_zhengshu3);
        img_lisence = v.findViewById(R.id.img_lisence);

        tv_company_name = v.findViewById(R.id.tv_company_name);
        tv_company_address = v.findViewById(R.id.tv_company_address);
        tv_company_intro = v.findViewById(R.id.tv_company_intro);
    }

    /**
     * Entry point for loading data; each call starts a new background task for the given store.
     */
    public void setStore(Store store) {
        this.store = store;

        new getDataTask().execute();
    }

    /**
     * Sets the three text fields, then loads each image only when its path is non-null and
     * non-empty, prefixing it with SERVER_FILE_HOST.
     */
    private void initViewData() {
        tv_company_name.setText(company.getCompany_name());
        tv_company_address.setText(company.getCompany_address());
        // The intro text is shown after a fixed label.
        tv_company_intro.setText("企业介绍：" + company.getIntro());
        if (company.getFengcai1() != null && !company.getFengcai1().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getFengcai1()).into(img_fengcai1);
        }
        if (company.getFengcai2() != null && !company.getFengcai2().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getFengcai2()).into(img_fengcai2);
        }
        if (company.getFengcai3() != null && !company.getFengcai3().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getFengcai3()).into(img_fengcai3);
        }
        if (company.getZhengshu1() != null && !company.getZhengshu1().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getZhengshu1()).into(img_zhengshu1);
        }
        if (company.getZhengshu2() != null && !company.getZhengshu2().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getZhengshu2()).into(img_zhengshu2);
        }
        if (company.getZhengshu3() != null && !company.getZhengshu3().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getZhengshu3()).into(img_zhengshu3);
        }
        if (company.getCompany_license() != null && !company.getCompany_license().equals("")) {
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + company.getCompany_license()).into(img_lisence);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private class getDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Shared with the network callback: -1 means no reply yet, and any reply sets it to the
         * server's "code", which ends the polling loop below.
         */
        int status = -1;

        @Override
        protected String doInBackground(Void... arg0) {
            // The query sends the key, the store owner's user id and the certification level.
            OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStoreHomeJianJie.html?key=" + Constant.key + "&uid=" + store.getUser_id()
                    + "&certification=" + store.getCertification())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            if (s != null) {
                                LogUtils.d("简介返回：" + s);
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(s);

                                    status = jsonObject.getInt("code");
                                    // Only code 2 fills company; any other code stops the wait but
                                    // leaves company as it was.
                                    if (status == 2) {
                                        Gson gson = new Gson();
                                        company = gson.fromJson(jsonObject.get("company").toString(), CertiEnterprise.class);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // An error leaves status at -1, so the loop below waits the full 20
                            // seconds.
                            super.onError(call, response, e);
                        }
                    });

            // 最多等待20秒，直到收到返回结果
            int count = 0;
            // Checks before each one-second sleep; e.g. a reply at 3.5 s is seen on the check at
            // about 4 s, and the loop ends there.
            while (count < 20) {
                if (status > -1) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String backStr) {
            // Runs on the UI thread after the wait; if company is still null (no reply, another
            // code or a parse error), the views are left as they were.
            if (company != null) {
                initViewData();
            }
            super.onPostExecute(backStr);
        }
    }

}
