/*
 * Runs a keyword search screen. The submit button or a tapped history chip sends the keyword to
 * the combined search endpoint, which returns counts plus one sample store and one sample product.
 * Submitted keywords are saved as "searchKey" history rows through DBManager, and onCreate reloads
 * them as chips in a SimpleFlowLayout. keyStr, store and product are shared between the search
 * callback and the click handlers: the "more" links forward keyStr to the list screens, and the
 * result rows open a store or product page only after a response has filled store or product. Each
 * new search first hides both result blocks and shows the loading view.
 */
package com.belranor.ling.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.database.DBManager;
import com.belranor.ling.model.DbHistory;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.ModelStoreHomeProduct;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.view.SimpleFlowLayout;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductActivity extends Activity{

	private AutoCompleteTextView search_key;
	private RelativeLayout back;
	private LoadingView loadingView;
	private LinearLayout ll_store_result,ll_product_result;
	private ImageView img_pic,img_certification,product_img;
	private TextView tv_store_count, tv_store_name,tv_store_note,tv_product_count,
	tv_product_name,tv_product_type,tv_product_price,tv_product_door_price,
	tv_product_sales,tv_store_more,tv_product_more;
	private RelativeLayout rl_product,rl_store;
	/**
	 * Last searched keyword, starting empty. Both the submit button and the history chips
	 * overwrite it, and the two "more" links read it.
	 */
	private String keyStr = "";
	/**
	 * store is set only when a response reports a positive store count, and product likewise for
	 * products. Otherwise they stay null or keep an earlier result, which is why the row click
	 * handlers check for null.
	 */
	private Store store;
	private ModelNearProduct product;
	private DBManager db;
	ImageView img_delete_keyhistory;
	
    InputMethodManager imm ;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_product);
		
		db = new DBManager(this); 
	
		loadingView = (LoadingView)findViewById(R.id.loadView);
		back = (RelativeLayout)findViewById(R.id.rl_popup_goback);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		
		TextView tv_search_submit = (TextView) findViewById(R.id.tv_search_submit);
		tv_search_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field is ignored, with no history row and no request. Text is not
				// trimmed here, so whitespace-only input still searches.
				keyStr = search_key.getText().toString();
				if(!"".equals(keyStr)){
					
					//隐藏键盘
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					try{
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}catch(NullPointerException ex){
						
					}
					
					
					// Saves the keyword under type "searchKey" with the create time in whole
					// seconds, e.g. 12345 ms becomes 12.
					DbHistory model = new DbHistory();
					model.setContent(keyStr);
					model.setType("searchKey");
					model.setHistory_id(0);
					model.setCreate_time((int) (System.currentTimeMillis() / 1000));
					db.addHistory(model);
					
					// Old results are hidden before the request so a previous store or product is
					// not shown while loading. The callback reopens only the blocks whose counts
					// are positive.
					ll_product_result.setVisibility(View.GONE);
					ll_store_result.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
					
					searchKey(keyStr);
				}
			}
		});
		//默认获取焦点 ，弹出键盘	
		search_key = (AutoCompleteTextView) findViewById(R.id.search_key);
		search_key.setInputType(InputType.TYPE_CLASS_TEXT);
		try{
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(NullPointerException ex){
			
		}
		search_key.setEnabled(true);
		search_key.setFocusable(true);
		search_key.setFocusableInTouchMode(true);
		search_key.requestFocus();
		
		
		
		
		//历史记录列表
		final SimpleFlowLayout simpleFlowLayout=(SimpleFlowLayout) findViewById(R.id.simpleFlowLayout);
		// These margins are applied to every history chip added in the loop below.
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin=5;
        lp.rightMargin=5;
        lp.topMargin=5;
        lp.bottomMargin=5;
           
		// Chips are added in the order queryHistoryList returns. Each is built by createView, so
		// tapping one reruns that search.
		List<DbHistory> keyList = db.queryHistoryList("searchKey"); 
		LogUtils.d("keylist size:"+keyList.size());
		for (int i = 0; i < keyList.size(); i++) {  
			TextView view = createView(keyList.get(i).getContent());  
		    simpleFlowLayout.addView(view, lp);  
		}
		img_delete_keyhistory = (ImageView) findViewById(R.id.img_delete_keyhistory);
		img_delete_keyhistory.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowDialogDeleteKeyHistory(simpleFlowLayout);
			}
		});
		
		
		ll_store_result = (LinearLayout)findViewById(R.id.ll_store_result);
		ll_product_result = (LinearLayout)findViewById(R.id.ll_product_result);

		tv_store_more = (TextView)findViewById(R.id.tv_store_more);
		tv_store_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes keyStr as the "key" extra, which SearchStoreListActivity reads to rerun
				// the search as a full list.
				Intent intent = new Intent(SearchProductActivity.this,SearchStoreListActivity.class);
				intent.putExtra("key", keyStr);
				startActivity(intent);
			}
		});
		tv_product_more = (TextView)findViewById(R.id.tv_product_more);
		tv_product_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchProductActivity.this,SearchProductListActivity.class);
				intent.putExtra("key",keyStr);
				startActivity(intent);
			}
		});
		
		
		tv_store_count = (TextView)findViewById(R.id.tv_store_count);
		img_pic = (ImageView)findViewById(R.id.img_pic);
		img_certification = (ImageView)findViewById(R.id.img_certification);
		tv_store_name = (TextView)findViewById(R.id.tv_store_name);
		tv_store_note = (TextView)findViewById(R.id.tv_store_note);
		
		tv_product_count = (TextView)findViewById(R.id.tv_product_count);
		product_img = (ImageView)findViewById(R.id.product_img);
		tv_product_name = (TextView)findViewById(R.id.tv_product_name);
		tv_product_type = (TextView)findViewById(R.id.tv_product_type);
		tv_product_door_price = (TextView)findViewById(R.id.tv_product_door_price);
		tv_product_price = (TextView)findViewById(R.id.tv_product_price);
		tv_product_sales = (TextView)findViewById(R.id.tv_product_sales);
		
		
		rl_product = (RelativeLayout)findViewById(R.id.rl_product);
		rl_product.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(product != null){
					Intent i = new Intent(SearchProductActivity.this, StoreProductActivity.class);
					// Copies the fields used by the product page into a ModelStoreHomeProduct and
					// passes it as the "product" extra. product.getStore() must be non-null here.
					ModelStoreHomeProduct pro = new ModelStoreHomeProduct();  
					pro.setProduct_id(product.getProduct_id());
					pro.setProduct_name(product.getProduct_name());
					pro.setStore_name(product.getStore().getStore_name());
					pro.setStore_id(product.getStore_id());
					pro.setService_price(product.getService_price());
					pro.setDoor_price(product.getDoor_price());
					pro.setPic1(product.getPic1());
					pro.setSales(product.getSales());
					i.putExtra("product", pro);
					startActivity(i);
				}
			}
		});
		
		
		rl_store = (RelativeLayout)findViewById(R.id.rl_store);
		rl_store.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(store != null){
					Intent i = new Intent(SearchProductActivity.this, StoreHomeActivity.class);
					// Passes only the store id, under the "store_id" extra.
					i.putExtra("store_id", store.getId());
					startActivity(i);
				}
			}
		});
		
	} 
	
	
	/**
	 * Builds one history chip. Its click handler hides the keyboard, shows loading and searches
	 * the chip's text. Unlike the submit button, it adds no history row and leaves the search box
	 * unchanged.
	 */
	TextView createView(String text) {
	    TextView view = new TextView(this);  
	    // Only the displayed label is trimmed; the click handler searches with the untrimmed text.
	    view.setText(text.trim());  
	    view.setTextSize(14);  
	    view.setBackgroundResource(R.drawable.bg_search_history);     
	    int _padding = 7;  

	    view.setPadding(_padding, _padding, _padding, _padding);  

	    LinearLayout.LayoutParams layoutParams   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    layoutParams.setMargins(0, 0, 50, 50); 
	    
	    
	    view.setLayoutParams(layoutParams); 
	   
	    view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏键盘
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				try{
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				}catch(NullPointerException ex){
					
				}
		
				ll_product_result.setVisibility(View.GONE);
				ll_store_result.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				
				searchKey(text);
				// keyStr is set after the request starts. The callback runs later, so the "more"
				// links still see this keyword.
				keyStr = text;
			}
		});
	    return view;  
	}
	
	/**
	 * Asks for confirmation, then deletes every "searchKey" history row and removes all chips.
	 * Cancelling only dismisses the dialog.
	 */
	private void ShowDialogDeleteKeyHistory(final SimpleFlowLayout simpleFlowLayout) {
		CustomDialog.Builder builder = new CustomDialog.Builder(SearchProductActivity.this);
		builder.setTitle("确认删除全部历史记录？");
		builder.setMessage("");
		builder.setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				db.deleteHistoryByType("searchKey");
				simpleFlowLayout.removeAllViews();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void searchKey(String key){
		
		// String.valueOf turns a null key into the text "null" instead of failing. The key is then
		// URL-encoded as UTF-8 so spaces and non-ASCII text survive in the query string, e.g. "a
		// b" becomes "a+b".
		String encodedKey = String.valueOf(key);
		try {
			encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Sends Constant.key, the encoded keyword and the centerLon/centerLat coordinates. The
		// reply is read for storeCount and productCount and, when those are positive, for one
		// "store" object and one "product" object.
		OkGo.get(Constant.SERVER_HOST+"/mobile/search/searchMoreKey.html?key="+Constant.key+"&searchKey="+encodedKey+"&longitude="+Constant.centerLon+"&latitude="+Constant.centerLat).execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				// The loading view is hidden when a body arrives. onError also hides it and shows
				// a toast.
				if(s!=null){   
					loadingView.setVisibility(View.GONE);
					LogUtils.d("s:"+s);
				
					JSONObject jsonObject = null;
					// Counts default to 0, so a body that fails to parse lands in the no-results
					// toast and never reaches the get calls on a null jsonObject.
					int storeCount = 0;
					int productCount = 0;
					try {
						jsonObject = new JSONObject(s);
						storeCount = jsonObject.getInt("storeCount");
						productCount = jsonObject.getInt("productCount");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(storeCount == 0 && productCount == 0){
						Toast.makeText(SearchProductActivity.this, "没有搜索到任何服务，换个关键词试试吧", Toast.LENGTH_SHORT).show();
					}else{
							
						
						if(storeCount > 0 ){
							try {
								// Replaces the shared store so that tapping rl_store opens the
								// latest hit.
								store = new Gson().fromJson(jsonObject.get("store").toString(), Store.class);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							showStoreResult(storeCount);
						}
						
						if(productCount > 0){
							try {
								product = new Gson().fromJson(jsonObject.get("product").toString(), ModelNearProduct.class);
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
							showProductResult(productCount);
						}
						
						
					}
				}
			}
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				loadingView.setVisibility(View.GONE);
				Toast.makeText(SearchProductActivity.this, "搜索失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
			}
		});  
	} 
	/**
	 * Fills the store block only if Gson produced a store. The "more" link is made visible for
	 * counts above 1, e.g. 3 stores shows it and 1 does not.
	 */
	private void showStoreResult(int storeCount) {
		if(store != null){
			ll_store_result.setVisibility(View.VISIBLE);
			if(storeCount > 1)  tv_store_more.setVisibility(View.VISIBLE);
			tv_store_count.setText("已为您搜索出"+storeCount+"个店铺");
			 
			// The logo value is appended to SERVER_FILE_HOST, so it is read as a path on the file
			// host.
			Picasso.with(SearchProductActivity.this).load(Constant.SERVER_FILE_HOST + store.getStore_logo()).into(img_pic);  
			// Certification value 2 gets the enterprise badge, other values the individual one.
			img_certification.setImageResource(store.getCertification() == 2 ? R.mipmap.icn_qiye : R.mipmap.icn_geti);
			tv_store_name.setText(store.getStore_name()); 
			
			tv_store_note.setText("主要服务："+store.getStore_sale());
		}
	}
	
	/**
	 * Follows the same pattern as showStoreResult for the product block. product.getMenu() must be
	 * non-null to fill the type label.
	 */
	private void showProductResult(int productCount) {
		if(product != null){
			ll_product_result.setVisibility(View.VISIBLE);
			if(productCount > 1)  tv_product_more.setVisibility(View.VISIBLE);
			tv_product_count.setText("已为您搜索出"+productCount+"个服务");
			
			Picasso.with(SearchProductActivity.this).load(Constant.SERVER_FILE_HOST + product.getPic1()).into(product_img);  
			tv_product_name.setText(product.getProduct_name()); 
			tv_product_type.setText(product.getMenu().getName()); 
			// Concatenating with an empty string makes setText take the price as plain text.
			tv_product_price.setText(product.getService_price()+"");
			tv_product_door_price.setText("上门费: "+product.getDoor_price());
			tv_product_sales.setText(product.getSales()+"人付款"); 
			
			
		}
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
	
	
	
	
}
