/*
 * Shows one store product: header fields come from the serialized "product" extra, then a
 * background request fetches full product data that fills the image carousel, the detail list, the
 * comment count, the favourite state and the chat target. Picture files are cached on external
 * storage and are appended to a shared ImageView list from UI-thread runnables, after which the
 * pager adapter is told to refresh. Click handling gates chat, favourite, cart and order actions
 * on a login key. Cart adds go through a service intent, and favourite changes use AsyncTasks that
 * poll a field set by an OkGo callback.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.chat.entity.Event;
import com.belranor.ling.chat.entity.EventType;
import com.belranor.ling.fragment.FragmentTab1MenuOne;
import com.belranor.ling.fragment.FragmentTab1MenuTwo;
import com.belranor.ling.model.EmojiModel;
import com.belranor.ling.model.MeFavor;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.Product;
import com.belranor.ling.model.ProductDetail;
import com.belranor.ling.model.Store;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.FileUtils;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProductActivity extends Activity implements View.OnClickListener {

	/**
	 * Full product parsed from the data response; it stays null until that response arrives and
	 * parses, so readers here fall back to modelStoreHomeProduct.
	 */
	private Product product;

	private RelativeLayout back;
	private TextView tv_name, tv_price, tv_sales, tv_door_price, tv_comments_count, tv_favor;
	private ViewPagerAdapter adapter;

	private List<Fragment> fragmentList;
	private FragmentTab1MenuOne fragmentTab1MenuOne;
	private FragmentTab1MenuTwo fragmentTab1MenuTwo;
	private Button store_product_add_cart;
	private Button store_product_add_order;
	private ViewPager mViewPaper;

	private RelativeLayout rl_pingjia;
	private LinearLayout ll_detail, ll_store, ll_chat, ll_favor;
	private ImageView img_favor;
	SpannableString spannable;
	List<EmojiModel> emoji_list;

	ViewPager mViewPager;// viewPager控件
	/**
	 * Carousel pages in the order their UI runnables ran, which follows download completion rather
	 * than pic1 to pic4 order; the adapter reads this list directly.
	 */
	private List<ImageView> images= new ArrayList<ImageView>();
	private int mDensityDpi;
	/**
	 * Screen width in pixels from onCreate; the Picasso transformation scales every detail image
	 * to this width.
	 */
	private int mWidth;
	private int mHeight;

	/**
	 * Set true from the response's favor field or by a favourite click, and read by the favourite
	 * toggle to choose between adding and cancelling.
	 */
	private boolean isFavor = false;

	// 极光通讯号码
	private String jiguang_username;

	private MeFavor favor;
	private ModelStoreHomeProduct modelStoreHomeProduct;

    /**
     * Detail entries keyed by their sort value; when two entries share a sort, the later one in
     * the list replaces the earlier.
     */
    private Map<Integer, ProductDetail> old_detailMap = new HashMap<>();

    /**
     * Scales a bitmap to the screen width while keeping its aspect ratio, so detail images fill
     * the row: a 500x250 source on a 1080-pixel screen gives ratio 0.5 and a 1080x540 result.
     */
    Transformation transformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = mWidth;


            LogUtils.d("source.getHeight()=" + source.getHeight() + ",source.getWidth()="
                    + source.getWidth() + ",targetWidth=" + targetWidth);

            // A zero width would make the ratio division infinite or undefined, so the source is
            // returned unscaled.
            if (source.getWidth() == 0) {
                return source;
            }

            //按照屏幕宽度等比例缩放
            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
            int targetHeight = (int) (targetWidth * aspectRatio);
            // A very flat image can round its height down to 0, and createScaledBitmap rejects
            // zero sizes, so the source is kept as is.
            if (targetHeight != 0 && targetWidth != 0) {
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                // The source is recycled only when a new bitmap came back; recycling the returned
                // instance would leave Picasso holding a recycled bitmap.
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            } else {
                return source;
            }
        }

        @Override
        public String key() {
            // Picasso uses this string to identify the transformation in its cache keys; it does
            // not include the width.
            return "transformation desiredWidth";
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store_product);

		try {
			// A missing or mismatched extra leaves the model null, and then the whole
			// product-dependent block below is skipped.
			modelStoreHomeProduct = (ModelStoreHomeProduct) this.getIntent().getSerializableExtra("product");
		} catch (Exception e) {
			e.printStackTrace();
		}

		common common = new common();

		if(emoji_list == null){
			// The emoji table is loaded once here; setSpanText iterates it for every text detail,
			// so it must be non-null before the product data arrives.
			emoji_list = common.findEmojiList();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensityDpi = dm.densityDpi;

		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;

		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rl_pingjia = (RelativeLayout) findViewById(R.id.rl_pingjia);
		rl_pingjia.setOnClickListener(this);

		tv_name = (TextView) findViewById(R.id.product_name);
		tv_price = (TextView) findViewById(R.id.product_price);
		tv_door_price = (TextView) findViewById(R.id.tv_door_price);
		tv_sales = (TextView) findViewById(R.id.product_sales);
		tv_comments_count = (TextView) findViewById(R.id.tv_comments_count);
		tv_favor = (TextView) findViewById(R.id.tv_favor);

		img_favor = (ImageView) findViewById(R.id.img_favor);

		ll_store = (LinearLayout) findViewById(R.id.ll_store);
		ll_store.setOnClickListener(this);
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		ll_chat.setOnClickListener(this);
		ll_favor = (LinearLayout) findViewById(R.id.ll_favor);
		ll_favor.setOnClickListener(this);

		store_product_add_cart = (Button) findViewById(R.id.store_product_add_cart);
		store_product_add_cart.setOnClickListener(this);

		store_product_add_order = (Button) findViewById(R.id.store_product_add_order);
		store_product_add_order.setOnClickListener(this);

		fragmentList = new ArrayList<Fragment>();
		fragmentTab1MenuOne = new FragmentTab1MenuOne();
		fragmentTab1MenuTwo = new FragmentTab1MenuTwo();

		fragmentList.add(fragmentTab1MenuOne);
		fragmentList.add(fragmentTab1MenuTwo);

		mViewPaper = (ViewPager) findViewById(R.id.viewpager);

		// Without the "product" extra neither the header fields, the detail request nor the
		// traffic count below run.
		if(modelStoreHomeProduct != null){

			LogUtils.d("1");

			// initViewData must run first because it creates the adapter that every picture
			// runnable notifies; those runnables are queued to the UI thread and cannot run before
			// onCreate ends.
			initViewData();

			// 获取产品数据
			getProductData();
		}

		// initViewData2 fills this layout, and it is reached only from a runOnUiThread callback
		// after the product response, so finding the view after the request started still comes
		// before any use.
		ll_detail = (LinearLayout) findViewById(R.id.ll_detail);

		if (modelStoreHomeProduct != null) {
			addProductTraffic();
		}
	}

	/**
	 * 增加产品访问量
	 */
	private void addProductTraffic(){
		// Fire-and-forget visit counter: both callbacks drop the result, so a failed request is
		// neither retried nor reported.
		OkGo.get(Constant.SERVER_HOST + "/mobile/store/addProductTraffic.html?key=" + Constant.key + "&store_id=" + modelStoreHomeProduct.getStore_id() + "&product_id=" + modelStoreHomeProduct.getProduct_id())
				.execute(new StringCallback() {

					@Override
					public void onSuccess(String s, Call call, Response response) {

					}

					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
					}
				});
	}

	/**
	 * 获取产品信息
	 */
	private void getProductData(){
		new Thread(new Runnable() {
			@Override
			public void run() {

				OkGo.get(Constant.SERVER_HOST + "/mobile/product/findProductData.html?key=" + Constant.key + "&product_id=" + modelStoreHomeProduct.getProduct_id())
						.execute(new StringCallback() {

							@Override
							public void onSuccess(String s, Call call, Response response) {

								// A null or empty body skips parsing and the UI update entirely,
								// leaving only the header from the extra.
								if (s != null && !s.equals("")) {

									Gson gson = new Gson();

									// All fields share one try, so a missing key stops parsing at
									// that point: if "pingjia_count" is absent, product and
									// jiguang_username stay set but the count and favourite flag
									// are not updated.
									try{

										JSONObject jsonObject = new JSONObject(s);

										product = gson.fromJson(jsonObject.get("product").toString(), Product.class);

										jiguang_username = jsonObject.getString("jiguang_username");

										int pingjia_count = jsonObject.getInt("pingjia_count");
										tv_comments_count.setText(pingjia_count + "");
										LogUtils.d("评价数量:" + pingjia_count);

										// Only a value of 1 marks the product as favoured; any
										// other value leaves isFavor as it was.
										if (jsonObject.getInt("favor") == 1) {
											isFavor = true;
										}
									}catch (Exception e){
										e.printStackTrace();
									}

									// Runs even when parsing failed, so it checks product before
									// building the carousel and details.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											if (product != null) {
												LogUtils.d("2");
												initViewData2();
											}

											if (isFavor) {
												tv_favor.setText("已收藏");
												img_favor.setImageResource(R.mipmap.store_icn_collect2);
											}

										}
									});


								}
							}

							@Override
							public void onError(Call call, Response response, Exception e) {
								super.onError(call, response, e);
							}
						});

			}
		}).start();
	}

	private void initViewData() {

		LogUtils.d("getService_price:" + modelStoreHomeProduct.getService_price() + " door_price:" + modelStoreHomeProduct.getDoor_price());

		tv_name.setText(modelStoreHomeProduct.getProduct_name());

		// Concatenating with an empty string turns the numeric price into text for setText.
		tv_price.setText("" + modelStoreHomeProduct.getService_price());

		tv_sales.setText(modelStoreHomeProduct.getSales() + "人付款");

		// A door fee of zero or less leaves the layout's own text in tv_door_price.
		if (modelStoreHomeProduct.getDoor_price() > 0) {
			tv_door_price.setText("上门费" + modelStoreHomeProduct.getDoor_price());
		}

		if (modelStoreHomeProduct.getPic1() != null && !modelStoreHomeProduct.getPic1().equals("")) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					FileUtils fileUtils = new FileUtils();
					// The cache path is the external storage root plus a fixed images folder plus
					// the name common.splitName derives from the picture path; an existing file
					// there is used without downloading.
					String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(modelStoreHomeProduct.getPic1());

					try {

						File cacheFile = new File(cache);

						if (!cacheFile.exists()) {

							// Downloads the server file into the cache file; a null result means
							// there is no usable image and no page is added.
							cache = fileUtils.getImageURI(Constant.SERVER_FILE_HOST
											+ modelStoreHomeProduct.getPic1(),
									new File(cache));
						}

						if (cache == null) {

						} else {

							final String uri = cache;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// The ImageView is built and added on the UI thread because
									// images and the adapter are also read by the ViewPager there.
									ImageView imageView=new ImageView(StoreProductActivity.this);
									imageView.setImageURI(Uri.parse(uri));
									images.add(imageView);

									//不仅要告知数据有变化，还要告知ViewPager数据有变化
									adapter.notifyDataSetChanged();

								}
							});
						}
					} catch (Exception e) {

						LogUtils.d("异常:" + e.getMessage());

						e.printStackTrace();
					}
				}
			}).start();
		}

		//顶部滑动
		adapter=new ViewPagerAdapter();
		mViewPaper.setAdapter(adapter);
		// All three callbacks are empty, so paging has no side effects.
		mViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		//透明状态栏
		setStatusBar();
	}

	//状态栏透明处理
	public void setStatusBar() {

		// On API 19 and 20 the status bar is translucent; from API 21 that flag is cleared again
		// and the layout is extended under a status bar drawn fully transparent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}

	}

    /**
     * Requires product to be non-null; it starts the pic2 to pic4 carousel downloads and then adds
     * a view per detail entry in list order, not sort order.
     */
    private void initViewData2() {

        initLunBo();

        List<ProductDetail> details = product.getDetail_list();

        if (details != null && details.size() != 0) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            for (int s = 0; s < details.size(); s++) {

                ProductDetail pd = details.get(s);

                old_detailMap.put(pd.getSort(), pd);

                // Type 1 is an image scaled by the transformation, type 2 emoji-spanned text, type
                // 4 a divider; any other type adds no view.
                if (pd.getType() == 1) {// 图片

                    View popupView = inflater.inflate(R.layout.store_product_pic, null);

                    ImageView detail_pic = (ImageView) popupView.findViewById(R.id.detail_pic);

                    Picasso.with(this)
                            .load(Constant.SERVER_FILE_HOST + pd.getContent())
                            .transform(transformation)
                            .into(detail_pic);

                    ll_detail.addView(popupView);

                } else if (pd.getType() == 2) {// 文字

                    // setSpanText stores its result in the spannable field, so the field is read
                    // immediately after, before the next entry overwrites it.
                    setSpanText(pd.getContent());

                    TextView textView = new TextView(this);
                    textView.setText(spannable);
                    ll_detail.addView(textView);

                } else if (pd.getType() == 4) {// 分界线

                    View view = createLineView();

                    ll_detail.addView(view);
                }
            }
        }
    }

    private View createLineView() {
		// Inflating with a null parent means the divider's root layout parameters from XML are not
		// applied when it is added to ll_detail.
		View popupView = ((LayoutInflater) getSystemService(
						LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.merchant_product_show_line, null);
        return popupView;
    }

	/**
	 * 把文字中的表情标签替换为表情图片
	 *
	 * @param text
	 */
	private void setSpanText(String text) {

		// Every occurrence of every emoji tag gets an ImageSpan covering the tag text. With a tag
		// "[x]" in "a[x]b[x]", indexOf finds 1, span 1 to 4, then searching from 2 finds 5, span 5
		// to 8, then searching from 6 gives -1.
		spannable = new SpannableString(text);

		for (int i = 0; i < emoji_list.size(); i++) {

			int offset = text.indexOf(emoji_list.get(i).getContent());

			while (offset != -1) {
				LogUtils.d("offset != -1 " + emoji_list.get(i).getContent());

				Drawable drawable = getResources().getDrawable(
						getEmojiUri(emoji_list.get(i).getEventType()));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

				spannable.setSpan(span, offset, offset
								+ emoji_list.get(i).getContent().length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// Searching from offset + 1 rather than past the tag also finds overlapping
				// occurrences of the same tag.
				offset = text.indexOf(emoji_list.get(i).getContent(), offset + 1);
			}
		}
	}

	/**
	 * Maps emoji event types 1 to 24 to drawables f1 to f24; any other value, including 0 or
	 * negatives, falls back to f1.
	 */
	private int getEmojiUri(int eventType) {

		int uri = R.mipmap.f1;

		switch (eventType) {
			case 1:
				uri = R.mipmap.f1;
				break;
			case 2:
				uri = R.mipmap.f2;
				break;
			case 3:
				uri = R.mipmap.f3;
				break;
			case 4:
				uri = R.mipmap.f4;
				break;
			case 5:
				uri = R.mipmap.f5;
				break;
			case 6:
				uri = R.mipmap.f6;
				break;
			case 7:
				uri = R.mipmap.f7;
				break;
			case 8:
				uri = R.mipmap.f8;
				break;
			case 9:
				uri = R.mipmap.f9;
				break;
			case 10:
				uri = R.mipmap.f10;
				break;
			case 11:
				uri = R.mipmap.f11;
				break;
			case 12:
				uri = R.mipmap.f12;
				break;
			case 13:
				uri = R.mipmap.f13;
				break;
			case 14:
				uri = R.mipmap.f14;
				break;
			case 15:
				uri = R.mipmap.f15;
				break;
			case 16:
				uri = R.mipmap.f16;
				break;
			case 17:
				uri = R.mipmap.f17;
				break;
			case 18:
				uri = R.mipmap.f18;
				break;
			case 19:
				uri = R.mipmap.f19;
				break;
			case 20:
				uri = R.mipmap.f20;
				break;
			case 21:
				uri = R.mipmap.f21;
				break;
			case 22:
				uri = R.mipmap.f22;
				break;
			case 23:
				uri = R.mipmap.f23;
				break;
			case 24:
				uri = R.mipmap.f24;
		}
		return uri;
	}

	/**
	 * 初始化轮播
	 */
	private void initLunBo() {

		// 轮播1
		if (product.getPic2() != null && !product.getPic2().equals("")) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(product.getPic2());
					LogUtils.d("cache:" + cache);
					try {

						File cacheFile = new File(cache);

						if (!cacheFile.exists()) {
							LogUtils.d("1");
							cache = fileUtils
									.getImageURI(Constant.SERVER_FILE_HOST + product.getPic2(),
											new File(cache));
						}

						if (cache == null) {

						} else {

							final String uri = cache;

							LogUtils.d("2");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									ImageView imageView=new ImageView(StoreProductActivity.this);
									imageView.setImageURI(Uri.parse(uri));
									images.add(imageView);

									//不仅要告知数据有变化，还要告知ViewPager数据有变化
									adapter.notifyDataSetChanged();

								}
							});
						}
					} catch (Exception e) {

						LogUtils.d("异常:" + e.getMessage());

						e.printStackTrace();
					}
				}
			}).start();
		}

		// 轮播2
		if (product.getPic3() != null && !product.getPic3().equals("")) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(product.getPic3());
					LogUtils.d("cache:" + cache);
					try {

						File cacheFile = new File(cache);

						if (!cacheFile.exists()) {
							LogUtils.d("1");
							cache = fileUtils
									.getImageURI(Constant.SERVER_FILE_HOST + product.getPic3(),
											new File(cache));
						}

						if (cache == null) {

						} else {

							final String uri = cache;

							LogUtils.d("2");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageView imageView=new ImageView(StoreProductActivity.this);
									imageView.setImageURI(Uri.parse(uri));
									images.add(imageView);

									//不仅要告知数据有变化，还要告知ViewPager数据有变化
									adapter.notifyDataSetChanged();

								}
							});
						}
					} catch (Exception e) {

						LogUtils.d("异常:" + e.getMessage());

						e.printStackTrace();
					}
				}
			}).start();
		}

		// 轮播3
		if (product.getPic4() != null && !product.getPic4().equals("")) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					FileUtils fileUtils = new FileUtils();
					String cache = fileUtils.getSDPATH() + "jijiling/data/images/" + common.splitName(product.getPic4());
					LogUtils.d("cache:" + cache);
					try {

						File cacheFile = new File(cache);

						if (!cacheFile.exists()) {
							LogUtils.d("1");
							cache = fileUtils
									.getImageURI(Constant.SERVER_FILE_HOST + product.getPic4(),
											new File(cache));
						}

						if (cache == null) {

						} else {

							final String uri = cache;

							LogUtils.d("2");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageView imageView=new ImageView(StoreProductActivity.this);
									imageView.setImageURI(Uri.parse(uri));
									images.add(imageView);

									//不仅要告知数据有变化，还要告知ViewPager数据有变化
									adapter.notifyDataSetChanged();

								}
							});
						}
					} catch (Exception e) {

						LogUtils.d("异常:" + e.getMessage());

						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	@Override
	public void onClick(View v) {

		// Every branch that checks login treats a Constant.key of "-1" as signed out and only
		// shows a toast.
		switch (v.getId()) {

			// 发起聊天
			case R.id.ll_chat:

				if("-1".equals(Constant.key)){
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{

					if (JMessageClient.getMyInfo() == null) {

						Toast.makeText(this, "操作错误", Toast.LENGTH_SHORT).show();

					} else {

						if (jiguang_username == null) {

							Toast.makeText(this, "请稍后再试", Toast.LENGTH_SHORT).show();

						} else {

							Intent intent = new Intent(this, ChatActivity.class);

							intent.putExtra("conv_title",
									modelStoreHomeProduct.getStore_name());

							String targetId = jiguang_username;

							intent.putExtra("targetId", targetId);

							intent.putExtra("targetAppKey", Constant.APP_KEY);

							// An existing single conversation is reused; otherwise one is created
							// and an event is posted on the chat EventBus so other listeners learn
							// of the new conversation.
							Conversation conv = JMessageClient.getSingleConversation(
									targetId, Constant.APP_KEY);

							if (conv == null) {
								conv = Conversation
										.createSingleConversation(targetId, Constant.APP_KEY);

								EventBus.getDefault().post(
										new Event.Builder()
												.setType(EventType.createConversation)
												.setConversation(conv).build());
							}

							// The extras are written on the target user info before ChatActivity
							// starts, tagging the chat with the store id and object type "2".
							UserInfo userInfo = (UserInfo) conv.getTargetInfo();

							// product may be null if the product data response had no product
							// field; the store id then comes from the product extra.
							userInfo.setUserExtras("chat_object_id",
									(product != null ? product.getStore_id() : modelStoreHomeProduct.getStore_id()) + "");

							userInfo.setUserExtras("chat_object_type",
									"2");

							startActivity(intent);

						}

					}
				}

				break;

			// 收藏、取消收藏
			case R.id.ll_favor:

				if("-1".equals(Constant.key)){
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{

					// The label and icon flip at once, without waiting for the request; the tasks'
					// results do not change the UI afterwards.
					if (isFavor) {

						cancelFavorTask cancelFavorTask = new cancelFavorTask();
						cancelFavorTask.execute();

						isFavor = false;
						tv_favor.setText("收藏");
						img_favor.setImageResource(R.mipmap.store_icn_collect);
					} else {

						favorTask favorTask = new favorTask();
						favorTask.execute();

						isFavor = true;
						tv_favor.setText("已收藏");
						img_favor.setImageResource(R.mipmap.store_icn_collect2);
					}
				}

				break;

			// 进入店铺
			case R.id.ll_store:

				Intent intent = new Intent(this, StoreHomeActivity.class);
				// The store id comes from the launch extra, so this works even before the product
				// data has loaded.
				intent.putExtra("store_id", modelStoreHomeProduct.getStore_id());
				this.startActivity(intent);

				break;


			case R.id.rl_pingjia:

				Intent intent_pingjia = new Intent(this, ProductCommentsActivity.class);
				//传入产品id
				intent_pingjia.putExtra("product_id", modelStoreHomeProduct.getProduct_id());

				startActivity(intent_pingjia);

				break;

			// 加入购物车
			case R.id.store_product_add_cart:

				if("-1".equals(Constant.key)){
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{

					// Adding a product from the user's own store is refused by comparing the Store
					// singleton id with the product's store id.
					if (Store.getInstance().getId().intValue() == modelStoreHomeProduct.getStore_id()) {
						Toast.makeText(this, "不能加入自己店铺的产品", Toast.LENGTH_SHORT).show();
					} else {

						// The cart add is handed to MainService as action "userAction" with method
						// 27 plus store and product ids; the success toast appears as soon as the
						// intent is sent.
						Intent i = new Intent(this, MainService.class);
						i.setAction("userAction");
						i.putExtra("method", 27);
						i.putExtra("store_id", modelStoreHomeProduct.getStore_id());
						i.putExtra("product_id", modelStoreHomeProduct.getProduct_id());

						// From API 26 the service is started with startForegroundService,
						// otherwise with startService.
						if (Build.VERSION.SDK_INT >= 26) {
							this.startForegroundService(i);
						} else {
							this.startService(i);
						}

						Toast.makeText(this, "已加入购物车", Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case R.id.store_product_add_order:

				if("-1".equals(Constant.key)){
					Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				}else{

					if (Store.getInstance().getId().intValue() == modelStoreHomeProduct.getStore_id()) {
						Toast.makeText(this, "不能加入自己店铺的产品", Toast.LENGTH_SHORT).show();
					} else {

						Intent order_intent = new Intent(this, StoreProductOrderSubmitActivity.class);

						// type_parent is copied onto the extra model only when full product data
						// has loaded; otherwise the order screen receives the model without it.
						if (product != null) {
							LogUtils.d("下单 type_parent:" + product.getType_parent());
							modelStoreHomeProduct.setType_parent(product.getType_parent());
						}

						order_intent.putExtra("product", modelStoreHomeProduct);

						startActivity(order_intent);
					}
				}


				break;
		}

	}

	/**
	 * Each page is one of the ImageViews in images; instantiateItem returns the view itself as the
	 * page key, which is why isViewFromObject can compare by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter{//新建一个Adapter类继承PagerAdapter
		/**
		 * 获得当前界面数
		 */
		@Override
		public int getCount() {
			return images.size();
		}

		/**
		 * 判断是否由对象生成|界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;//官方
		}

		/**
		 * 当页面不在时，将页面从当前container中删除
		 */
		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			// Removal is by position in images, so the list must not be reordered while pages are
			// attached.
			view.removeView(images.get(position));
		}

		/**
		 * 返回一个对象，这个对象表名了PagerAdapter适配器选择哪个对象放在当前的ViewPager中
		 */
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(images.get(position));
			return images.get(position);
		}
	}

	/**
	 * Sends the favourite check asynchronously, then polls the str field once a second for up to
	 * 20 seconds; str becomes "1" only when the response code is 1, and it reads product, which
	 * must already be loaded.
	 */
	private class checkFavorTask extends AsyncTask<Void, Void, String> {

		String str = null;

		@Override
		protected String doInBackground(Void... params) {

			OkGo.post(Constant.SERVER_HOST + "/mobile/product/checkFavorProduct.html")
					.tag(this)
					.params("key", Constant.key)
					.params("product_id", product.getProduct_id())
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {

							LogUtils.d("回调成功:" + s);

							if (s != null) {
								try {
									JSONObject jsonObject = new JSONObject(s);

									int code = jsonObject.getInt("code");

									if (code == 1) {
										str = "1";
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void upProgress(final long currentSize, final long totalSize,
											   final float progress, long networkSpeed) {

						}
					});

			// The loop ends early as soon as the callback sets str; after 20 one-second waits it
			// returns null and onPostExecute leaves the favourite state alone.
			for (int i = 0; i < 20; i++) {
				if (str != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return str;
		}

		@Override
		protected void onPostExecute(final String backStr) {

			if (str != null) {
				tv_favor.setText("已收藏");
				img_favor.setImageResource(R.mipmap.store_icn_collect2);
				isFavor = true;
			}

			super.onPostExecute(backStr);
		}
	}

	/**
	 * Posts a favourite request and waits up to 20 seconds for the callback; any non-null body
	 * counts as a result, whatever its content.
	 */
	private class favorTask extends AsyncTask<Void, Void, String> {

		String str = null;

		@Override
		protected String doInBackground(Void... params) {

			OkGo.post(Constant.SERVER_HOST + "/mobile/product/favorProduct.html")
					.tag(this)
					.params("key", Constant.key)
					.params("product_id", modelStoreHomeProduct.getProduct_id())
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {

							LogUtils.d("回调成功:" + s);

							if (s != null) {
								str = "1";
							}

						}

						@Override
						public void upProgress(final long currentSize, final long totalSize,
											   final float progress, long networkSpeed) {

						}
					});

			for (int i = 0; i < 20; i++) {
				if (str != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return str;
		}

		@Override
		protected void onPostExecute(final String backStr) {

			super.onPostExecute(backStr);
		}
	}

	/**
	 * Same polling scheme as favorTask against the cancel endpoint; the returned value is passed
	 * to onPostExecute, which only calls super.
	 */
	private class cancelFavorTask extends AsyncTask<Void, Void, String> {

		String str = null;

		@Override
		protected String doInBackground(Void... params) {

			OkGo.post(Constant.SERVER_HOST + "/mobile/product/cancelFavorProduct.html")
					.tag(this)
					.params("key", Constant.key)
					.params("product_id", modelStoreHomeProduct.getProduct_id())
					.execute(new StringCallback() {
						@Override
						public void onSuccess(String s, Call call, Response response) {

							LogUtils.d("回调成功:" + s);

							if (s != null) {
								str = "1";
							}

						}

						@Override
						public void upProgress(final long currentSize, final long totalSize,
											   final float progress, long networkSpeed) {

						}
					});

			for (int i = 0; i < 20; i++) {
				if (str != null) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return str;
		}

		@Override
		protected void onPostExecute(final String backStr) {

			super.onPostExecute(backStr);
		}
	}

	/**
	 * These lifecycle overrides only delegate to Activity; nothing is written to the saved state,
	 * so a recreated activity rebuilds from the intent extra in onCreate.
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
}
