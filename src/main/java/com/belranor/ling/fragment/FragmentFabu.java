/*
 * Shows the user's own posted requests in a ListView inside a pull-to-refresh scroll view, and
 * lets the user add, edit or close one. A pull-down calls freshFaBuList, which fetches the list by
 * Constant.key off the main thread and parses it into the shared list_fabu. Then, on the UI
 * thread, it binds or notifies OrderFaBuAdapter, shows or hides the section and recomputes the
 * ListView height. Each row adds one child view per entry in its qiang list, built by createView
 * with links to navigation and the store page. onActivityCreated must run first, since it sets the
 * views and the inflater that the later steps read.
 */
package com.belranor.ling.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.fabu.AddFaBuActivity;
import com.belranor.ling.activity.fabu.UpdateFaBuActivity;
import com.belranor.ling.activity.map.MapRoutLineActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.model.ModelNearStore;
import com.belranor.ling.model.QiangOrder;
import com.belranor.ling.model.UserFabu;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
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
 * 发布界面
 */
public class FragmentFabu extends Fragment {

    /**
     * Host activity, set in onActivityCreated; used for intents, the row inflater and the close
     * dialog.
     */
    private Context mContext;

    private ListView lv_fabu;//发布框

    /**
     * System inflater set in onActivityCreated; createView depends on it, so rows can only be
     * built after that callback.
     */
    private LayoutInflater inflater;

    private Button btn_fabuxuqiu;//新需求

    /**
     * Stays null until the first reply is handled on the UI thread, which is when it is created
     * and attached to lv_fabu.
     */
    private OrderFaBuAdapter orderFaBuAdapter;

    private LinearLayout ll_fabu; //用于在没有任何发布需求单时，将本部分隐藏，否则显示
    /**
     * Shared by the network callback, which refills it, and the adapter, which reads it; it is
     * created lazily and must be non-null before the adapter is built.
     */
    private List<UserFabu> list_fabu;
    private PullToRefreshScrollView pullToRefreshScrollView;

