/*
 * Lets the user change the current place and the city it belongs to. On opening, a reverse geocode
 * of the "lat"/"lon" extras fills a flow layout with chips for nearby places. Typing in the search
 * box runs a Baidu POI search in the chosen city, and the results fill the list. Picking a chip or
 * a list entry writes that place's name and coordinates into the static Constant fields, starts a
 * reverse geocode of the point, and finishes the activity. The search city starts as
 * Constant.nowCity and can be replaced through the province/city picker, and both search objects
 * report back to this activity as their listener.
 */
package com.belranor.ling.activity.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.belranor.ling.R;
import com.belranor.ling.adapter.UserFabuAddressAdapter;
import com.belranor.ling.model.AddressModel;
import com.belranor.ling.picker.AddressPickTask;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.view.SimpleFlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改地址 选择城市
 */
public class LocationChangeActivity extends Activity implements
		OnGetPoiSearchResultListener, OnGetGeoCoderResultListener {
	EditText search_key;

	/**
	 * Fetched lazily on the first click of the search box and reused by later clicks.
	 */
	InputMethodManager imm;
	private ImageView img_del;
	private LinearLayout ll_search_result;
	private ListView lv_address;
	private UserFabuAddressAdapter address_adapter;
	private PoiSearch mPoiSearch;
	private GeoCoder mSearch;
	/**
	 * Rebuilt on each successful POI result; list clicks index into it by position, so it must
	 * stay the list the adapter shows.
	 */
	private List<AddressModel> addressList;
	private TextView tv_now_address;
	private TextView tv_city;
	private RelativeLayout rl_city;
	private RelativeLayout goback;
	/**
	 * City passed to every POI search; copied once from Constant.nowCity in onCreate and replaced
	 * only by a picker selection.
	 */
	private String cityStr;
	/**
	 * Position from the "lat"/"lon" extras, 0 when absent; used only for the reverse geocode
	 * started in onCreate.
	 */
	private double nowLat;
	private double nowLon;

	SimpleFlowLayout simpleFlowLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loaction_change);

		nowLat = getIntent().getDoubleExtra("lat", 0);
		nowLon = getIntent().getDoubleExtra("lon", 0);

		// Both searches report to this activity's callbacks and are created before any view
		// listener that can start a search.
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		img_del = (ImageView) findViewById(R.id.img_del);
		img_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_key.setText("");
				// setText("") has already fired afterTextChanged, which made the panel visible, so
				// hiding it must come after the clear for the panel to end up hidden.
				ll_search_result.setVisibility(View.INVISIBLE);
			}
		});

		search_key = (EditText) findViewById(R.id.search_key);
		search_key.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				img_del.setVisibility(View.VISIBLE);
				ll_search_result.setVisibility(View.VISIBLE);
				// Every edit, including clearing the field with img_del, fires a new search in the
				// chosen city with the current text, page 0.
				mPoiSearch.searchInCity(new PoiCitySearchOption().city(
						cityStr).keyword(search_key.getText() + "")
						.pageNum(0));
			}
		});
		search_key.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_key.setEnabled(true);
				search_key.setFocusable(true);
				search_key.setFocusableInTouchMode(true);
				search_key.requestFocus();
				// The first click creates the manager and always toggles the keyboard; later
				// clicks toggle only when imm.isActive() is false.
				if (null == imm) {
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (!imm.isActive()) {
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		// Assigned after the listeners above that use it, which is fine because they run only on
		// user input after onCreate returns.
		ll_search_result = (LinearLayout) findViewById(R.id.ll_search_result);
		lv_address = (ListView) findViewById(R.id.lv_address);
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the name and coordinates are stored here; a list pick does not set
				// Constant.nowCity directly.
				Constant.nowLocationAddress = addressList.get(position).getName();
				Constant.centerLat = addressList.get(position).getLat();
				Constant.centerLon = addressList.get(position).getLon();
				String cityInfo = addressList.get(position).getAddress();
				String cc[] = cityInfo.split("市");

				LogUtils.d("getAddress:"+addressList.get(position).getAddress());
				LatLng ptCenter = new LatLng(Constant.centerLat,
						Constant.centerLon);
				// The reverse geocode result arrives after finish() and sets Constant.nowCity from
				// the new point.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
				
				// Runs before the reverse geocode answers, so it logs the city held before this
				// pick.
				LogUtils.d("新地址：" + Constant.nowCity +" nowLocationAddress:"+ Constant.nowLocationAddress);
				finish();
			}
		});

		tv_now_address = (TextView) findViewById(R.id.tv_now_address);
		tv_now_address.setText(Constant.nowLocationAddress);
		
		// Later changes to Constant.nowCity do not reach cityStr.
		cityStr = Constant.nowCity;
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_city.setText(cityStr);
		rl_city = (RelativeLayout) findViewById(R.id.rl_city);
		rl_city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddressPicker();
			}
		});

		simpleFlowLayout = (SimpleFlowLayout) findViewById(R.id.simpleFlowLayout);

		LogUtils.d("nowLat:"+nowLat + " nowLon:"+nowLon);
		// With no extras this looks up (0, 0); the answer adds chips but, because the activity is
		// not finishing, leaves Constant.nowCity as it is.
		LatLng ptCenter = new LatLng(nowLat, nowLon);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));

		goback = (RelativeLayout) findViewById(R.id.rl_goback);
		goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Opens a province/city picker with the county hidden, preselected at 浙江省 杭州市. A pick updates
	 * only the label and cityStr, so later searches use the new city, while Constant.nowCity
	 * changes only when a chip is clicked or a finishing reverse geocode sets it.
	 */
	public void onAddressPicker() {
		AddressPickTask task = new AddressPickTask(this);
		task.setHideProvince(false);
		task.setHideCounty(true);
		task.setCallback(new AddressPickTask.Callback() {

			@Override
			public void onAddressInitFailed() {
				LogUtils.d("数据初始化失败");
			}

			@Override
			public void onAddressPicked(Province province, City city,
					County county) {

				tv_city.setText(city.getAreaName());
				LogUtils.d("选择城市：" + province.getAreaName() + " "
						+ city.getAreaName());
				cityStr = city.getAreaName();
			}
		});
		task.execute("浙江省", "杭州市");

	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// A null or not-found result returns early, so the list keeps showing the previous
		// results.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			List<PoiInfo> poiList = result.getAllPoi();
			// Each success builds a fresh list; the adapter is created on the first success and
			// afterwards handed the new list and refreshed.
			addressList = new ArrayList<AddressModel>();
			for (int i = 0; i < poiList.size(); i++) {
				PoiInfo info = poiList.get(i);
				LogUtils.d("**name** " + info.name);
				AddressModel address = new AddressModel();
				address.setName(info.name);
				address.setAddress(info.address);
				address.setLat(info.location.latitude);
				address.setLon(info.location.longitude);
				addressList.add(address);
			}
			if (address_adapter == null) {
				address_adapter = new UserFabuAddressAdapter(this, addressList);
				lv_address.setAdapter(address_adapter);
			} else {
				address_adapter.setList(addressList);
				address_adapter.notifyDataSetChanged();
			}

		} else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// For an ambiguous keyword the same text is searched again in the last suggested city.
			// Example: suggestions A, B log "在A,B,找到结果" and start a new search for the keyword in
			// B, whose result comes back through this method.
			String strInfo = "在";
			String city = "";
			for (CityInfo cityInfo : result.getSuggestCityList()) {
				strInfo += cityInfo.city;
				strInfo += ",";
				city = cityInfo.city;
			}
			strInfo += "找到结果";
			LogUtils.d(strInfo + " 地址："+result.getAllAddr());
			String address = search_key.getText() + "";
			mPoiSearch.searchInCity(new PoiCitySearchOption().city(city)
					.keyword(address).pageNum(0));
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Each place in the reverse-geocode answer becomes one chip, in answer order.
		List<PoiInfo> poi = result.getPoiList();
		if (poi != null) {
			LogUtils.d("poi:" + poi.size());
			List<AddressModel> list = new ArrayList<AddressModel>();
			for (int i = 0; i < poi.size(); i++) {
				PoiInfo info = poi.get(i);
				LogUtils.d("**name** " + poi.get(i).name);
				AddressModel address = new AddressModel();
				address.setName(info.name);
				address.setAddress(info.address);
				address.setLat(info.location.latitude);
				address.setLon(info.location.longitude);
				list.add(address);
			}

			// A single params object is shared by all chips; passing it to addView replaces the
			// LinearLayout params set in createView, so chips get 5 px margins rather than 30.
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			lp.rightMargin = 5;
			lp.topMargin = 5;
			lp.bottomMargin = 5;
			// Chips are only appended; existing chips are not removed, so each reverse geocode
			// adds to the ones already shown.
			for (int i = 0; i < list.size(); i++) {
				TextView view = createView(list.get(i));
				simpleFlowLayout.addView(view, lp);
			}
			String addr = result.getAddress();
			LogUtils.d("addr:" + addr);
			// Example: "浙江省杭州市西湖区" splits to ["浙江省杭州", "西湖区"], and the province split below leaves
			// "杭州" as the city; an address without "市" leaves nowCity unchanged. Only the lookup of a
			// picked place (started just before finish) sets the city, not the one on opening.
			String str[] = addr.split("市");
			if (str.length > 1 && isFinishing()) {
				LogUtils.d("str[0]:" + str[0]);

				// Without "省" the whole text before "市" becomes the city. Example: "上海市浦东新区"
				// splits to ["上海", "浦东新区"], has no "省", and sets nowCity to "上海".
				String sheng[] = str[0].split("省");
				if (sheng.length > 1) {
					Constant.nowCity = sheng[1];
				} else {
					Constant.nowCity = str[0];
				}

			}

			LogUtils.d("city:" + Constant.nowCity);
		}
	}

	/**
	 * Builds a clickable chip showing the trimmed place name at 15 sp with 10 px padding and the
	 * bg_address_near background.
	 */
	TextView createView(final AddressModel address) {
		TextView view = new TextView(this);
		view.setText(address.getName().trim());
		// 设置字体大小
		view.setTextSize(15f);
		// 设置主题背景
		view.setBackgroundResource(R.drawable.bg_address_near);
		// 设置边距
		view.setPadding(10, 10, 10, 10);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(30, 30, 30, 30);
		view.setLayoutParams(layoutParams);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike a list pick, a chip also sets Constant.nowCity to cityStr. The reverse
				// geocode started below may then overwrite it from the point's address, because it
				// answers while the activity is finishing.
				Constant.nowCity = cityStr;
				Constant.nowLocationAddress = address.getName();
				Constant.centerLat = address.getLat();
				Constant.centerLon = address.getLon();
				LogUtils.d("新地址：" + Constant.nowCity +" nowLocationAddress:"+ Constant.nowLocationAddress);
				LatLng ptCenter = new LatLng(Constant.centerLat,
						Constant.centerLon);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
				finish();
			}
		});
		return view;
	}

}
