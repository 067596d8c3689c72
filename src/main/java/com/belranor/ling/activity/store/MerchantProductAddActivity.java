/*
 * Builds a new product from an empty form and posts it to the server. Taps fill four picture slots
 * (0 is the main picture, 1 to 3 the extras), choose a price unit and a two-level category, and
 * open a detail editor whose result replaces treeSetSort and productDetailMap. submit validates
 * the form, uploads the chosen pictures through FileUtils.uploadThen, and only then does
 * addProduct post the product with the picture file names. After a successful save the description
 * blocks go to MainService under the same create_time. paths, menu and the detail map are the
 * state these steps share.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.picker.SinglePicker;

import com.google.gson.Gson;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.ProductDetail;
import com.belranor.ling.model.Store;
import com.belranor.ling.picker.GoodsCategory;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;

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
import org.json.JSONObject;

/**
 * A new product, on MerchantProductUpdateActivity's form (same layout) left empty: type (main
 * category, then its sub-category), name, door and service prices, price unit, main picture and
 * three more, and the description blocks. Saved with addProduct; the description blocks then go
 * through MainService (method 16) under the product's create_time.
 */
public class MerchantProductAddActivity extends Activity {
    /**
     * uploadIds, delIds and paths are parallel by slot index: 0 is the main picture, 1 to 3 the
     * extra ones.
     */
    private final int[] uploadIds = {R.id.img_upload_main, R.id.img_upload1, R.id.img_upload2, R.id.img_upload3};
    private final int[] delIds = {R.id.img_del_main, R.id.img_del1, R.id.img_del2, R.id.img_del3};
    /**
     * unitIds, unitImgIds and units are parallel by index; tapping row i marks its radio image and
     * writes units[i] into the price-unit label, which addProduct later sends as "unit".
     */
    private final int[] unitIds = {R.id.ll_unit_yuan, R.id.ll_unit_hour, R.id.ll_unit_square};
    private final int[] unitImgIds = {R.id.img_unit_yuan, R.id.img_unit_hour, R.id.img_unit_square};
    private final String[] units = {"元", "元/小时", "元/平方米"};
    /** 0 主图 1-3 其他图片的本地路径 */
    private final String[] paths = new String[4];

