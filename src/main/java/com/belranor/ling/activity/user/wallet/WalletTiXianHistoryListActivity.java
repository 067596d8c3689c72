/*
 * Lists the user's withdrawal records and lets finished ones be deleted. onCreate starts
 * getDataTask when logged in; the task sends an asynchronous OkGo GET whose callback refills the
 * shared list and sets the str flag, while doInBackground polls that flag once a second for up to
 * 20 seconds. onPostExecute then creates the adapter on first load or refreshes it. Rows that are
 * not pending get a long-press handler that opens the delete popup, and a successful deleteItem
 * starts getDataTask again to reload.
 */
package com.belranor.ling.activity.user.wallet;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.model.WalletOrder;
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

/**
 * 提现记录列表
 */
public class WalletTiXianHistoryListActivity extends Activity {

    private LoadingView loadingView;
    /**
     * Shared by the network callback, the task and the adapter; created lazily, then cleared and
     * refilled on each load, so the adapter always reads the same instance.
     */
    private List<WalletOrder> list;
    private ListView lv_list;
    private RelativeLayout back;
    private PopupWindow mPopupWindow;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wallet_tixian_list);

        //返回键
        back = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WalletTiXianHistoryListActivity.this.finish();
            }
        });

        lv_list = (ListView) findViewById(R.id.lv_list);
        loadingView = (LoadingView) findViewById(R.id.loadView);

        // When not logged in nothing is loaded and the loading view stays visible.
        if (!"-1".equals(Constant.key)) {
            new getDataTask().execute();
        }
    }

    /**
     * 删除弹出框
     */
    private void showPopwindowDelete(final int id) {
        // 利用layoutInflater获得View
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_delete, null);

        LinearLayout ll_delete = (LinearLayout) view.findViewById(R.id.ll_delete);
        FrameLayout fl_layout = (FrameLayout) view.findViewById(R.id.fl_layout);

        // The popup fills the screen so fl_layout acts as a backdrop around ll_delete.
        mPopupWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 要为popupWindow设置一个背景才有效

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.popup_anim);

        //设置popupWindow的显示的位置，参照是某个控件
        mPopupWindow.showAtLocation(
                (View) findViewById(R.id.ll_layout), Gravity.BOTTOM, 0, 0);

        //设置popupwindow消失监听事件
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });

        // Tapping the backdrop closes the popup without deleting.
        fl_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });


        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteItem only starts an asynchronous request, so the popup closes at once.
                deleteItem(id);
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * 删除
     */
    private void deleteItem(int id) {
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            OkGo.post(Constant.SERVER_HOST + "/mobile/wallet/deleteItem.html").tag(this)
                    .params("key", Constant.key)
                    .params("id", id)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, okhttp3.Call call, okhttp3.Response response) {
                            LogUtils.d("回调成功:" + s);
                            if (s != null && !s.equals("")) {
                                JSONObject dataJson;
                                try {
                                    dataJson = new JSONObject(s);
                                    int code = (int) dataJson.get("code");
                                    // Code 1 reloads the whole list through a new task; any other
                                    // code shows the server msg.
                                    if (code == 1) {
                                        new getDataTask().execute();
                                    } else {
                                        Toast.makeText(WalletTiXianHistoryListActivity.this, dataJson.getString("msg"), Toast.LENGTH_LONG).show();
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

    //访问网络的线程
    private class getDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Stays null until the callback parses a response, then becomes "1"; doInBackground polls
         * it to know when to stop waiting.
         */
        String str = null;

        @Override
        protected String doInBackground(Void... params) {
            // execute returns immediately; the data arrives later in onSuccess, which is why the
            // loop below waits.
            OkGo.get(Constant.SERVER_HOST + "/mobile/wallet/findWalletTiXianHistoryList.html?key=" + Constant.key)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("提现记录列表返回：" + s);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (s != null) {
                                try {
                                    JSONObject jsonBoject = new JSONObject(s);
                                    Object object = jsonBoject.get("data");
                                    JSONArray jsonArray = (JSONArray) object;
                                    if (list == null) {
                                        list = new ArrayList<WalletOrder>();
                                    }
                                    list.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Gson gson = new Gson();
                                        WalletOrder model = gson.fromJson(jsonArray.getString(i), WalletOrder.class);
                                        list.add(model);
                                    }
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    str = "1";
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

            //请求是异步的，每秒检查一次是否已取到数据，最多等待20秒
            for (int i = 0; i < 20 && str == null; i++) {
                try {
                    // Up to 20 one-second sleeps, so a slow or failed request returns null after
                    // about 20 seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // onPostExecute ignores this value and decides by whether list exists.
            return str;
        }

        @Override
        protected void onPostExecute(String backStr) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);

            }
            // list is still null if no response has been parsed yet, for example on a first-load
            // timeout, and then no adapter is set.
            if (list != null) {
                if (adapter == null) {
                    adapter = new ListAdapter();
                    lv_list.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                super.onPostExecute(backStr);

            }
        }

    }

    class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter() {
            this.mInflater = LayoutInflater.from(WalletTiXianHistoryListActivity.this);
        }

        @Override
        public int getCount() {
            // Safe only because the adapter is created after list is non-null.
            return list.size();
        }

        @Override
        public WalletOrder getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; rows are found by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep earlier texts and listeners, so each branch below sets state
            // explicitly.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.wallet_tixian_list_item, null);
            }

            TextView tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
            TextView tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            TextView tv_pay_time = (TextView) convertView.findViewById(R.id.tv_pay_time);
            TextView tv_pay_number = (TextView) convertView.findViewById(R.id.tv_pay_number);
            TextView tv_order_status = (TextView) convertView.findViewById(R.id.tv_order_status);

            TextView tv_note = (TextView) convertView.findViewById(R.id.tv_note);
            LinearLayout ll_note = (LinearLayout) convertView.findViewById(R.id.ll_note);
            LinearLayout ll_layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);

            //设置数据
            final WalletOrder model = list.get(position);

            // Server times are in seconds; multiplying by the long 1000L gives milliseconds in
            // long arithmetic, e.g. 1,600,000,000 becomes 1,600,000,000,000.
            tv_create_time.setText(common.getTimeDay(model.getOrder_time() * 1000L));
            tv_money.setText("￥" + model.getOrder_money());

            // A date_time of 0 or less means no payment time yet, shown as "-".
            if (model.getDate_time() > 0) {
                tv_pay_time.setText(common.getTimeDay(model.getDate_time() * 1000L));
            } else {
                tv_pay_time.setText("-");
            }
            tv_pay_number.setText(model.getPay_number());
            // Status 3 is pending (orange), 4 succeeded and 5 failed; other values leave the
            // status text as it was.
            if (model.getOrder_status() == 3) {
                tv_order_status.setText("提现申请中");
                tv_order_status.setTextColor(getResources().getColor(R.color.colorOrange));
            } else if (model.getOrder_status() == 4) {
                tv_order_status.setText("提现成功");
                tv_order_status.setTextColor(getResources().getColor(R.color.finish_btn_clickable_color));
            } else if (model.getOrder_status() == 5) {
                tv_order_status.setText("提现失败");
                tv_order_status.setTextColor(getResources().getColor(R.color.colorShenBlack));
            }

            // An empty note hides the note row; any other value shows it.
            if (!"".equals(model.getNote())) {
                ll_note.setVisibility(View.VISIBLE);
                tv_note.setText(model.getNote());
            } else {
                ll_note.setVisibility(View.GONE);
            }

            //长按删除
            if (model.getOrder_status() == 3) {
                // Pending records get a no-op listener, which also replaces a delete listener left
                // on a recycled row.
                ll_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return false;
                    }
                });
            } else {
                ll_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long click unconsumed after the popup opens.
                        showPopwindowDelete(model.getId());
                        return false;
                    }
                });
            }

            return convertView;
        }
    }
}
