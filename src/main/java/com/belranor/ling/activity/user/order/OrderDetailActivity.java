/*
 * Shows the details of one order, taken from an OrderResult passed in the launching Intent under
 * the key "orderResult". onCreate binds every view, then calls initViewData only when that extra
 * is present. initViewData attaches the product adapter, sizes the list, writes the formatted
 * money, time and address fields, and makes the store row open the store's home screen. The
 * adapter reads the activity's product_list field, so that field has to be set before the adapter
 * is attached. If the extra or its order is null, the views keep their layout defaults.
 */
package com.belranor.ling.activity.user.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.model.Order;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

public class OrderDetailActivity extends Activity{
	private RelativeLayout back;
	private ListView lv_list;
	
	private ImageView img_store_type;
	private TextView tv_store_name;
	private RelativeLayout rl_store_enter;
	private TextView tv_total_money;
	private TextView tv_pay_money;
	
	private TextView tv_address_name;
	private TextView tv_address_phone;
	private TextView tv_address_address;
	
	private TextView tv_order_number;
	private TextView tv_order_createtime;
	private TextView tv_order_paytime;
	private TextView tv_order_freight;
	private TextView tv_order_total_money;
	private TextView tv_order_pay_money;
	private TextView tv_order_pay_way;
	private TextView tv_order_buyer_note;
	
	private ProductListAdapter adapter;
	private TextView tv_pay;
	private TextView tv_close;
	
	private OrderResult orderResult;
	private List<OrderProduct> product_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		// The cast yields null when the extra is absent, and the check below then skips all data
		// binding.
		orderResult = (OrderResult) getIntent().getSerializableExtra("orderResult");
		
		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_list = (ListView) findViewById(R.id.lv_list);
		rl_store_enter=(RelativeLayout) findViewById(R.id.rl_store_enter);
		
		tv_store_name=(TextView) findViewById(R.id.tv_store_name);
		img_store_type=(ImageView) findViewById(R.id.img_store_type);
		
		tv_total_money=(TextView) findViewById(R.id.tv_total_money);
		tv_pay_money=(TextView) findViewById(R.id.tv_pay_money);
		
		tv_address_name=(TextView) findViewById(R.id.tv_address_name);
		tv_address_phone=(TextView) findViewById(R.id.tv_address_phone);
		tv_address_address=(TextView) findViewById(R.id.tv_address_address);
		
		tv_order_number=(TextView) findViewById(R.id.tv_order_number);
		tv_order_createtime=(TextView) findViewById(R.id.tv_order_createtime);
		tv_order_paytime=(TextView) findViewById(R.id.tv_order_paytime);
		tv_order_freight=(TextView) findViewById(R.id.tv_order_freight);
		tv_order_total_money=(TextView) findViewById(R.id.tv_order_total_money);
		tv_order_pay_money=(TextView) findViewById(R.id.tv_order_pay_money);
		tv_order_pay_way=(TextView) findViewById(R.id.tv_order_pay_way);
		tv_order_buyer_note=(TextView) findViewById(R.id.tv_order_buyer_note);
		
