/*
 * Edits an existing product passed in under "product": the form is filled from it, the merchant
 * can replace or delete four pictures, pick a price unit and open a detail editor, and a submit
 * sends the changes to the server. The four img_path fields hold local paths of newly picked
 * pictures, while product's pic1 to pic4 hold the stored names; deleting a slot clears both and
 * adds the stored name to delImageStr. Details go to MerchantProductAddDetailActivity as
 * productDetailMap and treeSetSort and come back through onActivityResult. Submit checks the form,
 * copies it into product, then updateProduct uploads new files, starts MainService and posts the
 * product. A category panel loads second-level lists per parent id and caches them.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.adapter.FabuLeftMenuAdapter;
import com.belranor.ling.adapter.RightAdapter;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.Product;
import com.belranor.ling.model.ProductDetail;
import com.belranor.ling.model.Store;
import com.belranor.ling.picker.TypePickTask;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen state lives in fields shared by the click handlers, onActivityResult and updateProduct,
 * so a change to one slot's handling must be made in all three places.
 */
public class MerchantProductUpdateActivity extends Activity {

    private RelativeLayout rl_detail;
    private RelativeLayout back;
    private TextView submit;
    private RelativeLayout menuBack;
    /**
     * 定义上门价格，服务价格
     */
    private EditText et_name;
    /**
     * Both price fields must parse as numbers before submit goes on; initViewData fills them from
     * the product's doubles.
     */
    private EditText et_door_price;
    private EditText et_service_price;
    /**
     * Holds the ImagePicker singleton set up by initImagePicker; each slot's picker launch uses
     * that setup.
     */
    private ImagePicker imagePicker;
    /**
     * 定义主图和其他图片上传对象
     */
    private ImageView img_upload_main;

    /**
     * Picture slots 1 to 3 map to request codes 2000, 3000 and 4000 and to the product's pic2,
     * pic3 and pic4.
     */
    private ImageView img_upload1;
    private ImageView img_upload2;
    private ImageView img_upload3;
    /**
     * 定义删除图片按钮
     */
    private ImageView img_del1;
    private ImageView img_del2;
    private ImageView img_del3;
    private ImageView img_del_main;
    /**
     * 定义服务价格收费方式
     */
    private LinearLayout ll_unit_yuan;
    private LinearLayout ll_unit_hour;
    private LinearLayout ll_unit_square;
    private ImageView img_unit_yuan;
    private ImageView img_unit_hour;
    private ImageView img_unit_square;
    /**
     * The text of this label is what submit saves as the product's unit, so the unit options
     * change only this text and their icons.
     */
    private TextView  tv_service_price_unit;

    /**
     * 记录图片添加与否
     */
    private int img_intro_num = 0;
    /**
     * Each flag is 1 while its slot shows a picture, stored or newly picked, and 0 after deletion;
     * submit checks only the main flag.
     */
    private int img_location1 = 0;
    private int img_location2 = 0;
    private int img_location3 = 0;
    private int img_location_main = 0;

    /**
     * 定义图片路径 0主图 1 图片1 2 图片2 3 图片3
     */
    private String img_path_main = null;
    /**
     * Stays null until a picture is picked for the slot, so a slot that only shows a stored
     * picture never re-uploads it.
     */
    private String img_path1 = null;
    private String img_path2 = null;
    private String img_path3 = null;



    /**
     * 记录第一层和第二层的菜单
     */
    private Menu bigMenu;
    /**
     * Right-hand grid of second-level categories, filled by findMenuDataByPid through
     * rightAdapter.
     */
    private GridView lv_right_menu;
    TypePickTask task;
    private Menu smallMenu;
    /**
     * 定义Type_picker的menu数据
     */
    private List<Menu> biglist = new ArrayList<Menu>();
    /**
     * Second-level items now in the grid; it is cleared and refilled on each parent change, and
     * taps index into it by position.
     */
    private List<Menu> smalllist = new ArrayList<Menu>();
    /**
     * Cache from parent id to its second-level list, filled after the first successful fetch so
     * later clicks on that parent make no request.
     */
    private Map<Integer, ArrayList<Menu>> map = new HashMap<Integer, ArrayList<Menu>>();

    FabuLeftMenuAdapter leftAdapter;
    RightAdapter rightAdapter;
    private float mDensity;
    private int mDensityDpi;
    private int mWidth;
    private int mHeight;
    ListView lv_left_menu;
    /**
     * Left row highlighted last; the next left click resets its colours before this field moves to
     * the new row.
     */
    private View lastMenu;
    private TextView tv_type;
    /**
     * 商品详情页的请求码
     */

