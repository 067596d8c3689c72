/*
 * Collects a company's basic profile on one screen and submits it to the server. onCreate binds
 * the views and builds four single-choice pickers, each of whose listeners writes the chosen name
 * into a TextView, while the address picker is rebuilt on each tap. Two yes/no pairs set the
 * isShangShi and isFinancing flags, and image picker results fill a logo plus up to three intro
 * picture slots whose local paths live in logoPath and introPaths. On submit, submitContent checks
 * the text fields, send uploads the picked files on a worker thread, and save then posts every
 * field with the file names, closing the screen when the server answers code 1.
 */
package com.belranor.ling.activity.certification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;
import cn.qqtheme.framework.picker.SinglePicker;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.picker.AddressPickTask;
import com.belranor.ling.picker.GoodsCategory;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every clickable view except the back bar is routed
 * through one switch in onClick by view id.
 */
public class QiYeBasicActivity extends Activity implements View.OnClickListener{

    private RelativeLayout back;
    private SinglePicker<GoodsCategory> jobPicker; //行业类型
    private AddressPickTask addressPickTask; //选择地点的三级联动
    private SinglePicker<GoodsCategory> manPicker; //公司人员
    private SinglePicker<GoodsCategory> xingzhiPicker; //公司性质
    private SinglePicker<GoodsCategory> leverPicker; //公司类型
    private LinearLayout ll_choose_address;  //选择地址的三级联动
    private TextView tv_choose_address;

    private LinearLayout ll_choose_company_type; //选择行业类型
    private TextView tv_company_type;

    private LinearLayout ll_choose_company_people; //具体人数
    private TextView tv_choose_company_people;

    private LinearLayout ll_choose_company_xingzhi; //公司性质
    private TextView tv_choose_company_xingzhi;

    private LinearLayout ll_choose_company_level; //公司类型
    private TextView tv_choose_company_level;

    /**
     * Starts false and is sent as 1 or 0 by save; only the two shangshi rows change it.
     */
    private boolean isShangShi = false; //是否上市
    private ImageView shangshi_img_yes;
    private ImageView shangshi_img_no;
    private LinearLayout ll_shangshi_yes;
    private LinearLayout ll_shangshi_no;

    private boolean isFinancing = false; //是否融资
    private ImageView finance_img_yes;
    private ImageView finance_img_no;
    private LinearLayout ll_finance_yes;
    private LinearLayout ll_finance_no;

    private EditText et_name;
    private EditText et_webdress;
    private EditText et_group_intro; //集团简介
    private EditText et_company_intro; //公司简介
    private Button btn_submit; //提交

