/*
 * Shows the comments for one product, identified by the "product_id" intent extra, and lets the
 * user filter them by rating through four tab views. onCreate binds the views, attaches the tab
 * listeners and starts one GET request. The request callback parses the JSON "data" array into
 * commentsList and calls initCommentsViewData, which creates the adapter, splits the comments into
 * good, middle and bad lists by star count and writes the tab counts. A tab click restyles all
 * tabs, highlights the clicked one and hands the matching list to the inner ListAdapter. Until a
 * non-empty response arrives, the filtered lists are null and a tab click only changes the tab
 * styling.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.ProductComments;
import com.belranor.ling.model.User;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductCommentsActivity extends Activity {

    private ListView lv_comments;
    /**
     * Null until the first non-empty response is loaded; it is created once and then re-pointed at
     * a filtered list by the tab handlers.
     */
    private ListAdapter commentsAdapter;

    private RelativeLayout back;
    private RelativeLayout rl_store_enter;

    private TextView tv_store_name;
    private ImageView img_store_type;
    private TextView tv_total_money;
    private TextView tv_pay_money;
    private TextView tv_address_name;
    private TextView tv_address_phone;
    private TextView tv_address_address;

    private TextView tv_order_number;
    private TextView tv_order_createtime;
    private TextView tv_order_paytime;
    private TextView tv_order_freight;
    private TextView tv_order_total_money;

    private TextView tv_order_pay_money;
    private TextView tv_order_pay_way;
    private TextView tv_order_buyer_note;


    // 评论列表
    private List<ProductComments> commentsList;
    /**
     * Rating buckets rebuilt from commentsList by initCommentsViewData; they stay null before the
     * first non-empty load, which is why the tab handlers check them before swapping.
     */
    private List<ProductComments> hao_commentsList;
    private List<ProductComments> zhong_commentsList;
    private List<ProductComments> cha_commentsList;

    private TextView tv_no;
    private TextView tv_all_count;
    private TextView tv_haoping_count;
    private TextView tv_zhongping_count;
    private TextView tv_chaping_count;


    private TextView tv_pay;
    private TextView tv_close;

    // 对应的商品
    private int product_id = 0;

    /**
     * Star values used as switch case labels in initCommentsViewData: 4 and 5 count as good, 2 and
     * 3 as middle, and 1 as bad.
     */
    private final int haoping5 = 5;
    private final int haoping4 = 4;
    private final int zhongping3 = 3;
    private final int zhongping2 = 2;
    private final int chaping1 = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_product_comment);

        Intent tmpIntent = getIntent();
        // Defaults to 0 when the extra is absent, and that value is still sent to the server.
        product_id = tmpIntent.getIntExtra("product_id", 0);

        back = findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lv_comments = findViewById(R.id.lv_list);

        rl_store_enter = findViewById(R.id.rl_store_enter);

        tv_store_name = findViewById(R.id.tv_store_name);
        img_store_type = findViewById(R.id.img_store_type);

        tv_total_money = findViewById(R.id.tv_total_money);
        tv_pay_money = findViewById(R.id.tv_pay_money);

        tv_address_name = findViewById(R.id.tv_address_name);

        tv_address_phone = findViewById(R.id.tv_address_phone);
        tv_address_address = findViewById(R.id.tv_address_address);

        tv_order_number = findViewById(R.id.tv_order_number);
        tv_order_createtime = findViewById(R.id.tv_order_createtime);
        tv_order_paytime = findViewById(R.id.tv_order_paytime);
        tv_order_freight = findViewById(R.id.tv_order_freight);

        tv_order_total_money = findViewById(R.id.tv_order_total_money);
        tv_order_pay_money = findViewById(R.id.tv_order_pay_money);
        tv_order_pay_way = findViewById(R.id.tv_order_pay_way);
        tv_order_buyer_note = findViewById(R.id.tv_order_buyer_note);

        tv_no = findViewById(R.id.tv_no);

        tv_all_count = findViewById(R.id.tv_all_count);
        tv_haoping_count = findViewById(R.id.tv_haoping_count);
        tv_zhongping_count = findViewById(R.id.tv_zhongping_count);
        tv_chaping_count = findViewById(R.id.tv_chaping_count);


        tv_all_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting first and then highlighting keeps exactly one tab in the focused
                // style.
                resetCommentMenu();

                tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_all_count.setTextColor(getResources().getColor(R.color.colorWhite));
                if (commentsList != null && commentsAdapter != null) {
                    commentsAdapter.setList(commentsList);
                    commentsAdapter.notifyDataSetChanged();
                }
            }
        });
        tv_haoping_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCommentMenu();
                tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_haoping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                if (hao_commentsList != null) {
                    // setList already calls notifyDataSetChanged, so these handlers need no
                    // separate refresh call.
                    commentsAdapter.setList(hao_commentsList);
                }
            }
        });
        tv_zhongping_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCommentMenu();
                tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                if (zhong_commentsList != null) {
                    commentsAdapter.setList(zhong_commentsList);
                }
            }
        });
        tv_chaping_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetCommentMenu();
                tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_focus);
                tv_chaping_count.setTextColor(getResources().getColor(R.color.colorWhite));
                if (cha_commentsList != null) {
                    commentsAdapter.setList(cha_commentsList);
                }
            }
        });

        findServerCommentsList();
    }


    /**
     * 重置评论导航
     */
    private void resetCommentMenu() {

        // Puts every tab back into the unselected background and black text, so each click handler
        // only has to restyle its own tab afterwards.
        tv_all_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
        tv_all_count.setTextColor(getResources().getColor(R.color.colorBlack));

        tv_haoping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
        tv_haoping_count.setTextColor(getResources().getColor(R.color.colorBlack));

        tv_zhongping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
        tv_zhongping_count.setTextColor(getResources().getColor(R.color.colorBlack));

        tv_chaping_count.setBackgroundResource(R.drawable.store_comment_btn_bg);
        tv_chaping_count.setTextColor(getResources().getColor(R.color.colorBlack));

    }

    /**
     * Requests the comment list for product_id, authenticated by Constant.key, and fills
     * commentsList from the response in the success callback.
     */
    private void findServerCommentsList() {
        OkGo.<String>get(Constant.SERVER_HOST + "/mobile/product/findProductCommentsList.html?key=" + Constant.key + "&product_id="+product_id).execute(new StringCallback() {
            @Override
            public void onSuccess(final String body, Call call, Response response) {
                // An empty or null body is ignored, so the previous list and view state stay as
                // they were.
                if (body != null && !body.equals("")) {
                    Gson gson = new Gson();
                    // A fresh list replaces commentsList before parsing, so stale entries are not
                    // mixed with new ones.
                    commentsList = new ArrayList<>();
                    //在显示到页面上
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int count = (int) jsonObject.getInt("count");//元素个数
                        // This return leaves onSuccess entirely, so initCommentsViewData is
                        // skipped and the tab labels keep their layout text.
                        if (count == 0) {
                            return;
                        }

                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is re-serialised to a string and mapped onto
                            // ProductComments by Gson.
                            ProductComments productComments = gson.fromJson(jsonArray.get(i).toString(), ProductComments.class);
                            commentsList.add(productComments);
                        }

                    } catch (Exception e) {
                        // A parse error is only logged; whatever entries were added before the
                        // failure are still displayed by the call below.
                        e.printStackTrace();
                    }

                    initCommentsViewData();
                }

            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
            }
        });
    }

    private void initCommentsViewData() {
        // An empty list leaves the adapter, buckets and tab labels untouched.
        if (commentsList.size() != 0) {
            if (commentsAdapter == null) {
                // The adapter holds commentsList itself, so the "all" tab and the initial view
                // show the same list object.
                commentsAdapter = new ListAdapter(commentsList);
                lv_comments.setAdapter(commentsAdapter);
            } else {
                commentsAdapter.notifyDataSetChanged();
            }

            int haoping_count = 0;
            int zhongping_count = 0;
            int chaping_count = 0;
            // The bucket lists are created on first use and cleared on each pass, so repeated
            // calls rebuild them instead of appending duplicates.
            if (hao_commentsList == null) {
                hao_commentsList = new ArrayList<>();
            }
            hao_commentsList.clear();
            if (zhong_commentsList == null) {
                zhong_commentsList = new ArrayList<>();
            }
            zhong_commentsList.clear();
            if (cha_commentsList == null) {
                cha_commentsList = new ArrayList<>();
            }
            cha_commentsList.clear();

            for (int i = 0; i < commentsList.size(); i++) {
                ProductComments tmpComments = commentsList.get(i);

                int productStarts = tmpComments.getProduct_stars();
                // Star values outside 1 to 5 match no case, so such a comment counts only toward
                // the "all" total. For stars 5, 3, 1, 4 and 0, the tabs show all 5, good 2, middle
                // 1 and bad 1.
                switch (productStarts){
                    case chaping1:
                        chaping_count++;
                        cha_commentsList.add(tmpComments);
                        break;
                    case zhongping2:
                        zhongping_count++;
                        zhong_commentsList.add(tmpComments);
                        break;
                    case zhongping3:
                        zhongping_count++;
                        zhong_commentsList.add(tmpComments);
                        break;
                    case haoping4:
                        haoping_count++;
                        hao_commentsList.add(tmpComments);
                        break;
                    case haoping5:
                        haoping_count++;
                        hao_commentsList.add(tmpComments);
                        break;
                }
            }

            // The labels read 全部 (all), 好评 (good), 中评 (middle) and 差评 (bad), each followed by its
            // count in parentheses.
            tv_all_count.setText("全部(" + commentsList.size() + ")");
            tv_haoping_count.setText("好评(" + haoping_count + ")");
            tv_zhongping_count.setText("中评(" + zhongping_count + ")");
            tv_chaping_count.setText("差评(" + chaping_count + ")");
        }

    }


    /**
     * Renders one comment row per list entry; the shown list can be swapped at any time through
     * setList.
     */
    class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(ProductCommentsActivity.this);
        private List<ProductComments> list;

        /**
         * Stores the given list reference without copying it, so changes to that list appear after
         * the next notifyDataSetChanged.
         */
        public ListAdapter(List<ProductComments> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ProductComments getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // On first inflation, the layout's default avatar drawable is saved in the view's tag
            // under R.id.img_head, so a recycled row can restore it later.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.store_product_comments_item, null);
                ImageView head = (ImageView) convertView.findViewById(R.id.img_head);
                head.setTag(R.id.img_head, head.getDrawable());
            }

            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            ImageView img_head = (ImageView) convertView.findViewById(R.id.img_head);
            // Cancelling any pending Picasso load for a recycled row stops an earlier row's avatar
            // from arriving late, and the saved default is then put back before this row is
            // filled.
            Picasso.with(ProductCommentsActivity.this).cancelRequest(img_head);
            img_head.setImageDrawable((Drawable) img_head.getTag(R.id.img_head));

            final ProductComments model = list.get(position);
            // Casting to long before multiplying converts seconds to milliseconds without int
            // overflow; for example, 60 becomes 60000.
            tv_time.setText(common.getTimeDay((long) model.getDate() * 1000));
            // A missing or empty comment text is shown as 默认好评 (default positive review).
            if(model.getContent() == null || model.getContent().equals("")){
                tv_content.setText("默认好评");
            }else{
                tv_content.setText(model.getContent());
            }

            User user = model.getUser();
            // An anonymous comment shows 匿名 in place of the nick. Its avatar is the male icon when
            // gender is 1 and otherwise the restored default.
            if(model.getAnonymous() == 1){ // 匿名
                tv_name.setText("匿名");
                if(user.getGender() == 1){
                    img_head.setImageResource(R.mipmap.icn_touxiang_nan);
                }
            }else{
                tv_name.setText(user.getNick());
                // A user without an avatar path gets the same gender rule; otherwise Picasso loads
                // the file from SERVER_FILE_HOST joined with that path.
                if(user.getTouxiang() == null || user.getTouxiang().equals("")){
                    if(user.getGender() == 1){
                        img_head.setImageResource(R.mipmap.icn_touxiang_nan);
                    }
                }else {
                    Picasso.with(ProductCommentsActivity.this).load(Constant.SERVER_FILE_HOST + user.getTouxiang()).into(img_head);
                }
            }
            return convertView;
        }

        /**
         * Replaces the shown list and refreshes the ListView in one call.
         */
        public void setList(List<ProductComments> newList) {
            this.list = newList;
            notifyDataSetChanged();
        }
    }


}