    public static final int detailResult = 123;
    private ImagePicker picker;
    private RelativeLayout rl_choose_type;
    private PromptDialog promptDialog;
    private Button btn_login;
    /**
     * 定义详细排序
     */
    private TreeSet<Integer> treeSetSort = new TreeSet<Integer>();
    /**
     * Details keyed by their sort value, with treeSetSort holding the same keys in order; both are
     * sent to the detail editor and replaced with whatever it returns.
     */
    private Map<Integer, ProductDetail> productDetailMap = new HashMap<Integer, ProductDetail>();

    /**
     * 定义菜单布局
     */
    private LinearLayout ll_menu;
    /**
     * 定义菜单是否打开
     */
    private boolean menuOpen = false;
    /**
     * 定义商品类
     */
    private Product product ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_update);

        // Precondition: the caller supplies a Product under "product"; submit and the delete
        // handlers call its methods with no null check.
        product = (Product)getIntent().getSerializableExtra("product");
        back  = (RelativeLayout) findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        /**
         * 选择商品详情
         */
        rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
        rl_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor gets the current details and must return resultCode 123
                // (detailResult) with a "result" extra for onActivityResult to take its changes.
                Intent intent = new Intent(MerchantProductUpdateActivity.this ,MerchantProductAddDetailActivity.class);
                intent.putExtra("bigMenu",bigMenu);
                intent.putExtra("treeSetSort",treeSetSort);
                intent.putExtra("map", (Serializable) productDetailMap);
                startActivityForResult(intent,detailResult);
            }
        });

        /**
         * 获得屏幕的宽和高
         */
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        // The dialog shows the loading state while a submit runs and the errors from
        // updateProduct.
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        et_name = (EditText)findViewById(R.id.et_name);
        et_door_price = (EditText)findViewById(R.id.et_door_price);
        et_service_price = (EditText)findViewById(R.id.et_service_price);
        submit = (TextView)findViewById(R.id.submit); //确认提交按钮
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: door price, service price, name, main picture; the
                // first failure shows a toast and stops the submit.
                String name = et_name.getText().toString();
                try {
                    // Parsing is only a check and the value is dropped; "12.5" passes, while "" or
                    // "abc" throws and shows the format error.
                    double d_door = Float.parseFloat(et_door_price.getText().toString());
                }catch(Exception e){
                    Toast.makeText(MerchantProductUpdateActivity.this ,"上门费格式错误" ,Toast.LENGTH_SHORT).show();
                    return ;
                }

                try {
                    double d_service = Float.parseFloat(et_service_price.getText().toString());
                }catch(Exception e){
                    Toast.makeText(MerchantProductUpdateActivity.this ,"服务费格式错误" ,Toast.LENGTH_SHORT).show();
                    return ;
                }

                if(name==null || name.equals("")){
                    Toast.makeText(MerchantProductUpdateActivity.this ,"产品名称不能为空" ,Toast.LENGTH_SHORT).show();
                }else if(img_path_main==null && img_location_main==0){
                    Toast.makeText(MerchantProductUpdateActivity.this ,"请上传产品主图" ,Toast.LENGTH_SHORT).show();

                } else{
                    product.setProduct_name(name);

                    // Both fields passed the parse check above, so parsing them again as double
                    // here cannot fail.
                    double door_price = Double.parseDouble(et_door_price.getText().toString());
                    double service_price = Double.parseDouble(et_service_price.getText().toString());

                    product.setDoor_price(door_price);
                    product.setService_price(service_price);

                    /**
                     * 重新获取图片
                     */
                    if(img_path_main !=null) product.setPic1(img_path_main);
                    if(img_path1 !=null)     product.setPic2(img_path1);
                    if(img_path2 !=null)     product.setPic3(img_path2);
                    if(img_path3 !=null)     product.setPic4(img_path3);
                    // Takes the unit from the label, meaning the last option tapped or the unit
                    // the product was loaded with.
                    product.setUnit(tv_service_price_unit.getText().toString());
                    LogUtils.d("pic2:" + product.getPic2() + " img_path1:" + img_path1);
                    /**
                     * 开始更新商品
                     */
                    promptDialog.showLoading("正在提交");
                    updateProduct();
                }

            }
        });

        /**
         * 5.产品主图接口
         */
        img_upload_main =(ImageView)findViewById(R.id.img_upload_main);
        // Each slot opens the picker with its own request code (1000 here for the main picture),
        // which onActivityResult uses to choose the slot to fill.
        img_upload_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_add  = new Intent(MerchantProductUpdateActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 1000);
            }
        });

        /**
         * 6.图片上传接口 1
         */
        img_upload1 =(ImageView)findViewById(R.id.img_upload1);
        img_upload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_add  = new Intent(MerchantProductUpdateActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 2000);
            }
        });

        /**
         * 7.图片上传接口 2
         */
        img_upload2 =(ImageView)findViewById(R.id.img_upload2);
        img_upload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_add  = new Intent(MerchantProductUpdateActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 3000);
            }
        });

        /**
         * 8.图片上传接口 3
         */
        img_upload3 =(ImageView)findViewById(R.id.img_upload3);
        img_upload3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_add  = new Intent(MerchantProductUpdateActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 4000);
            }
        });

        /**
         * 用户删除图片1 2 3 4
         */
        img_del1 = (ImageView)findViewById(R.id.img_del1);
        img_del2 = (ImageView)findViewById(R.id.img_del2);
        img_del3 = (ImageView)findViewById(R.id.img_del3);
        img_del_main = (ImageView)findViewById(R.id.img_del_main);

        // Deleting a slot clears its preview, flag and local path, adds the stored name plus a
        // comma to delImageStr, then blanks the product field; a stored pic2 of "a.jpg" makes
        // delImageStr "a.jpg,".
        img_del1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                img_upload1.setImageResource(0);
                img_del1.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location1 = 0;
                img_path1 = null;
                /**
                 * 为删除图片创建新字符串 主要要删除的img
                 */
                delImageStr = delImageStr+product.getPic2()+",";
                product.setPic2("");
             }
        });
        img_del2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                img_upload2.setImageResource(0);
                img_del2.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location2 = 0;
                img_path2 = null;

                delImageStr = delImageStr+product.getPic3()+",";
                product.setPic3("");
            }
        });
        img_del3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                img_upload3.setImageResource(0);
                img_del3.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location3 = 0;
                img_path3 = null;

                delImageStr = delImageStr+product.getPic4()+",";
                product.setPic4("");
            }
        });
        // The main picture is deleted the same way, and because both its flag and path are
        // cleared, submit then asks for a new main picture.
        img_del_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                img_upload_main.setImageResource(0);
                img_del_main.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location_main = 0;
                img_path_main = null;

                delImageStr = delImageStr+product.getPic1()+",";
                product.setPic1("");
            }
        });

        // Shows the product's category and, after a choice in the category panel, the chosen
        // parent and child names.
        tv_type = (TextView)findViewById(R.id.tv_type);

        /**
         * 初始化图片选择器
         */
        initImagePicker();

        /**
         * 单位图标收费方式设置
         */
        ll_unit_yuan = (LinearLayout) findViewById(R.id.ll_unit_yuan);
        ll_unit_hour = (LinearLayout) findViewById(R.id.ll_unit_hour);
        ll_unit_square = (LinearLayout) findViewById(R.id.ll_unit_square);

        img_unit_yuan = (ImageView)findViewById(R.id.img_unit_yuan);
        img_unit_hour = (ImageView) findViewById(R.id.img_unit_hour);
        img_unit_square = (ImageView)findViewById(R.id.img_unit_square);
        tv_service_price_unit = (TextView)findViewById(R.id.tv_service_price_unit);

        // The three unit options act as a radio group: the tapped one gets icn_danxuan2, the
        // others icn_danxuan1, and the label gets yuan, yuan per hour or yuan per square metre.
        ll_unit_yuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img_unit_yuan.setImageResource(R.mipmap.icn_danxuan2);
                img_unit_hour.setImageResource(R.mipmap.icn_danxuan1);
                img_unit_square.setImageResource(R.mipmap.icn_danxuan1);
                tv_service_price_unit.setText("元");
            }
        });
        ll_unit_hour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img_unit_yuan.setImageResource(R.mipmap.icn_danxuan1);
                img_unit_hour.setImageResource(R.mipmap.icn_danxuan2);
                img_unit_square.setImageResource(R.mipmap.icn_danxuan1);
                tv_service_price_unit.setText("元/小时");
            }
        });
        ll_unit_square.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img_unit_yuan.setImageResource(R.mipmap.icn_danxuan1);
                img_unit_hour.setImageResource(R.mipmap.icn_danxuan1);
                img_unit_square.setImageResource(R.mipmap.icn_danxuan2);
                tv_service_price_unit.setText("元/平方米");
            }
        });

        // Runs after every view is bound, since it writes into the fields, previews and delete
        // buttons found above.
        initViewData();
    }

    /**
     * Builds up comma-ended stored picture names from deletions here plus the string the detail
     * editor returns; it goes to the file upload and is never cleared on this screen.
     */
    String delImageStr = "";//定义删除的图片字符串
    /**
     * Builds up only from the detail editor's "delStr" results and is posted as del_str.
     */
    String delStr = "";

    /**
     * 更新商品数据
     */
    private void updateProduct(){
        // A key of "-1" means no login, so only a toast is shown and nothing is sent.
        if("-1".equals(Constant.key)) {
            Toast.makeText(this , "请先登录" ,Toast.LENGTH_SHORT).show();
        }else {
            // Files are gathered in slot order main, 1, 2, 3 and skip empty paths, so the list
            // holds 0 to 4 entries; replacing only slot 2 sends a single file.
            ArrayList<File> files = new ArrayList<File>();
            if(img_path_main!= null) {
                File file1 = new File(img_path_main);
                files.add(file1);
            }
            if(img_path1!= null) {
                File file2 = new File(img_path1);
                files.add(file2);
            }
            if(img_path2!= null) {
                File file3 = new File(img_path2);
                files.add(file3);
            }
            if(img_path3!= null) {
                File file4 = new File(img_path3);
                files.add(file4);
            }
            // The upload runs before the post and reports success as a boolean; on false the error
            // is shown and neither the service nor the update request is started.
            if (!FileUtils.uploadMoreFile(files ,delImageStr ,this)) {
                promptDialog.showError("上传失败");
                return;
            }
            JSONObject json_product = null;
            try {
                // fastjson turns the Product bean into a JSONObject, taking in the picture fields
                // and unit set by the submit handler.
                json_product = (JSONObject) JSON.toJSON(product);
            }catch(Exception e){
                Toast.makeText(this ,"异常:"+ Store.getInstance().getId() ,Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            LogUtils.d("json_product:" + json_product.toString());
            LogUtils.d("img1:" + img_path_main);
            // MainService gets the detail map and the product's create_time under action
            // "storeAction", method 16; startForegroundService exists only from API 26, so older
            // devices use startService.
            Intent intent = new Intent(getApplicationContext(),MainService.class);
            intent.setAction("storeAction");
            intent.putExtra("method",16);
            intent.putExtra("detailMap",(Serializable)productDetailMap);
            intent.putExtra("create_time",product.getCreate_time());
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // The post carries the login key, the store id and the product JSON; each fileName
            // field holds the name part from common.splitName for a newly picked picture in the
            // matching slot.
            OkGo.post(Constant.SERVER_HOST + "/mobile/product/updateProduct.html").tag(this)
                    .params("key", Constant.key)
                    .params("store_id", Store.getInstance().getId().intValue())
                    .params("json_product", json_product.toString())
                .params("del_str" ,delStr)
                // Empty slots send "" and keep their null path, so a second submit keeps the stored pictures.
                .params("fileName1", img_path_main == null ? "" : common.splitName(img_path_main))
                .params("fileName2", img_path1 == null ? "" : common.splitName(img_path1))
                .params("fileName3", img_path2 == null ? "" : common.splitName(img_path2))
                .params("fileName4", img_path3 == null ? "" : common.splitName(img_path3))
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("修改产品回调成功:" + s);
                            // The screen closes only when the server accepts the update; a
                            // rejection shows its message and keeps the edits.
                            try {
                                org.json.JSONObject result = new org.json.JSONObject(s);
                                if (result.getInt("code") == 1) {
                                    finish();
                                } else {
                                    promptDialog.showError(result.getString("msg"));
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON, or that lacks "code" or "msg", throws
                                // here and gets the generic failure message.
                                promptDialog.showError("修改失败");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            // Network and HTTP failures also keep the screen open with the edits
                            // in place.
                            promptDialog.showError("修改失败");
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                        }
                    });
        }

    }


    /**
     * 初始化界面数据
     */
    private void initViewData(){
        /**图片url Constant.SERVER_FILE_HOST*/
        if(product!=null){
            // The category label comes from the product's menu, so the product is expected to
            // carry one.
            tv_type.setText(product.getMenu().getName());
            et_name.setText(product.getProduct_name());
            // Prices are shown through string concatenation of the doubles, so a stored 50 shows
            // as "50.0".
            et_door_price.setText(""+product.getDoor_price());
            et_service_price.setText(""+product.getService_price());
            // An empty unit keeps the label's default text, and any other value replaces it.
            if(!"".equals(product.getUnit())){
                tv_service_price_unit.setText(product.getUnit());
            }
            // Each stored non-empty picture is loaded from SERVER_FILE_HOST plus its name, shows
            // its delete button and sets its flag, while the local path stays null so submit does
            // not upload it again.
            if(product.getPic1()!=null && !product.getPic1().equals("")){
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+product.getPic1()).into(img_upload_main);
                img_del_main.setVisibility(View.VISIBLE);
                img_location_main = 1;
            }
            if(product.getPic2()!=null && !product.getPic2().equals("")){
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+product.getPic2()).into(img_upload1);
                img_del1.setVisibility(View.VISIBLE);
                img_location1 = 1;
            }
            if(product.getPic3()!=null && !product.getPic3().equals("")){
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+product.getPic3()).into(img_upload2);
                img_del2.setVisibility(View.VISIBLE);
                img_location2 = 1;
            }
            if(product.getPic4()!=null && !product.getPic4().equals("")){
                Picasso.with(this).load(Constant.SERVER_FILE_HOST+product.getPic4()).into(img_upload3);
                img_del3.setVisibility(View.VISIBLE);
                img_location3 = 1;
            }
            /**
             * 获得商品详情list
             */
            List<ProductDetail> detailList = product.getDetail_list();
            // Each detail is keyed by its sort value in both the set and the map; two details with
            // the same sort leave one key, and the later detail replaces the earlier in the map.
            for(int i=0 ;i<detailList.size();i++){
                ProductDetail detail = detailList.get(i);
                treeSetSort.add(detail.getSort());
                productDetailMap.put(detail.getSort(),detail);
            }
        }
    }


    /**
     * 初始化图片选择器
     */
    private void initImagePicker() {
        // ImagePicker is a singleton, so these settings also hold for any later picker use in the
        // app.
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        // Single selection mode means the result list holds one item, which onActivityResult reads
        // at index 0.
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        LogUtils.d("width:" +mWidth + " height:" +mHeight);

        // The crop frame and the saved file are both 400 by 300 pixels, whatever the screen size.
        int focusWidth = 400;
        int focusHeight = 300;
        imagePicker.setFocusWidth(focusWidth);   //裁剪框的宽度。单位像素（圆形自动取最小边）
        imagePicker.setFocusHeight(focusHeight);  //裁剪框的高度。单位像素（圆形自动取最小边）
        imagePicker.setOutPutX(400);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(300);//保存文件的高度。单位像素
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by resultCode: 123 from the detail editor, 1004 from the picker,
        // whose branch then uses requestCode to choose the slot; any other result is ignored.
        switch (resultCode) {
            case 123:

               // Only a result of 1 takes the editor's changes, and then the map and sort set are
               // replaced whole, not merged.
               int result = data.getIntExtra("result",0);
               LogUtils.d("商品详情返回 result:"+result);
               if(result ==1 ){
                   productDetailMap = (Map<Integer, ProductDetail>) data.getSerializableExtra("map");
                   treeSetSort = (TreeSet<Integer>) data.getSerializableExtra("treeSetSort");
                   delImageStr = delImageStr + data.getStringExtra("delImageStr");
                   // Deleted detail ids are appended too, so deletions from earlier visits are kept.
                   delStr = delStr + data.getStringExtra("delStr");
               }
                break;
            case 1004://图片选择图片


                // A picker return with no data leaves every slot unchanged.
                if(data==null) break;

                // Request code 200 is not used by any slot launch here and only logs the picked
                // path.
                if(requestCode ==200 ){
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    ImageItem imageItem = images.get(0);
                    LogUtils.d("path " +imageItem.path);
                }else{
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    ImageItem imageItem = images.get(0);
                    // The request code picks the slot: 1000 main, 2000 slot 1, 3000 slot 2, 4000
                    // slot 3; a pick with 3000 sets img_path2, later sent as pic3 and fileName3.
                    if(requestCode == 1000){
                        // The preview loads straight from the local path, and setting the path is
                        // what makes submit upload this picture.
                        img_upload_main.setImageURI(Uri.parse(imageItem.path));
                        img_del_main.setVisibility(View.VISIBLE);
                        img_location_main = 1;
                        img_path_main = imageItem.path;
                        img_intro_num ++;
                    }else if(requestCode == 2000){
                        img_upload1.setImageURI(Uri.parse(imageItem.path));
                        img_del1.setVisibility(View.VISIBLE);
                        img_location1 = 1;
                        img_path1 = imageItem.path;
                        img_intro_num ++;
                    }else if(requestCode == 3000){
                        img_upload2.setImageURI(Uri.parse(imageItem.path));
                        img_del2.setVisibility(View.VISIBLE);
                        img_location2 = 1;
                        img_path2 = imageItem.path;
                        img_intro_num ++;
                    }else if(requestCode == 4000){
                        img_upload3.setImageURI(Uri.parse(imageItem.path));
                        img_del3.setVisibility(View.VISIBLE);
                        img_location3 = 1;
                        img_path3 = imageItem.path;
                        img_intro_num ++;
                    }
                }

                break;
            default:
                break;
        }
    }

    //根据一级菜单ID获取二级列表
    private void findMenuDataByPid(final int pid) {
        // The cache is checked first; on a hit the list is copied into smalllist and the grid
        // refreshed with no request.
        LogUtils.d("*****获取菜单列表 pid:" + pid);
        if (map.get(pid) != null) {
            LogUtils.d("菜单列表不为空 pid:" + pid + " size:" + map.get(pid).size());
            smalllist.clear();
            smalllist.addAll(map.get(pid));
            rightAdapter.setdata(smalllist);
            rightAdapter.notifyDataSetChanged();
        } else {
            // On a miss the children of pid are fetched, parsed from the "data" array with Gson
            // into Menu items, and cached under pid.
            OkGo.get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html").tag(this)
                    .params("key", Constant.key)
                    .params("pid", pid)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.d("收到菜单数据s:" + s);
                            if (s != null) {
                                smalllist.clear();
                                ArrayList<com.belranor.ling.model.Menu> list = new ArrayList<Menu>();
                                Gson gson = new Gson();
                                try {
                                    org.json.JSONObject json = new org.json.JSONObject(s);
                                    JSONArray jsonArray = (JSONArray) json.get("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Menu menu = gson.fromJson(jsonArray.getString(i), com.belranor.ling.model.Menu.class);

                                        list.add(menu);
                                    }
                                } catch (JSONException e) {
                                    // After a parse failure the items read so far, possibly none,
                                    // are still cached, so later calls for this pid do not fetch
                                    // again.
                                    e.printStackTrace();
                                }

                                map.put(pid, list);
                                smalllist.addAll(list);
                                LogUtils.d("pid:" + pid + " size:" + list.size());
                                // The first result creates the grid adapter; later results swap
                                // its data and refresh.
                                if (rightAdapter == null) {
                                    rightAdapter = new RightAdapter(MerchantProductUpdateActivity.this, list);
                                    lv_right_menu.setAdapter(rightAdapter);

                                } else {
                                    rightAdapter.setdata(smalllist);
                                    rightAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                        }
                    });
        }
    }

    /**
     * 关闭菜单布局
     */
    private void hideMenu() {
        // Hides the panel and clears menuOpen; the selection made in it stays in bigMenu and
        // smallMenu.
        ll_menu.setVisibility(View.INVISIBLE);
        menuOpen = false;
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        // Shows the panel and binds its back button; the first opening also builds the fixed
        // parent list.
        ll_menu.setVisibility(View.VISIBLE);
        menuOpen = true;
        menuBack = (RelativeLayout) findViewById(R.id.rl_menu_goback);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });
        if (biglist.size() == 0) {
            initBigMenuList();
            lv_left_menu.setAdapter(leftAdapter);
            // Polls up to ten times at one-second steps until the left list has laid out a row,
            // then on the UI thread gives the first row the selected background, marker and text
            // colour.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (lv_left_menu.getChildCount() > 0) {
                            break;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final View view = lv_left_menu.getChildAt(0);
                            view.setBackgroundColor(getResources().getColor(R.color.colorGray));//第一栏默认有选中背景色，并且字体变色
                            TextView tv_left_bg = (TextView) view.findViewById(R.id.tv_left_bg);
                            tv_left_bg.setVisibility(View.VISIBLE);
                            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                            tv_name.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                    });
                }
            }).start();

        }
        // A left tap sets bigMenu, loads its children, highlights the tapped row and resets the
        // previous one, which is the first row before any tap.
        lv_left_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d("点击了：" + biglist.get(position).getName());
                bigMenu = biglist.get(position);
                view.setBackgroundColor(getResources().getColor(R.color.colorGray));
                findMenuDataByPid(biglist.get(position).getId());
                TextView tv_left_bg = (TextView) view.findViewById(R.id.tv_left_bg);
                tv_left_bg.setVisibility(View.VISIBLE);
                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                tv_name.setTextColor(getResources().getColor(R.color.colorPrimary));
                if (lastMenu == null) {
                    lastMenu = lv_left_menu.getChildAt(0);
                }
                lastMenu.setBackgroundColor(getResources().getColor(R.color.big_menu));
                ((TextView) lastMenu.findViewById(R.id.tv_left_bg)).setVisibility(View.INVISIBLE);
                TextView last_name = (TextView) lastMenu.findViewById(R.id.tv_name);
                last_name.setTextColor(getResources().getColor(R.color.colorBlack));
                lastMenu = view;
            }
        });
        lv_right_menu = (GridView) findViewById(R.id.right_gridview);
        // Opening the panel loads the children of the first parent and makes it bigMenu, matching
        // the row highlighted by default.
        findMenuDataByPid(biglist.get(0).getId());
        bigMenu = biglist.get(0);
        lv_right_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on an empty grid does nothing; otherwise the child is kept in smallMenu,
                // the type label shows "parent - child", and the panel closes.
                if (smalllist == null || smalllist.size() == 0) {
                    return;
                } else {
                    smallMenu = smalllist.get(position);
                    TextView tv_menu = (TextView) view.findViewById(R.id.tv_name1);
                    tv_type.setText(bigMenu.getName() + " - " + tv_menu.getText());
                    hideMenu();
                }
            }
        });
    }

    /**
     * Appends twelve fixed parent categories in display order, whose ids are not sequential; each
     * id is the pid that findMenuDataByPid requests, and showMenu calls this only while the list
     * is empty, since a second call would add them again.
     */
    public void initBigMenuList() {

        com.belranor.ling.model.Menu menu = new com.belranor.ling.model.Menu();
        menu.setId(1);
        menu.setName("装修装饰");
        biglist.add(menu);

        com.belranor.ling.model.Menu menu1 = new com.belranor.ling.model.Menu();
        menu1.setId(364);
        menu1.setName("安装服务");
        biglist.add(menu1);

        com.belranor.ling.model.Menu menu2 = new Menu();
        menu2.setId(2);
        menu2.setName("家政服务");
        biglist.add(menu2);

        com.belranor.ling.model.Menu menu3 = new Menu();
        menu3.setId(3);
        menu3.setName("搬家服务");
        biglist.add(menu3);

        com.belranor.ling.model.Menu menu4 = new com.belranor.ling.model.Menu();
        menu4.setId(7);
        menu4.setName("附近回收");
        biglist.add(menu4);

        com.belranor.ling.model.Menu menu5 = new com.belranor.ling.model.Menu();
        menu5.setId(8);
        menu5.setName("附近转让");
        biglist.add(menu5);

        com.belranor.ling.model.Menu menu6 = new com.belranor.ling.model.Menu();
        menu6.setId(6);
        menu6.setName("附近维修");
        biglist.add(menu6);

        com.belranor.ling.model.Menu menu7 = new com.belranor.ling.model.Menu();
        menu7.setId(5);
        menu7.setName("附近免费");
        biglist.add(menu7);

        com.belranor.ling.model.Menu menu8 = new com.belranor.ling.model.Menu();
        menu8.setId(4);
        menu8.setName("家庭急救");
        biglist.add(menu8);

        com.belranor.ling.model.Menu menu9 = new com.belranor.ling.model.Menu();
        menu9.setId(12);
        menu9.setName("附近水果");
        biglist.add(menu9);

        com.belranor.ling.model.Menu menu10 = new com.belranor.ling.model.Menu();
        menu10.setId(13);
        menu10.setName("附近鲜花");
        biglist.add(menu10);

        com.belranor.ling.model.Menu menu11 = new com.belranor.ling.model.Menu();
        menu11.setId(14);
        menu11.setName("附近蛋糕");
        biglist.add(menu11);

    }

}
