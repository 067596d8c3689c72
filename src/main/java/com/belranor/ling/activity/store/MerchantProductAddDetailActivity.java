/*
 * Lets the user edit an ordered list of product-detail blocks (text, image or divider line) passed
 * in through the starting intent, then hands the edited list back to the caller. Two structures
 * must stay in step: treeSetSort holds the sort keys in ascending order, and detailMap maps each
 * key to a ProductDetailView carrying type, content, an optional server detail_id and its inflated
 * view. showView walks the set, looks each key up in the map, builds any missing view and refills
 * ll_detail. Adding, moving up and deleting blocks edit both structures. Submit turns the blocks
 * into ProductDetail objects and returns them, together with the ids that were deleted, under
 * result code 123.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.EmojiModel;
import com.belranor.ling.model.Menu;
import com.belranor.ling.model.ProductDetail;
import com.belranor.ling.model.ProductDetailView;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MerchantProductAddDetailActivity extends Activity {
    /**
     * Blocks keyed by their sort value. showView only shows a block whose key is also in
     * treeSetSort, and it skips a key in the set that has no entry here.
     */
    private Map<Integer,ProductDetailView> detailMap = new HashMap<>();
    /**
     * Read from the intent extra "bigMneu", spelled as it stands, since the caller must use the
     * same key.
     */
    private Menu bigMenu;
    private float mDensity;
    private int mDensityDpi;
    /**
     * Screen width in pixels; the Picasso transformation scales every image to this width.
     */
    private int mWidth;
    private int mHeight;
    private RelativeLayout back;
    /**
     * Ascending sort keys that fix the display order; its first and lower(key) drive the move-up
     * buttons.
     */
    private TreeSet<Integer> treeSetSort;
    LayoutInflater inflater;
    List<EmojiModel> emoji_list;
    SpannableString spannable;
    /**
     * Type codes stored on each ProductDetailView; showView switches on them, and submit checks
     * the literal 2 for text.
     */
    private static final int DETAIL_IMAGE = 1;
    private static final int DETAIL_TEXT = 2;
    private static final int DETAIL_LINE = 4;
    private Button btn_add_content;
    PopupWindow mPopupWindow;
    private PromptDialog promptDialog;
    private TextView submit;
    private List<View> viewList = new ArrayList<>();

    private LinearLayout ll_detail;
    private ImagePicker imagePicker;
    /**
     * Key for the next new block. The add methods use it and then increment it; showView resets it
     * to one past the largest key, so after loading keys {0,1,2} it becomes 3.
     */
    int maxSort = 0;
    /**
     * Comma-terminated list of server image contents to delete, e.g. two deleted images give
     * "a,b,".
     */
    private String delImageStr = "";
    /**
     * Comma-terminated list of deleted server detail ids, e.g. deleting ids 12 and 15 gives
     * "12,15,".
     */
    private String delStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_product_add_detail);

        // The caller passes the sort keys and the blocks in a map keyed by sort; treeSetSort may
        // be null and is replaced at the null check below.
        bigMenu = (Menu) getIntent().getSerializableExtra("bigMneu");
        treeSetSort = (TreeSet<Integer>) getIntent().getSerializableExtra("treeSetSort");

        // Only read when treeSetSort is not empty, so a caller with no blocks may leave this extra
        // out.
        Map<Integer,ProductDetail> map = (Map<Integer,ProductDetail>)getIntent().getSerializableExtra("map");
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        back = (RelativeLayout)findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogBack();
            }
        });

        // The metrics must be read before any image loads, because the transformation reads mWidth
        // when Picasso calls it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;


        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        submit = (TextView)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An empty list with nothing deleted is reported as result 0, the same value the
                // back dialog sends; once blocks were deleted the (possibly empty) map and the
                // delete lists go back with result 1.
                if(treeSetSort.size()==0 && delStr.equals("")) {
                    intent.putExtra("result",0);
                } else {
                    // A new map is built so that only blocks still in treeSetSort are returned,
                    // each keyed by its current sort.
                    Map<Integer,ProductDetail> map = new HashMap<>();
                    Iterator<Integer> it = treeSetSort.iterator();
                    while(it.hasNext()){
                        Integer n = it.next();
                        if(detailMap.containsKey(n)) {
                            ProductDetailView detailView = detailMap.get(n);
                            if(detailView!=null){
                                ProductDetail detail = new ProductDetail();
                                LogUtils.d("提交 detail_id:" + detailView.getDetail_id());
                                detail.setDetail_id(detailView.getDetail_id());
                                detail.setSort(detailView.getSort());
                                detail.setType(detailView.getType());
                                detail.setContent(detailView.getContent());

                                // Typed text stays in the EditText and is never written back to
                                // detailView, so the live view is read here for text blocks.
                                if(detailView.getType()==2){
                                    EditText editText = (EditText) detailView.getView().findViewById(R.id.et_text);
                                    detail.setContent(editText.getText().toString());
                                }
                                // Keyed by getSort(), which matches n because move-up swaps both
                                // the map entries and the sort fields.
                                map.put(detailView.getSort(),detail);
                            }

                        }
                    }

                    intent.putExtra("result",1);
                    intent.putExtra("treeSetSort",treeSetSort);
                    intent.putExtra("map",(Serializable) map);
                    intent.putExtra("delImageStr",delImageStr);
                    intent.putExtra("delStr",delStr);
                }
                // Both branches use request-independent code 123; the caller tells them apart by
                // the "result" extra.
                MerchantProductAddDetailActivity.this.setResult(123,intent);
                MerchantProductAddDetailActivity.this.finish();
            }
        });

        ll_detail = (LinearLayout)findViewById(R.id.ll_detail);
        btn_add_content = (Button)findViewById(R.id.btn_add_content);
        btn_add_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindowByAddContent();
            }
        });

        initImagePicker();
        if(treeSetSort==null) {
            treeSetSort = new TreeSet<>();
        }

        // Rebuilds detailMap from the passed map with no views attached, so showView creates each
        // one with the create methods. Entries are stored under detail.getSort() rather than the
        // map key.
        if(treeSetSort.size()>0) {
            Set<Integer> set = map.keySet();
            Iterator<Integer> it = set.iterator();

            while(it.hasNext()) {
                Integer n = it.next();
                if(map.containsKey(n)) {
                    ProductDetailView detailView = new ProductDetailView();
                    ProductDetail detail = map.get(n);
                    LogUtils.d("初始化 detail_id:" + detail.getDetail_id());
                    detailView.setDetail_id(detail.getDetail_id());
                    detailView.setSort(detail.getSort());
                    detailView.setContent(detail.getContent());
                    detailView.setType(detail.getType());
                    detailMap.put(detail.getSort(),detailView);
                }
            }
            // Besides drawing the blocks, this sets maxSort past the loaded keys, so new blocks
            // cannot reuse an existing key.
            showView();
        }
    }

    /**
     * Shows a full-width bottom popup offering four kinds of block: text, image, template and
     * line. Each choice either adds a block at once or starts a picker activity.
     */
    private void showPopupWindowByAddContent() {
        // 一个自定义的布局，作为显示的内容
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.merchant_product_add_detail_popup, null);
        final LinearLayout ll_add_text = (LinearLayout) popupView.findViewById(R.id.ll_add_text);
        final LinearLayout ll_add_img = (LinearLayout) popupView.findViewById(R.id.ll_add_img);
        final LinearLayout ll_add_modal = (LinearLayout) popupView.findViewById(R.id.ll_add_modal);
        final LinearLayout ll_add_line = (LinearLayout) popupView.findViewById(R.id.ll_add_line);
        Button btn_cancel = (Button) popupView.findViewById(R.id.btn_cancel);

        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);

        mPopupWindow.setFocusable(true);
        // A background drawable is set so the focusable popup can handle the back key and dismiss
        // itself.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);

        mPopupWindow.setAnimationStyle(R.style.popup_anim);

        // Anchored to the window of btn_add_content and pinned to the bottom of the screen.
        mPopupWindow.showAtLocation((View) findViewById(R.id.btn_add_content), Gravity.BOTTOM, 0, 0);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        ll_add_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("ll_add_text onclick");

                mPopupWindow.dismiss();
                // Registers an empty text block under maxSort with its view attached, and showView
                // then places it last.
                addEditTextView(null);
                showView();
            }
        });

        ll_add_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("ll_add_img onclick");
                mPopupWindow.dismiss();

                // Request code 200; the picked image returns through onActivityResult with result
                // code 1004.
                Intent intent_add = new Intent(MerchantProductAddDetailActivity.this, ImageGridActivity.class);
                startActivityForResult(intent_add, 200);
            }
        });

        ll_add_modal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("ll_add_modal onclick");

                // Request code 800, matched in onActivityResult by result code 800. The popup
                // stays open here and is closed once the chosen template image has been added.
                Intent intent_add = new Intent(MerchantProductAddDetailActivity.this, MerchantProductModelListActivity.class);
                startActivityForResult(intent_add, 800);
            }
        });

        ll_add_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("ll_add_line onclick");

                mPopupWindow.dismiss();
                // Adds a divider block; showView puts it after the existing keys.
                addLineView();
                showView();
            }
        });

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                System.out.println("popWindow消失");
            }
        });
    }

    /**
     * Creates a new text block, registers it in both treeSetSort and detailMap under maxSort and
     * attaches the view so showView reuses it. The returned view can be ignored because the block
     * is already stored.
     */
    private View addEditTextView(String text) {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.merchant_product_add_text, null);
        popupView.setMinimumHeight(200);

        final EditText et_text = (EditText)popupView.findViewById(R.id.et_text);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);


        // The key goes into the set before the map entry is stored, so showView never sees a map
        // entry that is missing from the order.
        treeSetSort.add(maxSort);

        final ProductDetailView detail = new ProductDetailView();
        detail.setSort(maxSort);
        detail.setContent(text);
        detail.setType(DETAIL_TEXT);
        detail.setView(popupView);
        detailMap.put(maxSort, detail);

        // Moves maxSort past this key, so a second add before showView runs still gets a fresh
        // key.
        maxSort ++;

        if(text!=null) {
            et_text.setText(text);
        }

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through a confirmation dialog, which removes the view and both entries and
                // records the server id if there is one.
                ShowDialogDel(detail,popupView);
            }
        });

        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top block has no lower neighbour, so a toast is shown instead of moving it.
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    // Swaps this block with the nearest lower key. The set stays unchanged, while
                    // the map entries and the sort fields trade places. With keys {0,2,5}, moving
                    // the block at 5 gives lower=2, map[2]=this, map[5]=the former block 2,
                    // this.sort=2 and the other block's sort=5.
                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    // Redraws in the new order with the existing views, so text typed into them is
                    // kept.
                    showView();
                }
            }
        });
        return popupView;

    }

    /**
     * Builds a text view for a block already in detailMap, such as one loaded from the intent.
     * Keys and maxSort stay untouched; showView calls it when the block has no view.
     */
    private View createEditTextView(final ProductDetailView detail) {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.merchant_product_add_text, null);
        popupView.setMinimumHeight(200);

        final EditText et_text = (EditText)popupView.findViewById(R.id.et_text);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);

        // Fills the editor with the stored text; later edits stay only in the EditText until
        // submit reads them.
        if(detail!=null) {
            et_text.setText(detail.getContent());
        }

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogDel(detail,popupView);
            }
        });

        // Same swap with the next lower key as in addEditTextView, acting on the passed block.
        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    showView();
                }
            }
        });
        return popupView;

    }

    /**
     * Creates a new divider block with null content, registered under maxSort in both structures
     * like addEditTextView.
     */
    private View addLineView() {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.merchant_product_add_line, null);
        popupView.setMinimumHeight(200);
        View view_line = (View)popupView.findViewById(R.id.view_line);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);

        // The key is added before the map entry, keeping the set and the map in step.
        treeSetSort.add(maxSort);

        final ProductDetailView detail = new ProductDetailView();
        detail.setSort(maxSort);
        detail.setContent(null);
        detail.setType(DETAIL_LINE);
        detail.setView(popupView);
        detailMap.put(maxSort, detail);

        maxSort ++;

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogDel(detail,popupView);
            }
        });

        // Moving up swaps key and sort with the nearest lower block, exactly as for text blocks.
        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    showView();
                }
            }
        });
        return popupView;
    }

    /**
     * Builds a divider view for an existing block without changing keys; showView calls it for
     * line blocks with no view.
     */
    private View createLineView(final ProductDetailView detail) {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.merchant_product_add_line, null);
        popupView.setMinimumHeight(200);
        View view_line = (View)popupView.findViewById(R.id.view_line);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogDel(detail,popupView);
            }
        });

        // The swap logic is identical to the other move-up handlers and keeps the set unchanged.
        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    showView();
                }
            }
        });
        return popupView;
    }

    /**
     * 初始化图片选择
     */
    private void initImagePicker() {
        // Configures the shared ImagePicker singleton that ImageGridActivity uses: camera button
        // shown, no cropping, one image at a time.
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);
        // Single mode means the result list holds one item, which is why onActivityResult reads
        // only index 0.
        imagePicker.setMultiMode(false);
        LogUtils.d("width:"+mWidth+" height:"+mHeight);
        imagePicker.setImageLoader(new GlideImageLoader());
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1004) {
            //添加图片返回
            if (data != null && requestCode == 200) {
                // Picked images come back under "extra_result_items"; only the first is used.
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                ImageItem imageItem = images.get(0);

                addDetailPic(imageItem.path);
                showView();

                LogUtils.d("path " + imageItem.path);
            }

        }else if (resultCode == 800) {
            // Result code 800 is matched without checking the request code. A non-zero "result"
            // extra means a template was chosen, with its server-relative path in "filePath".
            int result = data.getIntExtra("result",0);
            LogUtils.d("商品详情返回 result:"+result);
            if(result!=0) {
                final String path = data.getStringExtra("filePath");
                LogUtils.d("filePath:"+path);

                // Network and file work run on a background thread; only the view changes go back
                // to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils fileUtils = new FileUtils();
                        final String uri;
                        // The cache file name comes from common.splitName(path) under a fixed
                        // folder on the SD path, so the same template maps to the same file.
                        String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(path);
                        LogUtils.d("cache:"+cache);
                        try {
                            File cacheFile = new File(cache);
                            // Downloads only when the cache file is missing; otherwise the cached
                            // path is reused directly.
                            if (!cacheFile.exists()) {
                                LogUtils.d("1");
                                // The download comes from SERVER_FILE_HOST plus the path into the
                                // cache file, and the returned string is used as the local path.
                                // If it is null, nothing is added.
                                uri = fileUtils.getImageURI(Constant.SERVER_FILE_HOST + path, new File(cache));
                            } else {
                                uri= cache;
                            }

                            if (uri != null) {
                                LogUtils.d("2");
                                // Inflating and adding views must happen on the UI thread, hence
                                // runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addDetailPic(uri);
                                        showView();

                                        // Closes the add popup, which was left open when the
                                        // template picker started.
                                        mPopupWindow.dismiss();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any failure is only logged, and no block is added.
                            LogUtils.d("异常:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Creates a new image block from a local file path. It is stored under maxSort in both
     * structures and loaded through Picasso with the screen-width transformation. No detail_id is
     * set, so submit returns the block as a new local image.
     */
    private View addDetailPic(String path)
    {
        final ProductDetailView detail = new ProductDetailView();
        detail.setSort(maxSort);
        detail.setContent(path);
        detail.setType(DETAIL_IMAGE);

        // The key enters the order before the map entry is stored, as in the other add methods.
        treeSetSort.add(maxSort);

        final View popupView = inflater.inflate(R.layout.merchant_product_add_pic,null);
        detail.setView(popupView);
        detailMap.put(maxSort, detail);

        maxSort ++;

        ImageView detail_pic = (ImageView)popupView.findViewById(R.id.detail_pic);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogDel(detail,popupView);
            }
        });

        // The move-up swap matches the text and line handlers.
        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    showView();
                }
            }
        });

        LogUtils.d("local image path:"+path);
        Picasso.with(this)
                .load(new File(path))
                .transform(transformation)
                .into(detail_pic);

        return popupView;
    }

    /**
     * Builds an image view for a block already in detailMap. Flag 1 loads content as a local file;
     * flag 2 prefixes SERVER_FILE_HOST and loads it as a URL. Any other flag attaches the
     * listeners but loads no image.
     */
    private View createDetailPic(final ProductDetailView detail,int flag)
    {
        final View popupView = inflater.inflate(R.layout.merchant_product_add_pic,null);

        ImageView detail_pic = (ImageView)popupView.findViewById(R.id.detail_pic);
        LinearLayout ll_delete = (LinearLayout) popupView.findViewById(R.id.ll_delete);
        LinearLayout ll_move_up = (LinearLayout) popupView.findViewById(R.id.ll_move_up);

        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialogDel(detail,popupView);
            }
        });

        // Moving up swaps key and sort with the nearest lower block, as elsewhere.
        ll_move_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(treeSetSort.first()==detail.getSort()){
                    Toast.makeText(MerchantProductAddDetailActivity.this,"已经在最上面了",Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d("sort lower:" + String.valueOf(treeSetSort.lower(detail.getSort())));
                    LogUtils.d("sort:" + detail.getSort());
                    LogUtils.d("sort higher:" + String.valueOf(treeSetSort.higher(detail.getSort())));

                    Integer lower = treeSetSort.lower(detail.getSort());
                    if(lower !=null) {
                        LogUtils.d("lower!=null");

                        ProductDetailView  hasDetail =detailMap.get(lower);
                        detailMap.put(lower,detail);
                        detailMap.put(detail.getSort(),hasDetail);

                        hasDetail.setSort(detail.getSort());
                        detail.setSort(lower);
                    }
                    showView();
                }
            }
        });

        if(flag==1) {
            LogUtils.d("local image path:"+detail.getContent());
            Picasso.with(this)
                    .load(new File(detail.getContent()))
                    .transform(transformation)
                    .into(detail_pic);
        } else if(flag==2) {
            LogUtils.d("server image path:"+Constant.SERVER_FILE_HOST+detail.getContent());
            Picasso.with(this)
                    .load(Constant.SERVER_FILE_HOST+detail.getContent())
                    .transform(transformation)
                    .into(detail_pic);
        }

        return popupView;
    }

    /**
     * Picasso transformation that scales each bitmap to the screen width while keeping its aspect
     * ratio. The key is a fixed string because the target width does not change within one run.
     */
    Transformation transformation = new Transformation()
    {
        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = mWidth;

            LogUtils.d("source.getHeight()="+source.getHeight()+",source.getWidth()="+source.getWidth()+",targetWidth="+targetWidth);
            // A zero width would divide by zero in the ratio below, so the bitmap is returned
            // unchanged.
            if (source.getWidth() == 0) {
                return source;
            }

            // 按屏幕宽度等比缩放
                double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                // A 540x720 source on a screen 1080 pixels wide gives a ratio of 1.333 and a
                // target of 1080x1440.
                int targetHeight = (int) (targetWidth * aspectRatio);
                // A very wide, short image can truncate to height 0, and createScaledBitmap
                // rejects zero sizes, so scaling is skipped.
                if (targetHeight != 0 && targetWidth != 0) {
                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    // Picasso requires the source to be recycled whenever a different bitmap is
                    // returned, which the check above does.
                    source = result;
                }
            return source;
        }
    };

    /**
     * Clears ll_detail and re-adds every block in ascending key order, creating views only for
     * blocks that have none, then resets maxSort.
     */
    private void showView() {

        ll_detail.removeAllViews();
        Iterator<Integer> it = treeSetSort.iterator();
        while(it.hasNext()) {
            Integer n = it.next();
            if(detailMap.containsKey(n)) {
                ProductDetailView detailView = detailMap.get(n);

                if (detailView != null) {
                    View view = detailView.getView();

                    // Blocks loaded from the intent start with no view. Once created, the view is
                    // cached on the block, so later redraws keep the typed text and loaded images.
                    if(view==null) {
                        switch (detailView.getType()) {
                            case DETAIL_IMAGE:
                                LogUtils.d("detail_id:"+detailView.getDetail_id());
                                // A positive detail_id marks a block that already exists on the
                                // server, so its content is a server path (flag 2); otherwise it
                                // is a local file (flag 1).
                                if(detailView.getDetail_id()>0){
                                    detailView.setView(createDetailPic(detailView,2));
                                } else {
                                    detailView.setView(createDetailPic(detailView, 1));
                                }
                                break;
                            case DETAIL_TEXT:
                                detailView.setView(createEditTextView(detailView));
                                break;
                            case DETAIL_LINE:
                                detailView.setView(createLineView(detailView));
                                break;
                        }
                    }

                    ll_detail.addView(detailView.getView());
                }
            }
        }

        // TreeSet.last() throws on an empty set. Every caller runs it after adding a block, after
        // a move on a block still shown, or after a non-empty check.
        maxSort = treeSetSort.last()+1;

        LogUtils.d("treeSetSort 最后一个是："+String.valueOf(treeSetSort.last()));
    }

    /**
     * Rebuilds ll_detail from detailMap keys alone, ignoring treeSetSort, with a layout variant
     * that uses img_del and tv_xiayi. Its move button swaps a block with the next higher key and
     * then calls itself to redraw.
     */
    private void sortView(){
        ll_detail.removeAllViews();

        Set<Integer> set  = detailMap.keySet();
        // The HashMap keys are copied into a TreeSet so the blocks are laid out in ascending sort
        // order.
        Set<Integer> treeSet = new TreeSet<>();

        Iterator<Integer> it = set.iterator();
        while (it.hasNext()) {
            treeSet.add(it.next());
        }
        LogUtils.d("set.size():"+treeSet.size());

        it = treeSet.iterator();
        while(it.hasNext()) {
            final ProductDetailView pd = detailMap.get(it.next());

            if(pd.getType()==DETAIL_IMAGE) {
                final View popupView = inflater.inflate(R.layout.merchant_product_add_pic, null);
                ImageView detail_pic = (ImageView) popupView.findViewById(R.id.detail_pic);
                ImageView btn_del = (ImageView) popupView.findViewById(R.id.img_del);
                TextView tv_xiayi = (TextView) popupView.findViewById(R.id.tv_xiayi);

                // Images here are always loaded as local files, whatever their detail_id.
                Picasso.with(this)
                        .load(new File(pd.getContent()))
                        .transform(transformation)
                        .into(detail_pic);

                btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_detail.removeView(popupView);
                        // Only the map entry and the view are removed; treeSetSort is left as it
                        // is.
                        detailMap.remove(pd.getSort());
                    }
                });

                tv_xiayi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Set<Integer> set = detailMap.keySet();
                        Set<Integer> treeSet = new TreeSet<>();

                        Iterator<Integer> it = set.iterator();
                        while (it.hasNext()) {
                            treeSet.add(it.next());
                        }
                        LogUtils.d("set.size():"+treeSet.size());
                        it = treeSet.iterator();
                        // has stays -1 until the walk reaches this block's key, and the next key
                        // after it is the swap partner. With keys {1,3,4} and this block at 3, has
                        // becomes 3, then n=4 is swapped, and both sort fields are reset to their
                        // new keys.
                        int has = -1;
                        while (it.hasNext()) {
                            int n = it.next();
                            LogUtils.d("treeSet n:"+n +" detail:"+pd.getSort());
                            if(n==pd.getSort()){
                                has = n;
                                continue;
                            }
                            if(has<0) {
                                continue;
                            } else {
                                LogUtils.d("treeSet n:"+n +" has>0");
                                ProductDetailView productDetail = detailMap.get(n);
                                detailMap.put(n,detailMap.get(has));
                                detailMap.put(has,productDetail);
                                detailMap.get(n).setSort(n);
                                detailMap.get(has).setSort(has);

                                // Redraws at once and stops the walk; a block on the last key
                                // finds no partner, so nothing changes.
                                sortView();
                                break;
                            }
                        }
                    }
                });
                ll_detail.addView(popupView);

            } else if(pd.getType()==DETAIL_TEXT){
                final View popupView = inflater.inflate(R.layout.merchant_product_add_text, null);
                ImageView btn_del = (ImageView) popupView.findViewById(R.id.img_del);

                TextView et_text = (TextView)popupView.findViewById(R.id.et_text);
                TextView tv_bianji = (TextView)popupView.findViewById(R.id.tv_bianji);
                TextView tv_xiayi = (TextView) popupView.findViewById(R.id.tv_xiayi);

                btn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_detail.removeView(popupView);
                        detailMap.remove(pd.getSort());
                    }
                });

                // Every text block here shows the shared spannable field rather than its own
                // content.
                et_text.setText(spannable);

                tv_bianji.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                tv_xiayi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Set<Integer> set = detailMap.keySet();
                        Set<Integer> treeSet = new TreeSet<>();

                        Iterator<Integer> it = set.iterator();
                        while (it.hasNext()) {
                            treeSet.add(it.next());
                        }
                        LogUtils.d("set.size():"+treeSet.size());
                        it = treeSet.iterator();
                        int has = -1;
                        while (it.hasNext()) {
                            int n = it.next();
                            LogUtils.d("treeSet n:"+n +" detail:"+pd.getSort());
                            // Same walk as the image handler: it swaps this text block with the
                            // next higher key and redraws.
                            if(n==pd.getSort()){
                                has = n;
                                continue;
                            }
                            if(has<0) {
                                continue;
                            } else {
                                LogUtils.d("treeSet n:"+n +" has>0");

                                ProductDetailView productDetail = detailMap.get(n);
                                detailMap.put(n,detailMap.get(has));
                                detailMap.put(has,productDetail);
                                detailMap.get(n).setSort(n);
                                detailMap.get(has).setSort(has);

                                sortView();
                                break;
                            }
                        }
                    }
                });
                ll_detail.addView(popupView);
            }
        }
    }

    /**
     * Asks for confirmation before deleting a block. On confirm it removes the view and both
     * entries, and records server ids so submit can report the deletion. showView is not called,
     * so maxSort keeps its current value.
     */
    private void ShowDialogDel(final ProductDetailView detailView, final View popupView){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除该模块？");
        builder.setMessage("");

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Removing the key from treeSetSort as well as detailMap keeps submit and later
                // redraws from meeting a key with no block.
                ll_detail.removeView(popupView);
                viewList.remove(popupView);
                detailMap.remove(detailView.getSort());
                treeSetSort.remove(detailView.getSort());
                //添加记录
                if(detailView.getDetail_id()>0){
                    delStr += detailView.getDetail_id() + ",";
                    if(detailView.getType()==DETAIL_IMAGE){
                        delImageStr += detailView.getContent() + ",";
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * 实现退出弹出框
     */
    private void ShowDialogBack() {

        // Leaving discards every change: result 0 under code 123, the same value submit sends when
        // nothing was kept or deleted.
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("你确定要退出编辑吗？");
        builder.setMessage("");

       builder.setPositiveButton("退出", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent();
                intent.putExtra("result",0);
                MerchantProductAddDetailActivity.this.setResult(123,intent);
                MerchantProductAddDetailActivity.this.finish();
                // finish() only schedules the activity to close, so dismissing the dialog
                // afterwards still runs.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

}
