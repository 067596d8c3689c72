/*
 * Lets the user review every product of one order and send those reviews to the server. onCreate
 * reads an OrderResult from the intent and builds one ProductComments per product, keyed by
 * product id, with both ratings preset to 5. The list adapter draws one row per product, and its
 * text box, star taps and photo strip write into those shared maps. The upload button records the
 * row in pickRow and opens the image picker with request 200; onActivityResult adds the picked
 * path to picMap and a thumbnail to that row's strip. Submit posts each comment as its own request
 * and uses count to tell which reply is the last.
 */
package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.model.ProductComments;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.view.GlideImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class OrderPingJiaActivity extends Activity {
	/**
	 * Set only when the intent carried an OrderResult, so it stays null otherwise.
	 */
	CartProductListAdapter adapter;
	private Button submit;
	private OrderResult orderResult;
	private RelativeLayout rl_anonymous;
	private ImagePicker imagePicker;
	private List<OrderProduct> product_list;
	private LinearLayout ll_pingjia;
	private EditText et_content;
	private ListView lv_list;
	private ImageView img_select_moren;
	private RelativeLayout back;
	private LayoutInflater inflater;
	/**
	 * One comment per product id, made in onCreate. If two products shared an id, the later put
	 * would replace the earlier and both rows would edit, and submit twice, the same object.
	 */
	Map<Integer, ProductComments> commentsMap = new HashMap<>();
	/**
	 * Keyed by list position and refilled by every getView call, so each entry is the photo strip
	 * of the view that last drew that position.
	 */
	Map<Integer, LinearLayout> viewMap = new HashMap<>();
	/**
	 * Picked image paths per list position, in the order they were picked. They outlive recycled
	 * row views so getView can redraw the thumbnails.
	 */
	Map<Integer, List<String>> picMap = new HashMap<>();
	/**
	 * Starts true, which the toggle below pairs with the red icon; it is copied into every comment
	 * only when submit is tapped.
	 */
	private boolean anonymous = true;
	/** The product row whose photo is being picked. */
	private int pickRow;
	private PromptDialog promptDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_pingjia);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// May be null; then product_list is never set and no adapter is attached.
		orderResult = (OrderResult)getIntent().getSerializableExtra("orderResult");
		initImagePicker();
		promptDialog = new PromptDialog(this);
		// Tapping the screen is allowed while the dialog shows, and each loading display lasts
		// 3000 ms.
		promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);
		back = (RelativeLayout)findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		img_select_moren = (ImageView)findViewById(R.id.img_select_moren);
		rl_anonymous = (RelativeLayout)findViewById(R.id.rl_anonymous);
		rl_anonymous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap flips the flag and swaps the icon: black when reviews carry the user's
				// name, red when they are anonymous.
				if (anonymous){
					anonymous = false;
					img_select_moren.setBackgroundResource(R.mipmap.icn_select_more_black);
				}else {
					anonymous = true;
					img_select_moren.setBackgroundResource(R.mipmap.icn_select_more_red);
				}
			}
		});
		ll_pingjia = (LinearLayout)findViewById(R.id.ll_pingjia);
		lv_list = (ListView)findViewById(R.id.lv_list);
		submit = (Button)findViewById(R.id.btn_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each product's comment is sent as its own request, and count is raised once per
				// product before the request starts, so the reply callbacks can count down to
				// zero.
				for(int i = 0 ;i<product_list.size();i++){
					// Every product got an entry in onCreate, so this lookup finds the comment the
					// row widgets have been editing.
					ProductComments comments = commentsMap.get(product_list.get(i).getProduct_id());
					LogUtils.d("order_number:"+comments.getOrder_number());
					LogUtils.d("pro_star:"+comments.getProduct_stars());
					LogUtils.d("fuwu_star:"+comments.getStore_stars());
					LogUtils.d("content:"+comments.getContent());
					count ++ ;
					// 1 marks the comment anonymous and 0 named, taken from the toggle's state at
					// the moment of submit.
					if (anonymous){
						comments.setAnonymous(1);
					}else {
						comments.setAnonymous(0);
					}
					addProductComment(comments);
				}
				// The loading dialog is shown after every request has been started, if any is still
				// waiting; it stays up until the last reply shows the result. Success finishes the
				// activity, a failure leaves the review to send again.
				if (count > 0) {
					promptDialog.showLoading("正在提交");
				}
			}
		});
		//初始化评论组件
		if (orderResult!=null){
			product_list = orderResult.getProduct_list();
			// Milliseconds divided by 1000 give whole seconds. This fits an int while it stays at
			// or below 2,147,483,647, and every comment of this order gets the same value.
			int date = (int) (System.currentTimeMillis()/1000);
			for (int i= 0;i<product_list.size();i++){
				ProductComments comments = new ProductComments();
				comments.setOrder_number(orderResult.getOrder().getOrder_number());
				comments.setProduct_id(product_list.get(i).getProduct_id());
				comments.setStore_id(orderResult.getOrder().getStore_id());
				comments.setDate(date);
				// With both ratings preset to 5, a row the user never touches shows five filled
				// stars and sends 5 and 5.
				comments.setProduct_stars(5);
				comments.setStore_stars(5);
				commentsMap.put(product_list.get(i).getProduct_id(),comments);
			}
			// Built after commentsMap is filled, because getView reads a comment for every row it
			// draws.
			adapter = new CartProductListAdapter();
			lv_list.setAdapter(adapter);
		}
	}
	/**
	 * 初始化图片选择器
	 */
	private void initImagePicker() {
		// These settings are made before any row can open the picker, so each pick uses them.
		imagePicker = ImagePicker.getInstance();
		imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
		imagePicker.setShowCamera(true);                      //显示拍照按钮
		imagePicker.setCrop(true);                           //允许裁剪（单选才有效）
		imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
		// Single selection means the crop step applies and the result list holds one image, which
		// is why onActivityResult reads only index 0.
		imagePicker.setMultiMode(false);
		imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
		// The crop box is a 400 by 400 pixel rectangle, and the saved file is also 400 by 400.
		imagePicker.setFocusWidth(400);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
		imagePicker.setFocusHeight(400);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
		imagePicker.setOutPutX(400);                         //保存文件的宽度。单位像素
		imagePicker.setOutPutY(400);
		imagePicker.setImageLoader(new GlideImageLoader());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a picker result for request 200, the code the upload button uses, is handled; any
		// other result is ignored.
		if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
			if (data != null &&  requestCode == 200) {

				ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
				final ImageItem imageItem = images.get(0);
				// The row whose upload button started the picker gets the image.
				final int ii = pickRow;
				LogUtils.d("ii "+ii);
				// A row's path list is created on its first pick.
				if (picMap.get(ii) == null) {
					picMap.put(ii, new ArrayList<String>());
				}
				picMap.get(ii).add(imageItem.path);
				// The thumbnail goes into the strip that viewMap holds for this row, so getView
				// must already have drawn that position.
				addDetailPic(imageItem.path,ii);
				LogUtils.d("path "+imageItem.path);

			}
		}
	}
	/**
	 * 向第 ii 个商品的图片区域添加一张评价图片
	 */
	private void addDetailPic(String path,int ii){
		// Inflated without a parent; it only gets one when added to the row's strip below.
		final View popupView  = inflater.inflate(R.layout.order_pingjia_item_img, null);
		final ImageView detail_pic = (ImageView) popupView.findViewById(R.id.img);
		final ImageView del_pic = (ImageView) popupView.findViewById(R.id.img_del);
		// The path stored as a tag under R.id.img lets getView tell picked thumbnails apart from
		// the strip's own children and remove only them.
		popupView.setTag(R.id.img, path);
		// Deleting drops the view from the strip and the first equal path from picMap, so a redraw
		// by getView will not bring the photo back.
		del_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewMap.get(ii).removeView(popupView);
				picMap.get(ii).remove(path);
				
			}
		});
		viewMap.get(ii).addView(popupView);
		// Picasso loads the local file into the thumbnail without blocking this call.
		Picasso.with(this).load(new File(path)).into(detail_pic);
	}

	/**
	 * Draws one row per product: name, prices, count and picture, plus the review widgets bound to
	 * that product's comment.
	 */
	class  CartProductListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CartProductListAdapter(){
			mInflater = LayoutInflater.from(OrderPingJiaActivity.this);
		}

		@Override
		public int getCount() {
			return product_list.size();
		}

		@Override
		public OrderProduct getItem(int position) {
			return product_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable ids to go by.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				// A recycled view keeps its old children and listeners, so the code below resets
				// each widget for this position.
				convertView = mInflater.inflate(R.layout.order_pingjia_item, null);
			}
			TextView product_name = convertView.findViewById(R.id.product_name);
			TextView product_new_price = convertView.findViewById(R.id.product_new_price);
			TextView product_door_price = convertView.findViewById(R.id.product_door_price);
			ImageView img_product_pic1 = convertView.findViewById(R.id.img_product_pic1);
			TextView tv_cart_num = convertView.findViewById(R.id.tv_cart_num);
			LinearLayout ll_photo = convertView.findViewById(R.id.ll_photo);
			viewMap.put(position,ll_photo);
			// Walking from the last child to the first keeps the not yet visited indexes valid
			// while children are removed. For example, with three children where 1 and 2 carry the
			// tag, c=2 and c=1 are removed and c=0 stays.
			for (int c = ll_photo.getChildCount() - 1; c >= 0; c--) {
				if (ll_photo.getChildAt(c).getTag(R.id.img) != null) {
					ll_photo.removeViewAt(c);
				}
			}
			// The thumbnails are rebuilt from picMap, so a recycled view shows this position's
			// photos and not those of the row it drew before.
			if (picMap.get(position) != null) {
				for (String p : picMap.get(position)) {
					addDetailPic(p, position);
				}
			}
			ImageView upload_img = convertView.findViewById(R.id.upload_img);

			EditText et_content = convertView.findViewById(R.id.et_content);
			// Each call to getView swaps in a new watcher, which writes the text into the
			// comment for the product at this position.
			if (et_content.getTag() instanceof TextWatcher) {
				et_content.removeTextChangedListener((TextWatcher) et_content.getTag());
			}
			// The old watcher was removed first and the new one is added after, so filling the box
			// here writes into no comment.
			et_content.setText(commentsMap.get(product_list.get(position).getProduct_id()).getContent());
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Stores the text of the box drawn for this position into that position's
					// comment on every edit.
					commentsMap.get(product_list.get(position).getProduct_id()).setContent(et_content.getText().toString());
				}
			};
			et_content.addTextChangedListener(watcher);
			// The tag keeps this watcher so the next getView on this view can remove it.
			et_content.setTag(watcher);
			final ImageView pro_start1 = convertView.findViewById(R.id.pro_start1);
			final ImageView pro_start2 = convertView.findViewById(R.id.pro_start2);
			final ImageView pro_start3 = convertView.findViewById(R.id.pro_start3);
			final ImageView pro_start4 = convertView.findViewById(R.id.pro_start4);
			final ImageView pro_start5 = convertView.findViewById(R.id.pro_start5);
			final ImageView fuwu_start1 = convertView.findViewById(R.id.fuwu_start1);
			final ImageView fuwu_start2 = convertView.findViewById(R.id.fuwu_start2);
			final ImageView fuwu_start3 = convertView.findViewById(R.id.fuwu_start3);
			final ImageView fuwu_start4 = convertView.findViewById(R.id.fuwu_start4);
			final ImageView fuwu_start5 = convertView.findViewById(R.id.fuwu_start5);
			// Star s is drawn filled when s is below the stored rating; a rating of 3 fills
			// indexes 0, 1 and 2 and leaves 3 and 4 empty.
			ImageView[] pro_stars = {pro_start1, pro_start2, pro_start3, pro_start4, pro_start5};
			ImageView[] fuwu_stars = {fuwu_start1, fuwu_start2, fuwu_start3, fuwu_start4, fuwu_start5};
			ProductComments rowComments = commentsMap.get(product_list.get(position).getProduct_id());
			for (int s = 0; s < 5; s++) {
				pro_stars[s].setImageResource(s < rowComments.getProduct_stars() ? R.mipmap.icn_start2 : R.mipmap.icn_start);
				fuwu_stars[s].setImageResource(s < rowComments.getStore_stars() ? R.mipmap.icn_start2 : R.mipmap.icn_start);
			}
			upload_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opened with startActivityForResult so the pick comes back to
					// onActivityResult under request 200.
					Intent intent_add = new Intent(getApplicationContext(),ImageGridActivity.class);
					// onActivityResult reads the row back from pickRow.
					pickRow = position;
					startActivityForResult(intent_add,200);
				}
			});

			final OrderProduct model = product_list.get(position);
			product_name.setText(model.getProduct().getProduct_name());
			// Joining with an empty string turns the price into text for setText.
			product_new_price.setText(model.getProduct().getService_price()+"");
			// The door price is only written when it is above zero. Otherwise the text is
			// cleared.
			if (model.getProduct().getDoor_price()>0){
				product_door_price.setText("上门费:"+model.getProduct().getDoor_price());
			} else {
				product_door_price.setText("");
			}
			// A product count of 2 shows as "x2".
			tv_cart_num.setText("x"+product_list.get(position).getProduct_num());
			// The picture's URL is the server file host followed by the product's pic1 path.
			Picasso.with(OrderPingJiaActivity.this).load(Constant.SERVER_FILE_HOST+product_list.get(position).getProduct().getPic1()).into(img_product_pic1);
			// Each product-star listener empties all five stars, then fills stars 1 to n and
			// stores n as the product rating. Because of that order, tapping star 2 after star 4
			// empties stars 3 and 4.
			pro_start1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LogUtils.d("pro_start1 onclick");
					pro_start1.setImageResource(R.mipmap.icn_start);
					pro_start2.setImageResource(R.mipmap.icn_start);
					pro_start3.setImageResource(R.mipmap.icn_start);
					pro_start4.setImageResource(R.mipmap.icn_start);
					pro_start5.setImageResource(R.mipmap.icn_start);
					pro_start1.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setProduct_stars(1);
				}
			});
			pro_start2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pro_start1.setImageResource(R.mipmap.icn_start);
					pro_start2.setImageResource(R.mipmap.icn_start);
					pro_start3.setImageResource(R.mipmap.icn_start);
					pro_start4.setImageResource(R.mipmap.icn_start);
					pro_start5.setImageResource(R.mipmap.icn_start);
					pro_start1.setImageResource(R.mipmap.icn_start2);
					pro_start2.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setProduct_stars(2);
				}
			});
			pro_start3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pro_start1.setImageResource(R.mipmap.icn_start);
					pro_start2.setImageResource(R.mipmap.icn_start);
					pro_start3.setImageResource(R.mipmap.icn_start);
					pro_start4.setImageResource(R.mipmap.icn_start);
					pro_start5.setImageResource(R.mipmap.icn_start);
					pro_start1.setImageResource(R.mipmap.icn_start2);
					pro_start2.setImageResource(R.mipmap.icn_start2);
					pro_start3.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setProduct_stars(3);
				}
			});
			pro_start4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pro_start1.setImageResource(R.mipmap.icn_start);
					pro_start2.setImageResource(R.mipmap.icn_start);
					pro_start3.setImageResource(R.mipmap.icn_start);
					pro_start4.setImageResource(R.mipmap.icn_start);
					pro_start5.setImageResource(R.mipmap.icn_start);
					pro_start1.setImageResource(R.mipmap.icn_start2);
					pro_start2.setImageResource(R.mipmap.icn_start2);
					pro_start3.setImageResource(R.mipmap.icn_start2);
					pro_start4.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setProduct_stars(4);
				}
			});
			pro_start5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pro_start1.setImageResource(R.mipmap.icn_start);
					pro_start2.setImageResource(R.mipmap.icn_start);
					pro_start3.setImageResource(R.mipmap.icn_start);
					pro_start4.setImageResource(R.mipmap.icn_start);
					pro_start5.setImageResource(R.mipmap.icn_start);
					pro_start1.setImageResource(R.mipmap.icn_start2);
					pro_start2.setImageResource(R.mipmap.icn_start2);
					pro_start3.setImageResource(R.mipmap.icn_start2);
					pro_start4.setImageResource(R.mipmap.icn_start2);
					pro_start5.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setProduct_stars(5);
				}
			});

			// The service stars work like the product stars but store n as the store rating of
			// this product's comment.
			fuwu_start1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fuwu_start1.setImageResource(R.mipmap.icn_start);
					fuwu_start2.setImageResource(R.mipmap.icn_start);
					fuwu_start3.setImageResource(R.mipmap.icn_start);
					fuwu_start4.setImageResource(R.mipmap.icn_start);
					fuwu_start5.setImageResource(R.mipmap.icn_start);
					fuwu_start1.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setStore_stars(1);
				}
			});
			fuwu_start2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fuwu_start1.setImageResource(R.mipmap.icn_start);
					fuwu_start2.setImageResource(R.mipmap.icn_start);
					fuwu_start3.setImageResource(R.mipmap.icn_start);
					fuwu_start4.setImageResource(R.mipmap.icn_start);
					fuwu_start5.setImageResource(R.mipmap.icn_start);
					fuwu_start1.setImageResource(R.mipmap.icn_start2);
					fuwu_start2.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setStore_stars(2);
				}
			});
			fuwu_start3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fuwu_start1.setImageResource(R.mipmap.icn_start);
					fuwu_start2.setImageResource(R.mipmap.icn_start);
					fuwu_start3.setImageResource(R.mipmap.icn_start);
					fuwu_start4.setImageResource(R.mipmap.icn_start);
					fuwu_start5.setImageResource(R.mipmap.icn_start);
					fuwu_start1.setImageResource(R.mipmap.icn_start2);
					fuwu_start2.setImageResource(R.mipmap.icn_start2);
					fuwu_start3.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setStore_stars(3);
				}
			});
			fuwu_start4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fuwu_start1.setImageResource(R.mipmap.icn_start);
					fuwu_start2.setImageResource(R.mipmap.icn_start);
					fuwu_start3.setImageResource(R.mipmap.icn_start);
					fuwu_start4.setImageResource(R.mipmap.icn_start);
					fuwu_start5.setImageResource(R.mipmap.icn_start);
					fuwu_start1.setImageResource(R.mipmap.icn_start2);
					fuwu_start2.setImageResource(R.mipmap.icn_start2);
					fuwu_start3.setImageResource(R.mipmap.icn_start2);
					fuwu_start4.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setStore_stars(4);
				}
			});
			fuwu_start5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fuwu_start1.setImageResource(R.mipmap.icn_start);
					fuwu_start2.setImageResource(R.mipmap.icn_start);
					fuwu_start3.setImageResource(R.mipmap.icn_start);
					fuwu_start4.setImageResource(R.mipmap.icn_start);
					fuwu_start5.setImageResource(R.mipmap.icn_start);
					fuwu_start1.setImageResource(R.mipmap.icn_start2);
					fuwu_start2.setImageResource(R.mipmap.icn_start2);
					fuwu_start3.setImageResource(R.mipmap.icn_start2);
					fuwu_start4.setImageResource(R.mipmap.icn_start2);
					fuwu_start5.setImageResource(R.mipmap.icn_start2);
					commentsMap.get(product_list.get(position).getProduct_id()).setStore_stars(5);
				}
			});

			return convertView;
		}
	}
	/**
	 * This counts how many comment requests are still waiting for a reply.
	 */
	private int count = 0;
	/**
	 * 提交评论
	 */
	private void addProductComment(ProductComments comments) {
		// A key of "-1" means the user is not logged in. In that case nothing is sent and count is
		// lowered again for this comment.
		if ("-1".equals(Constant.key)) {
			count --;
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject json;
			try {
				// fastjson builds the object from the comment's properties; any exception skips
				// this one comment.
				json = (JSONObject)JSON.toJSON(comments);
			} catch (Exception e) {
				// When the conversion fails, this comment is skipped and count is lowered for
				// it.
				count --;
				// The failure message shows the id held by the Store instance.
				Toast.makeText(this, "操作失败:"+Store.getInstance().getId(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			}
			LogUtils.d("addProductComment json_model:"+json.toString());
			// Sent as form fields: the login key and the comment as a JSON string, with the
			// request tagged with this activity.
			PostRequest result = OkGo.post(Constant.SERVER_HOST + "/mobile/order/addProductComment.html")
					.tag(this)
					.params("key", Constant.key, new boolean[0])
					.params("json_model", json.toString(), new boolean[0]);
			result.execute(new StringCallback() {
				@Override
				public void onSuccess(String s, Call call, Response response) {
					LogUtils.d("回调成功:"+s);
					// With three products count goes from 3 to 0 across the replies. Only the
					// reply that brings it to 0 shows a dialog, and whether it says success or
					// failure depends on that last reply alone.
					count --;
					if (count<=0){
						promptDialog.showSuccess("评价成功");
						finish();
					}
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					// The base handling runs first; then this reply is counted like a success
					// would be.
					super.onError(call, response, e);
					count --;
					if (count<=0){
						promptDialog.showError("评价失败");
					}
				}

				@Override
				public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

				}

			});
		}
	}
}
