/*
 * Shows a two-column staggered grid of product templates fetched from the server for a menu id of
 * 0, 1 or 2, chosen with three radio buttons. onCreate reads the screen metrics, loads menu 0 and
 * wires the buttons; each click grays all three, whitens the clicked one and refetches. The fetch
 * clears and refills the single modelList that the adapter also holds, then builds or notifies the
 * adapter. Tapping an item's image opens the template web view with request code 200; if it comes
 * back with result 1 and a filePath, both are passed on with result code 800 and this activity
 * finishes.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.model.ProductDetailModel;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantProductModelListActivity extends Activity{

    private RecyclerView mRecyclerView;
    /**
     * Created on the first successful fetch and kept afterwards; it shares the modelList
     * reference, so later fetches only need notifyDataSetChanged.
     */
    BaseRecyclerAdapter listAdapter;
    private List<ProductDetailModel> modelList;
    private float mDensity;//屏幕像素密度比例
    private float mDensityDpi;//屏幕像素密度（像素点数）
    private int mWidth;//屏幕宽度（像素）
    private int mHeight;//屏幕高度（像素）
    private RelativeLayout back;
    private RadioButton btn_all,btn_zhuangxiu,btn_jiazheng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail_model_list);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        // mWidth is handed to the adapter, whose image transformation uses half of it as the width
        // of one grid column.
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        // Menu 0 is loaded first, to match btn_all being drawn white as the selected button just
        // below.
        findProductDetailModelList(0);

        btn_all = (RadioButton) findViewById(R.id.btn_all);
        btn_zhuangxiu = (RadioButton) findViewById(R.id.btn_zhuangxiu);
        btn_jiazheng = (RadioButton) findViewById(R.id.btn_jiazheng);
        btn_all.setBackgroundResource(R.color.colorWhite);

        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting all three to gray before whitening the clicked one keeps exactly one
                // button marked as selected.
                closeMenu();
                btn_all.setBackgroundResource(R.color.colorWhite);
                findProductDetailModelList(0);
            }
        });
        btn_zhuangxiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                btn_zhuangxiu.setBackgroundResource(R.color.colorWhite);
                findProductDetailModelList(1);
            }
        });
        btn_jiazheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
                btn_jiazheng.setBackgroundResource(R.color.colorWhite);
                findProductDetailModelList(2);
            }
        });
    }
    private void closeMenu(){
        btn_all.setBackgroundResource(R.color.colorGray);
        btn_zhuangxiu.setBackgroundResource(R.color.colorGray);
        btn_jiazheng.setBackgroundResource(R.color.colorGray);
    }


    /**
     * Sends a GET with key and menu_id in the query and expects a JSON object whose "data" array
     * holds the models. A null body changes nothing, and onError only defers to the base class, so
     * a failed request leaves the grid showing the previous menu.
     */
    private void findProductDetailModelList(int menu_id){
        OkGo.get(Constant.SERVER_HOST + "/mobile/product/findProductDetailModelList.html?key=" + Constant.key
                + "&menu_id=" + menu_id).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                if (s != null) {
                    LogUtils.d("模板列表回调 s:" + s);
                    Gson gson = new Gson();
                    // The list is cleared rather than replaced because the adapter keeps this same
                    // reference; a new list would never reach the grid.
                    if(modelList == null){
                        modelList = new ArrayList<>();
                    }
                    modelList.clear();
                    try {
                        JSONArray jsonArray = (JSONArray) (new JSONObject(s)).get("data");
                        for(int i=0;i<jsonArray.length();i++){
                            ProductDetailModel model = gson.fromJson(jsonArray.get(i).toString(),ProductDetailModel.class);
                            modelList.add(model);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if(listAdapter == null){
                        listAdapter = new BaseRecyclerAdapter(MerchantProductModelListActivity.this,modelList,mWidth);
                        // The layout manager is set only together with the first adapter: two
                        // columns scrolling vertically, which is why images are scaled to half the
                        // screen width.
                        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                                StaggeredGridLayoutManager.VERTICAL));
                        mRecyclerView.setAdapter(listAdapter);
                    }else{
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither requestCode nor resultCode is checked; a null data intent throws on getIntExtra
        // and is caught, leaving result at 0, so only an explicit result of 1 forwards the file
        // path.
        int result = 0;
        try {
            result = data.getIntExtra("result", 0);
        }catch (NullPointerException e){

        }
        LogUtils.d("商品详情返回 result:" + result);
        if(result == 1) {
            String filePath = data.getStringExtra("filePath");
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            intent.putExtra("filePath", filePath);
            // Result code 800 together with result 1 and filePath is what the caller of this
            // activity receives.
            setResult(800, intent);
            finish();
        }
    }


    /**
     * Binds each model's title and logo, scales the logo with the shared transformation, and opens
     * the web view for the tapped model.
     */
    class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseRecyclerAdapter.MyViewHolder> {
        private Context mContext;
        private List<ProductDetailModel> list;
        private int mWidth;
        private LayoutInflater inflater;

        public BaseRecyclerAdapter(Context context, List<ProductDetailModel> datas, int width) {
            mContext = context;
            list = datas;
            mWidth = width;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ProductDetailModel model = list.get(position);
            holder.title.setText(model.getTitle());
            Picasso.with(mContext).load(Constant.SERVER_FILE_HOST + model.getLogo())
                    .transform(transformation)
                    .into(holder.img_logo);
            holder.img_logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,MerchantProductModelWebViewActivity.class);
                    intent.putExtra("model",model);
                    // This is the outer activity's startActivityForResult, so the answer arrives
                    // in onActivityResult above with request code 200.
                    startActivityForResult(intent,200);
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.product_detail_model_item, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView img_logo;
            public TextView title;

            public MyViewHolder(View view) {
                super(view);
                img_logo = (ImageView) view.findViewById(R.id.img_logo);
                title = (TextView) view.findViewById(R.id.tv_title);
            }
        }

        /**
         * Shrinks images wider than half the screen to that width while keeping the aspect ratio,
         * and never enlarges them. Example: on a 1080-pixel-wide screen the target is 540; a
         * 1200x900 source has ratio 0.75 and becomes 540x405, while a 400-pixel-wide source is
         * returned as is.
         */
        Transformation transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int targetWidth = mWidth / 2;
                LogUtils.d("source.getHeight()=" + source.getHeight() + ",source.getWidth()=" + source.getWidth() + ",targetWidth=" + targetWidth);

                if (source.getWidth() == 0 || source.getWidth() < targetWidth) {
                    //如果图片小于设置的宽度，则返回原图
                    return source;
                } else {
                    //如果图片大于设置的宽度，则等比例缩放图片
                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int targetHeight = (int) (targetWidth * aspectRatio);
                    // A very wide image can round to zero height, e.g. 2000x1 gives 540 * 0.0005 =
                    // 0.27, cast to 0; returning the source avoids asking createScaledBitmap for a
                    // zero-sized bitmap.
                    if (targetHeight != 0 && targetWidth != 0) {
                        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                        // Picasso requires a transformation that returns a new bitmap to recycle
                        // the source itself.
                        if (result != source) {
                            // Same bitmap is returned if sizes are the same
                            source.recycle();
                        }
                        return result;
                    } else {
                        return source;
                    }
                }
            }

            @Override
            public String key() {
                // Picasso adds this key to its cache key, so every image scaled by this
                // transformation is cached under the same label whatever the screen width.
                return "transformation desiredWidth";
            }
        };
    }

}
