/*
 * Shows the full store list for the keyword passed in the "key" extra. onCreate calls the store
 * search endpoint once. The response's data array is appended to list, ordered by distance and
 * bound through UserGuanZhuAdapter. The adapter is created on the first successful response and
 * only notified after that, and sortStoreListByKm changes the same list the adapter holds.
 */
package com.belranor.ling.activity.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.adapter.UserGuanZhuAdapter;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStoreListActivity extends Activity{
	

	private ListView listView;
	private RelativeLayout back;
	private LoadingView loadingView;
	private String key;
	private UserGuanZhuAdapter adapter;
	/**
	 * Backing list shared with the adapter. It is filled and reordered in place rather than
	 * replaced, so notifyDataSetChanged is enough to refresh the view.
	 */
	private List<Store> list = new ArrayList<Store>();
		

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
	
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_search_store_list); 
	   key = getIntent().getStringExtra("key");
	   back = (RelativeLayout)findViewById(R.id.rl_goback);
	   back.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
	   loadingView = (LoadingView)findViewById(R.id.loadView);
	   listView=(ListView)findViewById(R.id.lv_list); 
	  
	   searchKeyStoreList();
	}
	
	
	
	private void searchKeyStoreList(){
		String encodedKey = String.valueOf(key);
		try {
			encodedKey = URLEncoder.encode(encodedKey, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		OkGo.get(Constant.SERVER_HOST+"/mobile/search/searchKeyStoreList.html?key="+Constant.key+"&searchKey="+encodedKey+"&longitude="+Constant.centerLon+"&latitude="+Constant.centerLat).execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				LogUtils.d("searchKeyStoreList s:"+s);
				loadingView.setVisibility(View.GONE);
				if(s!=null){
					try {
						// If parsing fails partway through, the stores already added stay in the
						// list and are still sorted and shown.
						JSONArray jsonArray = (JSONArray)new JSONObject(s).get("data"); 
						for (int i = 0; i < jsonArray.length(); i++) {					
							list.add(new Gson().fromJson(jsonArray.getString(i), Store.class));
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sortStoreListByKm();
					if(adapter == null){
						adapter=new UserGuanZhuAdapter(SearchStoreListActivity.this, list);
						listView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				loadingView.setVisibility(View.GONE);
				Toast.makeText(SearchStoreListActivity.this, "搜索失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
			}
		});
	
	}
		
	

	/**
	 * Copies the stores out and empties list. It then sets each store's km from
	 * Constant.nowLon/nowLat, not the centerLon/centerLat sent in the query. An exchange sort
	 * orders them by ascending km before list is refilled. E.g. km 3,1,2: pass i=0 swaps to 1,3,2,
	 * then pass i=1 swaps to 1,2,3.
	 */
	public void sortStoreListByKm() { 
	
		LogUtils.d("对列表进行排序"    );
		List<Store> sales_list = new ArrayList<Store>();
		sales_list.addAll(list);
		list.clear();
		// Notifying while list is empty keeps any existing adapter in step with its emptied
		// backing list during the sort.
		if(adapter != null) adapter.notifyDataSetChanged();
		
		Store model;
		for(int i=0;i<sales_list.size();i++){
			sales_list.get(i).setKm(common.getDistanceDouble(Constant.nowLon, Constant.nowLat, sales_list.get(i).getLongitude(), sales_list.get(i).getLatitude()));
		}
		for(int i=0;i<sales_list.size();i++){
			for(int j=i+1;j<sales_list.size();j++){	 
				if(sales_list.get(j).getKm()<sales_list.get(i).getKm())
				{
					model = sales_list.get(i);
					sales_list.set(i, sales_list.get(j));
					sales_list.set(j, model);
				}
			}
		}
	 
		list.addAll(sales_list);
		
		if(adapter != null) adapter.notifyDataSetChanged();
		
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