    private EditText et_name, et_door_price, et_service_price;
    private TextView tv_type, tv_service_price_unit;
    private PromptDialog promptDialog;
    /**
     * Null until a category is picked; holds the parent category, then the sub-category once one
     * is chosen.
     */
    private Menu menu;//选择的产品类型
    /**
     * Handed to MerchantProductAddDetailActivity and replaced by what it returns; only the map is
     * passed on to MainService.
     */
    private TreeSet<Integer> treeSetSort = new TreeSet<Integer>();
    private Map<Integer, ProductDetail> productDetailMap = new HashMap<Integer, ProductDetail>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_update);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.merchant_product_manager_add);
        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
        common.backOnTitle(this);
        et_name = (EditText) findViewById(R.id.et_name);
        et_door_price = (EditText) findViewById(R.id.et_door_price);
        et_service_price = (EditText) findViewById(R.id.et_service_price);
        tv_service_price_unit = (TextView) findViewById(R.id.tv_service_price_unit);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_type.setText("点击选择产品类型");
        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickParentMenu();
            }
        });
        findViewById(R.id.rl_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MerchantProductAddActivity.this, MerchantProductAddDetailActivity.class);
                intent.putExtra("treeSetSort", treeSetSort);
                intent.putExtra("map", (Serializable) productDetailMap);
                startActivityForResult(intent, 123);
            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Each slot's request code is 1000 * (slot + 1), so slot 2 uses 3000, and onActivityResult
        // turns it back: 3000 / 1000 - 1 = 2.
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so each listener keeps its own slot index instead of the
            // loop variable.
            final int slot = i;
            findViewById(uploadIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(MerchantProductAddActivity.this, ImageGridActivity.class), 1000 * (slot + 1));
                }
            });
            findViewById(delIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ImageView) findViewById(uploadIds[slot])).setImageResource(0);
                    v.setVisibility(View.INVISIBLE);
                    // Clearing the path makes submit treat the slot as empty; for slot 0 this
                    // blocks submission until a new main picture is chosen.
                    paths[slot] = null;
                }
            });
            // Delete buttons stay hidden until a picture is chosen for their slot.
            findViewById(delIds[i]).setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < 3; i++) {
            final int unit = i;
            findViewById(unitIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < 3; j++) {
                        ((ImageView) findViewById(unitImgIds[j])).setImageResource(j == unit ? R.mipmap.icn_danxuan2 : R.mipmap.icn_danxuan1);
                    }
                    tv_service_price_unit.setText(units[unit]);
                }
            });
        }

        common.pickOneImage(400, 300);
    }

    /** 先选大类，再从服务器取它的小类 */
    private void pickParentMenu() {
        // Each picker item's id is its index in this list, so list.get(item.getId()) maps the pick
        // back to its Menu.
        final List<Menu> list = common.initMenuParent();
        showMenuPicker(list, new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                final Menu parent = list.get(item.getId());
                // The parent is stored as the category at once, so if the server returns no
                // sub-categories, or the call fails, the parent alone is submitted.
                menu = parent;
                tv_type.setText(parent.getName());
                OkGo.get(Constant.SERVER_HOST + "/mobile/user/categoryListByPid.html").tag(this)
                        .params("key", Constant.key)
                        .params("pid", parent.getId())
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                final List<Menu> children = new ArrayList<>();
                                try {
                                    JSONArray jsonArray = new JSONObject(s).getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        children.add(new Gson().fromJson(jsonArray.getString(i), Menu.class));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // No sub-categories: the parent stays selected and no second
                                // picker opens.
                                if (children.size() == 0) return;
                                showMenuPicker(children, new SinglePicker.OnItemPickListener<GoodsCategory>() {
                                    @Override
                                    public void onItemPicked(int index, GoodsCategory item) {
                                        // Replaces the parent with the chosen sub-category; the
                                        // label shows both as "parent - child".
                                        menu = children.get(item.getId());
                                        tv_type.setText(parent.getName() + " - " + menu.getName());
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Wraps each Menu in a GoodsCategory whose id is its position in the list, which the pick
     * listeners use as an index. Cycling is off and a touch outside does not dismiss the picker.
     */
    private void showMenuPicker(List<Menu> list, SinglePicker.OnItemPickListener<GoodsCategory> listener) {
        List<GoodsCategory> data = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            data.add(new GoodsCategory(i, list.get(i).getName()));
        }
        SinglePicker<GoodsCategory> picker = new SinglePicker<>(this, data);
        picker.setCanceledOnTouchOutside(false);
        picker.setCycleDisable(true);
        picker.setOnItemPickListener(listener);
        picker.show();
    }

    /**
     * Checks run in order and stop at the first failure: door price, service price, category,
     * name, main picture, login; the loading dialog shows only after all pass. An empty price
     * field fails Double.parseDouble and is reported as a format error.
     */
    private void submit() {
        final String name = et_name.getText().toString().trim();
        final double door_price, service_price;
        try {
            door_price = Double.parseDouble(et_door_price.getText().toString());
        } catch (Exception e) {
            Toast.makeText(this, "上门费格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            service_price = Double.parseDouble(et_service_price.getText().toString());
        } catch (Exception e) {
            Toast.makeText(this, "服务费格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        if (menu == null) {
            Toast.makeText(this, "请选择产品类型", Toast.LENGTH_SHORT).show();
            return;
        }
        if (name.equals("")) {
            Toast.makeText(this, "产品名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (paths[0] == null) {
            Toast.makeText(this, "请上传产品主图", Toast.LENGTH_SHORT).show();
            return;
        }
        // A key of "-1" makes the screen ask the user to log in instead of submitting.
        if ("-1".equals(Constant.key)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        promptDialog.showLoading("正在提交");
        // the pictures go up first (off the main thread), then the product names them
        FileUtils.uploadThen(this, promptDialog, new Runnable() {
            @Override
            public void run() {
                // Runs only after the uploads; it uses the name and prices captured at submit
                // time, not the form's current contents.
                addProduct(name, door_price, service_price);
            }
        }, paths);
    }

    private void addProduct(String name, double door_price, double service_price) {
        // create_time ties the description blocks sent through MainService to this product
        final int create_time = (int) (System.currentTimeMillis() / 1000);
        JSONObject json_product = new JSONObject();
        try {
            json_product.put("product_name", name);
            json_product.put("door_price", door_price);
            json_product.put("service_price", service_price);
            // The unit is read from the label, so if no unit row was tapped it is whatever text
            // the layout gave the label.
            json_product.put("unit", tv_service_price_unit.getText().toString());
            json_product.put("store_id", Store.getInstance().getId().intValue());
            json_product.put("create_time", create_time);
            // Only the id and name of the chosen category, parent or sub-category, are sent.
            json_product.put("menu", new JSONObject().put("id", menu.getId()).put("name", menu.getName()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The product JSON and up to four picture file names go in one post; an empty slot sends
        // "". del_str is always empty for a new product.
        OkGo.post(Constant.SERVER_HOST + "/mobile/product/addProduct.html").tag(this)
                .params("key", Constant.key)
                .params("store_id", Store.getInstance().getId().intValue())
                .params("json_product", json_product.toString())
                .params("del_str", "")
                .params("fileName1", paths[0] == null ? "" : common.splitName(paths[0]))
                .params("fileName2", paths[1] == null ? "" : common.splitName(paths[1]))
                .params("fileName3", paths[2] == null ? "" : common.splitName(paths[2]))
                .params("fileName4", paths[3] == null ? "" : common.splitName(paths[3]))
                .execute(common.saved(this, promptDialog, "添加成功", "添加失败", new Runnable() {
                    @Override
                    public void run() {
                        // Runs only on a successful save, and starts no service when there are no
                        // description blocks.
                        if (productDetailMap.size() > 0) {
                            Intent intent = new Intent(getApplicationContext(), MainService.class);
                            intent.setAction("storeAction");
                            intent.putExtra("method", MainService.addProductDetail);
                            intent.putExtra("detailMap", (Serializable) productDetailMap);
                            intent.putExtra("create_time", create_time);
                            // On API 26 and later the service is started with
                            // startForegroundService; earlier versions use startService.
                            if (Build.VERSION.SDK_INT >= 26) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        }
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The detail editor answers with result code 123 and extra result 1; both structures are
        // then replaced wholesale by what it returns.
        if (resultCode == 123 && data != null && data.getIntExtra("result", 0) == 1) {
            productDetailMap = (Map<Integer, ProductDetail>) data.getSerializableExtra("map");
            treeSetSort = (TreeSet<Integer>) data.getSerializableExtra("treeSetSort");
        } else if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode >= 1000 && requestCode <= 4000) {
            // Only the first selected image is used for the slot.
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            // Recovers the slot from the request code: 1000 to 4000 map to slots 0 to 3.
            int slot = requestCode / 1000 - 1;
            paths[slot] = images.get(0).path;
            ((ImageView) findViewById(uploadIds[slot])).setImageURI(Uri.parse(paths[slot]));
            findViewById(delIds[slot]).setVisibility(View.VISIBLE);
        }
    }
}