    public FragmentFabu() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout here; the view lookups wait for onActivityCreated, where
        // getView() and the activity are both available.
        View view = inflater.inflate(R.layout.tab_fabu, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d("FragmentFabu onActivityCreated");
        View view = getView();
        mContext = getActivity();
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pullToRefreshScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.listScrollView);
        pullToRefreshScrollView.scrollTo(0, 0);
        // Only a pull-down triggers a reload; the pull-up handler does nothing.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                freshFaBuList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        ll_fabu = view.findViewById(R.id.ll_fabu);
        lv_fabu = view.findViewById(R.id.lv_tab3_fabu);
        btn_fabuxuqiu = view.findViewById(R.id.btn_fabuxuqiu);
        btn_fabuxuqiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the screen for posting a new request; this fragment adds nothing to the
                // intent.
                Intent i = new Intent(mContext, AddFaBuActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /***
     * 更新自己的发布需求单
     */
    public void freshFaBuList() {
        // A key of "-1" is treated as not logged in: the section is hidden and no request is sent.
        LogUtils.d("Constant.key:" + Constant.key);
        if ("-1".equals(Constant.key)) {
            ll_fabu.setVisibility(View.INVISIBLE);
        } else {
            LogUtils.d("freshFaBuList");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The request runs on a new thread and sends the login key as a query
                    // parameter; the reply comes back through the StringCallback below.
                    OkGo.get(Constant.SERVER_HOST + "/mobile/order/findFaBuListByUid.html?key=" + Constant.key).execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("freshFaBuList s:" + s);
                            if (s != null) {
                                if (list_fabu == null) {
                                    list_fabu = new ArrayList<>();
                                }
                                // Clearing before parsing makes each refresh replace the list
                                // rather than append to it.
                                list_fabu.clear();

                                Gson gson = new Gson();
                                try {
                                    JSONObject obj = new JSONObject(s);
                                    // The reply must be an object with a "list_fabu" array; if it
                                    // is missing or malformed, the JSONException is caught and the
                                    // list stays empty, so the UI step below hides the section.
                                    JSONArray array_list_fabu = obj.getJSONArray("list_fabu");

                                    for (int i = 0; i < array_list_fabu.length(); i++) {
                                        // Each array element is turned back into its JSON text and
                                        // mapped onto UserFabu by Gson.
                                        UserFabu fabuModel = gson.fromJson(array_list_fabu.get(i).toString(), UserFabu.class);
                                        list_fabu.add(fabuModel);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // getActivity() returns null once the fragment is detached, so a
                                // reply arriving after that is dropped.
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first reply creates and attaches the adapter; later
                                        // replies only notify it, because it reads list_fabu
                                        // directly.
                                        if (orderFaBuAdapter == null) {
                                            if (list_fabu == null) {
                                                list_fabu = new ArrayList<>();
                                            }
                                            orderFaBuAdapter = new OrderFaBuAdapter();
                                            lv_fabu.setAdapter(orderFaBuAdapter);

                                        } else {
                                            orderFaBuAdapter.notifyDataSetChanged();
                                        }
                                        // INVISIBLE hides the section but keeps its space in the
                                        // layout.
                                        if (list_fabu.size() == 0) {
                                            ll_fabu.setVisibility(View.INVISIBLE);
                                        } else {
                                            ll_fabu.setVisibility(View.VISIBLE);
                                        }
                                        // Ends the pull-down spinner, then fixes the height,
                                        // because the ListView sits inside a scroll view and
                                        // cannot size itself.
                                        pullToRefreshScrollView.onRefreshComplete();
                                        updateFabuListHeight();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // On error only the spinner is stopped; the rows already shown stay as
                            // they were.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pullToRefreshScrollView.onRefreshComplete();
                                }
                            });
                        }
                    });

                }
            }).start();
        }
    }

    //更新用户发布列表的高度
    //因为用户发布列表包含在ScrollView内,直接设置为wrap_content会导致部分item丢失,所以在更新ListView内容时需要对其高度进行修改
    private void updateFabuListHeight() {
        // Builds every row from scratch with a null convertView and adds up the measured heights,
        // so the ListView is tall enough that the outer scroll view can show all rows.
        int totalHeight = 0;
        for (int i = 0; i < orderFaBuAdapter.getCount(); i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = orderFaBuAdapter.getView(i, null, lv_fabu);
            // Passing 0 for both specs measures as UNSPECIFIED, so each row reports its natural
            // height.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = lv_fabu.getLayoutParams();
        // Example: 3 rows of 120px and a 2px divider give 360 + 2*2 + 50 = 414; there is one
        // divider fewer than there are rows, plus a fixed 50px margin.
        params.height = totalHeight
                + (lv_fabu.getDividerHeight() * (orderFaBuAdapter.getCount() - 1))
                + 50;
        lv_fabu.setLayoutParams(params);
    }

    /**
     * 发布需求单适配器
     */
    class OrderFaBuAdapter extends BaseAdapter {
        /**
         * Built from mContext in the constructor, so the adapter must be created after
         * onActivityCreated.
         */
        private LayoutInflater mInflater;
        private PopupWindow mPopupWindow;

        public OrderFaBuAdapter() {
            super();
            this.mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Reads the fragment's list_fabu, which is why that list is created before the
            // adapter.
            return list_fabu.size();
        }

        @Override
        public UserFabu getItem(int position) {
            return list_fabu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, so every field and visibility below is set
            // on each call to overwrite the old row's state.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tab3_fabu_item, null);
            }
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_fabutime = convertView.findViewById(R.id.tv_fabutime);

            TextView tv_type = convertView.findViewById(R.id.tv_type);
            TextView tv_time = convertView.findViewById(R.id.tv_time);
            TextView tv_address = convertView.findViewById(R.id.tv_address);
            TextView tv_detail = convertView.findViewById(R.id.tv_detail);
            TextView tv_update = convertView.findViewById(R.id.tv_update);
            TextView tv_close = convertView.findViewById(R.id.tv_close);

            final LinearLayout rl_qiang = convertView.findViewById(R.id.ll_qiang_shangjia);
            TextView tv_noti = convertView.findViewById(R.id.tv_noti);


            // position and model are captured by the click listeners; they are bound again on each
            // getView call, so after a removal and notify the indexes match the list again.
            final UserFabu model = list_fabu.get(position);
            tv_title.setText(model.getTitle());
            // Server times are in seconds; multiplying by 1000L turns them into milliseconds as a
            // long, e.g. 90 becomes 90000, and keeps large values from overflowing int.
            tv_fabutime.setText(common.getNowTimeDay(model.getFabu_time() * 1000L));
            tv_type.setText(model.getMenu().getName());
            tv_time.setText(common.getNowTimeDay(model.getDaytime() * 1000L));
            // Address and detail are joined with no separator.
            tv_address.setText(model.getAddress() + model.getAddress_detail());
            tv_detail.setText(model.getDetails());

            tv_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), UpdateFaBuActivity.class);
                    // Passes the whole UserFabu so the edit screen starts from this row's values.
                    i.putExtra("model", model);
                    getActivity().startActivity(i);
                }
            });

            tv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowDialogFabu(mContext, position);
                }
            });

            if (model.getQiang() == null) {
                //没有商家抢单，隐藏该部分
                rl_qiang.setVisibility(View.INVISIBLE);
            } else {
                // When getQiang is non-null, the store list is rebuilt from getQiang_list.
                rl_qiang.setVisibility(View.VISIBLE);


                List<QiangOrder> qiang_list = model.getQiang_list();
                // A recycled row may still hold store views from another request, so they are
                // removed before adding one view per QiangOrder.
                rl_qiang.removeAllViews();
                for (int i = 0; i < qiang_list.size(); i++) {
                    View view = createView(qiang_list.get(i));
                    rl_qiang.addView(view);
                }
            }

            // Status 0 shows the note; other statuses hide it, since a reused row may still
            // show it.
            if (model.getStatus() == 0) {
                //审核中
                tv_noti.setVisibility(View.VISIBLE);
                tv_noti.setText(model.getNote());
            } else {
                tv_noti.setVisibility(View.GONE);
            }
            return convertView;
        }


        /**
         * Asks for confirmation before closing the request at position, which was captured when
         * the row was bound.
         */
        private void ShowDialogFabu(Context context, final int position) {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            builder.setTitle("确定要关闭吗？");
            builder.setMessage("关闭后任务无法被商家发现");
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a login key only a toast is shown, and the dialog stays open.
                    if ("-1".equals(Constant.key)) {
                        Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                    } else {
                        // The close request sends the key and the request id; its reply is only
                        // logged and is not awaited.
                        OkGo.post(Constant.SERVER_HOST + "/mobile/user/closeFabu.html").tag(this)
                                .params("key", Constant.key)
                                .params("id", list_fabu.get(position).getId())
                                .execute(new StringCallback() {
                                    @Override
                                    public void onSuccess(String s, Call call, Response response) {
                                        LogUtils.d("关闭成功:" + s);
                                    }

                                    @Override
                                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                    }
                                });
                        // The row is removed from the list and the adapter is refreshed right
                        // away, without waiting for the server reply.
                        list_fabu.remove(position);
                        orderFaBuAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }

        private void showPopwindow(View v) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.tab3_fabu_popup, null);

            //创建popwindow的实例
            mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            //ps：不设置具体高宽不会显示
            mPopupWindow.setTouchable(true);//可点
            mPopupWindow.setFocusable(true);  //点击屏幕其他地方弹出框消失
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());//设置背景
            mPopupWindow.setOutsideTouchable(true); // 设置是否允许在外点击使其消失

            mPopupWindow.setAnimationStyle(R.style.popup_anim);
            mPopupWindow.showAsDropDown(v);

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    System.out.println("popWindow消失");
                }
            });

        }

    }

    /**
     * Builds one store entry for a request row, using the fragment's inflater, so it relies on
     * onActivityCreated having run.
     */
    View createView(QiangOrder model) {

        View shoudao_view_layout = inflater.inflate(R.layout.tab3_fabu_shangjia_item, null);
        ImageView img_store_type = shoudao_view_layout.findViewById(R.id.img_store_type);
        TextView tv_store_name = shoudao_view_layout.findViewById(R.id.tv_store_name);
        TextView tv_daohang = shoudao_view_layout.findViewById(R.id.tv_daohang);
        TextView tv_qiang_time = shoudao_view_layout.findViewById(R.id.tv_qiang_time);
        RelativeLayout rl_store = shoudao_view_layout.findViewById(R.id.rl_store);
        final ModelNearStore store = model.getStore();
        // Certification 2 sets the enterprise icon; any other value keeps the icon from the
        // layout.
        if (store.getCertification() == 2) {
            //企业
            img_store_type.setImageResource(R.mipmap.icn_qiye);
        }
        tv_store_name.setText(store.getStore_name());
        tv_qiang_time.setText(common.getTimeDay(model.getCreate_time() * 1000L));

        // Order status 2 and -1 show a status label in black on the muted color; any other status
        // shows a blue navigation button with white text.
        if (model.getOrder_status() == 2) {
            tv_daohang.setText("商家已申请退单");
            tv_daohang.setBackgroundResource(R.color.colorFaBuShangJia);
            tv_daohang.setTextColor(getResources().getColor(R.color.colorBlack));
        } else if (model.getOrder_status() == -1) {
            tv_daohang.setText("商家已退单");
            tv_daohang.setBackgroundResource(R.color.colorFaBuShangJia);
            tv_daohang.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            tv_daohang.setText("导航>>");
            tv_daohang.setBackgroundResource(R.drawable.btn_blue_bg);
            tv_daohang.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        tv_daohang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same two statuses turn the click into a no-op, so a withdrawn order can't
                // start navigation.
                if (model.getOrder_status() == 2 || model.getOrder_status() == -1) {
                    return;
                }
                Intent intent = new Intent(mContext, MapRoutLineActivity.class);
                // The store's coordinates and name are packed into an AddressModel under the
                // "address" extra for the route screen.
                AddressModel addressModel = new AddressModel();
                addressModel.setAddress(store.getStore_name());//用于显示标记地址
                addressModel.setLat(store.getLatitude());
                addressModel.setLon(store.getLongitude());
                intent.putExtra("address", addressModel);
                startActivity(intent);
            }
        });
        /*
        点击商家，查看商家信息
         */
        rl_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the store page is also blocked for orders with status 2 or -1; otherwise
                // the store id is passed as "store_id".
                if (model.getOrder_status() == 2 || model.getOrder_status() == -1) {
                    return;
                } else {
                    Intent intent = new Intent(mContext, StoreHomeActivity.class);
                    intent.putExtra("store_id", model.getStore_id());
                    startActivity(intent);
                }
            }
        });

        return shoudao_view_layout;
    }
}