    private ImageView img_logo; //上传logo图片
    private ImagePicker imagePicker;
    private ImageView img_intro_add; //上传介绍图片-
    /**
     * Count of filled intro slots, kept between 0 and 3 by the add check in onClick, which refuses
     * a fourth pick.
     */
    private int img_intro_num = 0;
    private ImageView img_intro1;
    private ImageView img_intro2;
    private ImageView img_intro3;
    private ImageView img_del1;
    private ImageView img_del2;
    private ImageView img_del3;
    /**
     * Each slot flag is 0 when its picture is empty and 1 when filled; onActivityResult fills the
     * lowest-numbered empty slot.
     */
    private int img_location1 = 0;
    private int img_location2 = 0;
    private int img_location3 = 0;
    /**
     * Null until a logo is picked; save then sends an empty file name for it.
     */
    private String logoPath; //logo的本地路径
    /**
     * Index i belongs to slot i + 1 and is null while that slot is empty, so send and save skip or
     * blank it.
     */
    private String[] introPaths = new String[3]; //介绍图片的本地路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById below reads from it.
        setContentView(R.layout.user_qiye_basic);

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QiYeBasicActivity.this.finish();
            }
        });

        // The pickers are built once here and only shown on later taps, so their listeners can
        // rely on initView having bound the TextViews they write to.
        initView();
        onSinglePicker();
        pickerPeople();
        pickerXingzhi();
        pickerLevel();
    }

    /**
     * Binds views, registers this activity as the click listener and configures the shared image
     * picker used for both the logo and the intro pictures.
     */
    private void initView(){
        ll_choose_address = (LinearLayout)findViewById(R.id.choose_address);
        ll_choose_address.setOnClickListener(this);
        tv_choose_address = (TextView)findViewById(R.id.tv_choose_address);

        ll_choose_company_type = (LinearLayout)findViewById(R.id.ll_choose_company_type);
        ll_choose_company_type.setOnClickListener(this);
        tv_company_type = (TextView)findViewById(R.id.tv_company_type);

        ll_choose_company_people = (LinearLayout)findViewById(R.id.ll_choose_company_people);
        ll_choose_company_people.setOnClickListener(this);
        tv_choose_company_people = (TextView)findViewById(R.id.tv_choose_company_people);

        ll_choose_company_xingzhi = (LinearLayout)findViewById(R.id.ll_choose_company_xingzhi);
        ll_choose_company_xingzhi.setOnClickListener(this);
        tv_choose_company_xingzhi = (TextView)findViewById(R.id.tv_choose_company_xingzhi);

        ll_choose_company_level = (LinearLayout)findViewById(R.id.ll_choose_company_level);
        ll_choose_company_level.setOnClickListener(this);
        tv_choose_company_level = (TextView)findViewById(R.id.tv_choose_company_level);

        shangshi_img_yes = (ImageView)findViewById(R.id.shangshi_img_yes);
        shangshi_img_no = (ImageView)findViewById(R.id.shangshi_img_no);
        finance_img_yes = (ImageView)findViewById(R.id.finance_img_yes);
        finance_img_no = (ImageView)findViewById(R.id.finance_img_no);

        ll_shangshi_yes = (LinearLayout)findViewById(R.id.ll_shangshi_yes);
        ll_shangshi_yes.setOnClickListener(this);

        ll_shangshi_no = (LinearLayout)findViewById(R.id.ll_shangshi_no);
        ll_shangshi_no.setOnClickListener(this);

        ll_finance_yes = (LinearLayout)findViewById(R.id.ll_finance_yes);
        ll_finance_yes.setOnClickListener(this);

        ll_finance_no = (LinearLayout)findViewById(R.id.ll_finance_no);
        ll_finance_no.setOnClickListener(this);

        et_name = (EditText)findViewById(R.id.et_name);
        et_webdress = (EditText) findViewById(R.id.et_webdress);
        et_group_intro = (EditText)findViewById(R.id.et_group_intro);
        et_company_intro = (EditText) findViewById(R.id.et_company_intro);

        btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        img_logo = (ImageView)findViewById(R.id.img_logo);
        img_logo.setOnClickListener(this);

        img_intro_add = (ImageView)findViewById(R.id.img_intro_add);
        img_intro_add.setOnClickListener(this);

        img_intro1 = (ImageView)findViewById(R.id.img_intro1);
        img_intro2 = (ImageView)findViewById(R.id.img_intro2);
        img_intro3 = (ImageView)findViewById(R.id.img_intro3);

        img_del1 = (ImageView)findViewById(R.id.img_del1);
        img_del1.setOnClickListener(this);
        img_del2 = (ImageView)findViewById(R.id.img_del2);
        img_del2.setOnClickListener(this);
        img_del3 = (ImageView)findViewById(R.id.img_del3);
        img_del3.setOnClickListener(this);

        // ImagePicker is obtained through getInstance, so these settings apply to the instance
        // that ImageGridActivity later reads: single selection, cropping to a 500 by 500 pixel
        // rectangle.
        imagePicker =ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true); //是否按矩形区域保存
        imagePicker.setMultiMode(false);
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(500);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(500);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(500);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(500);//保存文件的高度。单位像素
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
    }

    /**
     * Only builds and wires the task; the caller in onClick must execute it afterwards, passing
     * the initial selection.
     */
    public void onAddressPicker() {


        addressPickTask = new AddressPickTask(this);
        addressPickTask.setHideProvince(false);
        addressPickTask.setHideCounty(false);
        addressPickTask.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                showToast("数据初始化失败");
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {

                // The three names are joined with single spaces, e.g. the default selection gives
                // "浙江省 杭州市 余杭区"; save later posts this text unchanged.
                tv_choose_address.setText(province.getAreaName()+" "+city.getAreaName()+" "+county.getAreaName());
            }
        });
    }

    //行业类型
    public void onSinglePicker() {
        // Only the name is written to the TextView and sent to the server; the numeric ids stay
        // inside the picker.
        List<GoodsCategory> data = new ArrayList<>();
        data.add(new GoodsCategory(1, "销售/人力/行政/客服/财务"));
        data.add(new GoodsCategory(2, "互联网/硬件/通信"));
        data.add(new GoodsCategory(3, "金融/保险"));
        data.add(new GoodsCategory(4, "市场/公关/广告"));
        data.add(new GoodsCategory(5, "教育/培训"));
        data.add(new GoodsCategory(6, "房地产/建筑/物业"));
        data.add(new GoodsCategory(7, "机械/汽车/电子"));
        data.add(new GoodsCategory(8, "采购/贸易/进出口"));
        data.add(new GoodsCategory(9, "交通运输/物流"));
        data.add(new GoodsCategory(10, "法律/咨询"));
        data.add(new GoodsCategory(11, "生产/加工/制造"));
        data.add(new GoodsCategory(12, "餐饮/酒店/批发/零售/快速消费品"));
        data.add(new GoodsCategory(13, "石油化工/能源/环保"));
        data.add(new GoodsCategory(14, "美容/保健"));
        data.add(new GoodsCategory(15, "医药/生物工程/医疗器械"));
        data.add(new GoodsCategory(16, "家政"));
        data.add(new GoodsCategory(17, "服装/纺织/印染"));
        data.add(new GoodsCategory(18, "影视/艺术"));
        data.add(new GoodsCategory(19, "农林牧渔/其他"));

        jobPicker = new SinglePicker<>(this, data);
        jobPicker.setCanceledOnTouchOutside(false);
        // Index 1 is the second entry of the list, so each picker opens on its second item rather
        // than the first.
        jobPicker.setSelectedIndex(1);
        jobPicker.setCycleDisable(true);
        // Picking an item only fills the TextView; submitContent later reads that text back as the
        // chosen value.
        jobPicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                tv_company_type.setText(item.getName());
            }
        });
    }


    //公司人数
    public void pickerPeople() {
        List<GoodsCategory> data = new ArrayList<>();
        data.add(new GoodsCategory(1, "50人以下"));
        data.add(new GoodsCategory(2, "50-100人"));
        data.add(new GoodsCategory(3, "100-500人"));
        data.add(new GoodsCategory(4, "500-1000人"));
        data.add(new GoodsCategory(5, "1000人以上"));

        manPicker = new SinglePicker<>(this, data);
        manPicker.setCanceledOnTouchOutside(false);
        manPicker.setSelectedIndex(1);
        manPicker.setCycleDisable(true);
        manPicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                tv_choose_company_people.setText(item.getName());
            }
        });
    }


    //公司性质
    public void pickerXingzhi() {
        List<GoodsCategory> data = new ArrayList<>();
        data.add(new GoodsCategory(1, "民营"));
        data.add(new GoodsCategory(2, "国企"));
        data.add(new GoodsCategory(3, "中外合资"));

        xingzhiPicker = new SinglePicker<>(this, data);
        xingzhiPicker.setCanceledOnTouchOutside(false);
        xingzhiPicker.setSelectedIndex(1);
        xingzhiPicker.setCycleDisable(true);
        xingzhiPicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                tv_choose_company_xingzhi.setText(item.getName());
            }
        });
    }

    //公司类型
    public void pickerLevel() {
        List<GoodsCategory> data = new ArrayList<>();
        data.add(new GoodsCategory(1, "普通企业"));
        data.add(new GoodsCategory(2, "明星企业"));


        leverPicker = new SinglePicker<>(this, data);
        leverPicker.setCanceledOnTouchOutside(false);
        leverPicker.setSelectedIndex(1);
        leverPicker.setCycleDisable(true);
        leverPicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<GoodsCategory>() {
            @Override
            public void onItemPicked(int index, GoodsCategory item) {
                tv_choose_company_level.setText(item.getName());
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            // Request code 200 is the one the logo tap uses, and 100 is handled the same way; the
            // new path replaces any earlier logo.
            if (data != null && (requestCode == 100||requestCode==200)) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Only the first item is read because multi mode is off in initView.
                ImageItem imageItem = images.get(0);
                img_logo.setImageURI(Uri.parse(imageItem.path));
                logoPath = imageItem.path;
            }
            if (data != null && requestCode == 300) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                ImageItem imageItem = images.get(0);
                // The count rises before a slot is chosen; the add button blocks at 3, so at most
                // three results arrive while slots are free.
                img_intro_num++;
                // Slots fill in order 1, 2, 3 by first free flag: with slots 1 and 3 filled and
                // slot 2 deleted, the next picture goes into slot 2.
                if (img_location1 == 0) {
                    img_intro1.setImageURI(Uri.parse(imageItem.path));
                    introPaths[0] = imageItem.path;
                    img_del1.setVisibility(View.VISIBLE);
                    img_location1 = 1;
                }else if (img_location2 == 0){
                    img_intro2.setImageURI(Uri.parse(imageItem.path));
                    introPaths[1] = imageItem.path;
                    img_del2.setVisibility(View.VISIBLE);
                    img_location2 = 1;
                }else if (img_location3 == 0){
                    img_intro3.setImageURI(Uri.parse(imageItem.path));
                    introPaths[2] = imageItem.path;
                    img_del3.setVisibility(View.VISIBLE);
                    img_location3 = 1;
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        Intent intent2;
        switch (v.getId()){
            case R.id.ll_choose_company_type:
                jobPicker.show();
                break;
            case R.id.ll_choose_company_people:
                manPicker.show();
                break;
            case R.id.ll_choose_company_xingzhi:
                xingzhiPicker.show();
                break;
            case R.id.ll_choose_company_level:
                leverPicker.show();
                break;
            case R.id.choose_address:
                // An AsyncTask runs only once, so each tap makes a new address task. These three
                // names are the initial selection the address picker opens on.
                onAddressPicker();
                addressPickTask.execute("浙江省", "杭州市", "余杭区");
                break;
            case R.id.ll_shangshi_yes:
                // Each yes/no pair behaves as a radio group: yes shows icn_danxuan2 on yes and
                // icn_danxuan1 on no, and the guard skips tapping the already chosen side.
                if (!isShangShi){
                    shangshi_img_yes.setImageResource(R.mipmap.icn_danxuan2);
                    shangshi_img_no.setImageResource(R.mipmap.icn_danxuan1);
                    isShangShi = true;
                }
                break;
            case R.id.ll_shangshi_no:
                if (isShangShi){
                    shangshi_img_yes.setImageResource(R.mipmap.icn_danxuan1);
                    shangshi_img_no.setImageResource(R.mipmap.icn_danxuan2);
                    isShangShi = false;
                }
                break;
            case R.id.ll_finance_yes:
                if (!isFinancing){
                    finance_img_yes.setImageResource(R.mipmap.icn_danxuan2);
                    finance_img_no.setImageResource(R.mipmap.icn_danxuan1);
                    isFinancing = true;
                }
                break;
            case R.id.ll_finance_no:
                if (isFinancing){
                    finance_img_yes.setImageResource(R.mipmap.icn_danxuan1);
                    finance_img_no.setImageResource(R.mipmap.icn_danxuan2);
                    isFinancing = false;
                }
                break;
            case R.id.img_logo:
                intent2 = new Intent(this,ImageGridActivity.class);
                // 200 matches the logo branch in onActivityResult.
                startActivityForResult(intent2,200);
                break;
            case R.id.img_intro_add:
                // Three means every slot is filled, so no picker is opened.
                if (img_intro_num == 3){
                    showToast("只能上传3张图片");
                }else{
                    Intent intent_add = new Intent(this,ImageGridActivity.class);
                    startActivityForResult(intent_add,300);
                }
                break;
            case R.id.img_del1:
                // Clearing a slot resets its image, hides its delete button, lowers the count,
                // frees the slot for the next pick and nulls its path so the file is neither
                // uploaded nor named in save.
                img_intro1.setImageResource(0);
                img_del1.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location1 = 0;
                introPaths[0] = null;
                break;
            case R.id.img_del2:
                img_intro2.setImageResource(0);
                img_del2.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location2 = 0;
                introPaths[1] = null;
                break;
            case R.id.img_del3:
                img_intro3.setImageResource(0);
                img_del3.setVisibility(View.INVISIBLE);
                img_intro_num--;
                img_location3 = 0;
                introPaths[2] = null;
                break;
            case R.id.btn_submit:
                // A false result means some required text was blank; upload and save failures are
                // reported later by their own toasts.
                if (!submitContent()){
                    showToast("请完善信息后再提交");
                }
                break;


        }
    }

    /**
     * Returns true only when all nine text values are non-blank after trimming, e.g. a name of
     * only spaces fails; pictures and the two flags are not required.
     */
    private boolean submitContent(){
        boolean flag = false;
        String name = et_name.getText().toString();
        String address = tv_choose_address.getText().toString();
        String webaddress = et_webdress.getText().toString();
        String type = tv_company_type.getText().toString();
        String people = tv_choose_company_people.getText().toString();
        String xingzhi = tv_choose_company_xingzhi.getText().toString();
        String level = tv_choose_company_level.getText().toString();
        String group_intro = et_group_intro.getText().toString();
        String company_intro = et_company_intro.getText().toString();
        if (name != null && !"".equals(name.trim()) && address != null && !"".equals(address.trim())
                && webaddress != null && !"".equals(webaddress.trim()) && type != null && !"".equals(type.trim())
                && people != null && !"".equals(people.trim()) && xingzhi != null && !"".equals(xingzhi.trim())
                && level != null && !"".equals(level.trim()) && group_intro != null && !"".equals(group_intro.trim())
                && company_intro != null && !"".equals(company_intro.trim())){

            if (isShangShi){

            }

            if (isFinancing){

            }

            // The form is sent by send(); a true result only stops the "complete the information"
            // toast.
            send();
            flag = true;
        }
        return flag;
    }

    /** The pictures go up first (off the main thread), then the form names them. */
    private void send() {
        // A key of "-1" stops the submit here before any upload, with the toast asking the user to
        // log in.
        if ("-1".equals(Constant.key)) {
            showToast("请先登录");
            return;
        }
        // The list holds the logo first and then filled intro slots in slot order: a logo with
        // slots 1 and 3 filled gives three files.
        final ArrayList<File> files = new ArrayList<File>();
        if (logoPath != null) files.add(new File(logoPath));
        for (String path : introPaths) {
            if (path != null) files.add(new File(path));
        }
        // uploadMoreFile returns its result directly, so it runs on a new thread to keep the main
        // thread free while the files go up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean uploaded = FileUtils.uploadMoreFile(files, null, QiYeBasicActivity.this);
                // The result is handed back to the main thread because save reads views and both
                // branches show toasts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploaded) {
                            // The form is posted only after the upload reports success, so the
                            // server is sent names of files that were uploaded.
                            save();
                        } else {
                            showToast("上传失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Gives an empty string for a null path, so an unpicked logo or empty slot posts as an empty
     * value instead of failing in splitName.
     */
    private String fileName(String path) {
        return path == null ? "" : common.splitName(path);
    }

    private void save() {
        // Posts every field in one request tagged with this activity; text typed into EditTexts is
        // trimmed, picker text is sent as shown, and both flags go as 1 or 0.
        OkGo.post(Constant.SERVER_HOST + "/mobile/user/updateCompanyBasic.html").tag(this)
                .params("key", Constant.key)
                .params("company_name", et_name.getText().toString().trim())
                .params("company_address", tv_choose_address.getText().toString())
                .params("website", et_webdress.getText().toString().trim())
                .params("industry", tv_company_type.getText().toString())
                .params("staff", tv_choose_company_people.getText().toString())
                .params("xingzhi", tv_choose_company_xingzhi.getText().toString())
                .params("level", tv_choose_company_level.getText().toString())
                .params("shangshi", isShangShi ? 1 : 0)
                .params("financing", isFinancing ? 1 : 0)
                .params("group_intro", et_group_intro.getText().toString().trim())
                .params("intro", et_company_intro.getText().toString().trim())
                .params("logo", fileName(logoPath))
                .params("fengcai1", fileName(introPaths[0]))
                .params("fengcai2", fileName(introPaths[1]))
                .params("fengcai3", fileName(introPaths[2]))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // Starts at 0 so a body that is not JSON or lacks code falls through to
                        // the failure toast.
                        int code = 0;
                        try {
                            code = new JSONObject(s).getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only code 1 counts as saved; the screen then closes, while any other
                        // code keeps the form open for another try.
                        if (code == 1) {
                            showToast("保存成功");
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network or HTTP error shows the same failure toast as a non-1 code and
                        // leaves the form as it is.
                        super.onError(call, response, e);
                        showToast("保存失败");
                    }
                });
    }
}