		if(orderResult != null){
			initViewData();
		}
		
	}
	
	// Sizes the list to fit all items so it can sit inside a scrolling parent
	private void updateCartListHeight(){
		// Builds every row through adapter.getView with no recycled view, so each call inflates
		// and fills a fresh row just for measuring; measure(0, 0) passes unspecified specs,
		// letting each row report its natural height.
		int totalHeight = 0; 
		for(int i=0;i <adapter.getCount();i++){
			View listItem = adapter.getView(i, null, lv_list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams params = lv_list.getLayoutParams(); 
		// Adds one divider per gap between rows plus 5 px of slack; for example, three rows of 100
		// px with a 2 px divider give 300 + 2*2 + 5 = 309.
		params.height = totalHeight + (lv_list.getDividerHeight() * (adapter.getCount() -1)+5);  
		lv_list.setLayoutParams(params);
	}
	
	private void initViewData(){
		// Always prints two decimals, so 12.5 becomes "12.50" and 3 becomes "3.00".
		DecimalFormat df = new DecimalFormat("0.00");
		Order order = orderResult.getOrder();
		if(order != null){
			// Must be assigned before the adapter is created and attached, because getCount and
			// getView read this field directly.
			product_list=orderResult.getProduct_list();
			adapter = new ProductListAdapter();
			lv_list.setAdapter(adapter);
			// Runs after setAdapter so the measurement sees the new product rows.
			updateCartListHeight();
			
			// The header total adds freight to the product total, while the detail row further
			// down shows total_price alone; for example, 100 plus 10 freight shows "110.00" here
			// and "100.00" below.
			tv_total_money.setText(df.format(order.getTotal_price()+order.getFreight()));
			tv_pay_money.setText(df.format(order.getPay_money()));
			
			tv_address_name.setText(order.getAddress_name());
			tv_address_phone.setText(order.getAddress_phone());
			tv_address_address.setText(order.getAddress_address());
			
			tv_order_number.setText(order.getOrder_number());
			// Times are multiplied by 1000, so the order stores them in seconds and getTimeDay
			// receives milliseconds.
			tv_order_createtime.setText(common.getTimeDay(order.getCreate_time()*1000));
			tv_order_paytime.setText(common.getTimeDay(order.getPay_time()*1000));
			tv_order_freight.setText(df.format(order.getFreight()));
			tv_order_total_money.setText(df.format(order.getTotal_price()));
			tv_order_pay_money.setText(df.format(order.getPay_money()));
			// Only pay_way values 1 and 2 set a label; any other value leaves the view's text as
			// it was.
			if(order.getPay_way()==1){
				tv_order_pay_way.setText("上门费线上支付，服务费线下支付");
			}else if(order.getPay_way()==2){
				tv_order_pay_way.setText("上门费线上支付，服务费线上支付");
			}
			tv_order_buyer_note.setText(order.getBuyer_note());
			if(orderResult.getStore() != null){
				tv_store_name.setText(orderResult.getStore().getStore_name());
				// Only certification value 2 changes the icon; otherwise the layout's image stays.
				if(orderResult.getStore().getCertification()==2){
					img_store_type.setImageResource(R.mipmap.icn_qiye);
				}
				
				// The click handler is attached only when a store exists, and it reads the store
				// id again at click time to pass as "store_id".
				rl_store_enter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(OrderDetailActivity.this, 
								StoreHomeActivity.class);
						i.putExtra("store_id",orderResult.getStore().getId());
						startActivity(i);
					}
				});
			}
		}
	}
	
	/**
	 * Backs the product list directly with the activity's product_list, so its size and order
	 * decide the rows shown.
	 */
	class ProductListAdapter extends BaseAdapter{
		private LayoutInflater mInflater = LayoutInflater.from(OrderDetailActivity.this);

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
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new one only when none
			// is given.
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.tab3_order_daifu_listitem, null);
			}
			TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
			TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
			TextView product_door_price =(TextView) convertView.findViewById(R.id.product_door_price);

			ImageView img_product_pic1=(ImageView) convertView.findViewById(R.id.img_product_pic1);
			TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);
			
			OrderProduct model=product_list.get(position);
			product_name.setText(model.getProduct().getProduct_name());
			product_new_price.setText(""+model.getProduct().getService_price());
			// The door fee text is set only when the price is above zero.
			if(model.getProduct().getDoor_price()>0){
				product_door_price.setText("上门费:"+model.getProduct().getDoor_price());
			}
			
			tv_cart_num.setText("x"+product_list.get(position).getProduct_num());


			// The image URL is the server file host with the product's pic1 path appended, and
			// Picasso loads it into the row's image view.
			Picasso.with(OrderDetailActivity.this)
					.load(Constant.SERVER_FILE_HOST+product_list.get(position).getProduct().getPic1())
					.into(img_product_pic1);
			
			return convertView;
		}
	}
}
