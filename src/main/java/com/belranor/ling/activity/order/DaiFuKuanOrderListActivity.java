/*
 * Loads the signed-in user's orders that are awaiting payment and shows them as a list, one row
 * per order, each row nesting a second list of that order's products and a computed total. Every
 * onStart sends a GET with Constant.key, parses the "list_daifu" JSON array into OrderResult
 * objects with Gson, and refreshes the outer adapter. Both adapters read the shared list_daifu by
 * index, so any change to that list must be followed by notifyDataSetChanged. The close button in
 * a row asks for confirmation, hands the order number to MainService, and then drops the row
 * locally and resizes the list. Views are bound in onCreate, which runs before the onStart fetch
 * that uses them.
 */
package com.belranor.ling.activity.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.store.MerchantProductAddActivity;
import com.belranor.ling.activity.store.MerchantProductCangkuActivity;
import com.belranor.ling.activity.store.MerchantProductCaozuoActivity;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.user.order.DaiFuKuanSubmitActivity;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaiFuKuanOrderListActivity extends Activity implements OnClickListener {
	
	/**
	 * Created on the first non-empty response and afterwards only cleared and refilled, never
	 * replaced, so the adapter that reads it keeps seeing the current contents; row positions
	 * index into it.
	 */
	private List<OrderResult> list_daifu;
	/**
	 * Created once, on the first non-empty response; later responses only call
	 * notifyDataSetChanged on it.
	 */
	private OrderDaiFuListAdapter orderDaifuListAdapter;
	
	private ListView lv_tab3_daifu;
	/**
	 * Shown when the list has orders and set INVISIBLE when it has none, so the empty area keeps
	 * its layout space.
	 */
	private LinearLayout  ll_daifu;
	
	
	//返回按钮 
	private RelativeLayout back;  
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_order_daifu_list);        
        
        
		//返回按钮
		back = findViewById(R.id.rl_goback);		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ll_daifu=findViewById(R.id.ll_daifu);
		lv_tab3_daifu=findViewById(R.id.lv_tab3_daifu);

       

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

    /**
     * The fetch runs on every start, so returning from the payment or store screen reloads the
     * orders.
     */
    @Override
	public void onStart() {
		super.onStart();
		findDaiFuKuanList();

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Routes clicks by view id to one of three merchant product screens; any other id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.tv_addproduct:
	        	Intent intent2=new Intent(this,MerchantProductAddActivity.class);
	        	startActivity(intent2);
	            break;
	        case R.id.tv_cangku:
	        	Intent intent=new Intent(this,MerchantProductCangkuActivity.class);
	        	startActivity(intent);
	            break;
	        case R.id.tv_morecaozuo:
	        	Intent intent1=new Intent(this,MerchantProductCaozuoActivity.class);
	        	startActivity(intent1);
	            break;
        }
    }
    
    
	//获取待付款订单
		private void findDaiFuKuanList() {    
			// A key of "-1" skips the request, leaving the current list as it is; closeOrder
			// treats the same value as not logged in and asks the user to log in.
			if(!"-1".equals(Constant.key)) {						
				
				OkGo.get(Constant.SERVER_HOST+"/mobile/order/findDaiFuKuanListByUid.html?key="+Constant.key)		
					.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						// A null or empty body is ignored, so the list, adapter and visibility
						// stay as they were.
						if(s!=null && !s.equals("")) {
							
							LogUtils.d("代付款返回:"+s);
							
							if(list_daifu==null) {
								list_daifu=new ArrayList<OrderResult> ();	
							}
							// Clearing before parsing keeps repeated onStart fetches from piling
							// up duplicate rows.
							list_daifu.clear();
							
							
							Gson gson = new Gson();	
				    		// If parsing fails partway, the items read so far stay in the list,
				    		// and the adapter and visibility below are still updated with that
				    		// partial list.
				    		try {
				    			JSONObject obj = new JSONObject(s);
				    			JSONArray array_list_fabu = obj.getJSONArray("list_daifu");
				    			for(int i = 0; i < array_list_fabu.length(); i++) {
				    				// Each array element is turned back into a JSON string and
				    				// mapped onto OrderResult by Gson.
				    				OrderResult fabuModel = gson.fromJson(array_list_fabu.get(i).toString(), OrderResult.class);
				    				list_daifu.add(fabuModel);
				    			}			    			
				    			LogUtils.d("代付款返回list_daifu:"+list_daifu.size());
				    		} catch (JSONException e) {
				    			e.printStackTrace();
				    		}											
							
							if(orderDaifuListAdapter==null) {
								if(list_daifu==null) {
									list_daifu=new ArrayList<OrderResult> ();
								}
								orderDaifuListAdapter=new OrderDaiFuListAdapter();
								lv_tab3_daifu.setAdapter(orderDaifuListAdapter);
								
								
							}else {
								orderDaifuListAdapter.notifyDataSetChanged();
							}
							
							if(list_daifu.size()==0) {
								ll_daifu.setVisibility(View.INVISIBLE);
							}else {
								ll_daifu.setVisibility(View.VISIBLE);
							}
						}
						
					}
					// Only defers to the base callback, so a failed request leaves the previous
					// list on screen.
					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
					}
				});
			}
		}
	    
	    
		//更新待付款 listview高度
	    private void updateOrderDaiFuListHeight() {        
	    	// Sums each row's height, measured with measure(0, 0), which is an unspecified spec.
	    	// It adds one divider between each pair of rows plus 20 px. Example: 3 rows of 200 px
	    	// with a 2 px divider gives 600 + 2*2 + 20 = 624; with 0 rows it gives 0 - 2 + 20 =
	    	// 18.
	    	int totalHeight = 0; 
	        for (int i = 0; i < orderDaifuListAdapter.getCount(); i++) { 
	            View listItem = orderDaifuListAdapter.getView(i, null, lv_tab3_daifu); 
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight(); 
	        } 	        
	        ViewGroup.LayoutParams params = lv_tab3_daifu.getLayoutParams();
	        params.height = totalHeight + (lv_tab3_daifu.getDividerHeight() * (orderDaifuListAdapter.getCount() - 1))+20;
	        lv_tab3_daifu.setLayoutParams(params);	        
	    }	
		
		
	  	/**
	  	 * Reads list_daifu directly rather than a copy, so clear, add and remove on that list show
	  	 * up after notifyDataSetChanged.
	  	 */
	  	class OrderDaiFuListAdapter extends BaseAdapter {			
	  		private LayoutInflater mInflater;		        
	  		

			public OrderDaiFuListAdapter(){
	            mInflater = LayoutInflater.from(DaiFuKuanOrderListActivity.this);
	        }

			@Override
	        public int getCount() {
	            return list_daifu.size();
	        }

			// 计算子条目的大小
			private int smallHeight = 0;

		
			
			public int getSmallHeight() {
				return smallHeight;
			}

			@Override
	        public OrderResult getItem (int position) {	            
	            return list_daifu.get(position);
	        }

	        @Override
	        public long getItemId (int arg0) {
	            // Every row reports id 0, so ids cannot tell rows apart.
	            return 0;
	        }

	        @Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A recycled view is reused as is, and its texts, icon, nested adapter and
				// listeners are all set again below for the new position.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tab3_order_daifu_item, null);
				}
				
				RelativeLayout rl_store_enter;
				TextView store_name;
				ListView lv_product_list;
				TextView tv_total_money;
				TextView tv_close;
				TextView tv_pay;
				
				ImageView img_store_type_daifu;
				
				rl_store_enter=convertView.findViewById(R.id.rl_store_enter_daifu);
				store_name=convertView.findViewById(R.id.tv_store_name_daifu);
				lv_product_list=convertView.findViewById(R.id.lv_cart_product_daifu);
				tv_total_money=convertView.findViewById(R.id.tv_total_money);
				tv_close=convertView.findViewById(R.id.tv_close);
				tv_pay=convertView.findViewById(R.id.tv_pay);
				
				img_store_type_daifu=convertView.findViewById(R.id.img_store_type_daifu);
				
				final OrderResult model=list_daifu.get(position);
				
				
				store_name.setText(model.getStore().getStore_name());
				
				// Certification value 2 selects the enterprise icon, other values the individual icon.
				if(model.getStore().getCertification()==2) {
					img_store_type_daifu.setImageResource(R.mipmap.icn_qiye);
				} else {
					img_store_type_daifu.setImageResource(R.mipmap.icn_geti);
				}
				
				
				
				

		    	// A new nested adapter is built on every getView and bound to this position, so
		    	// its count and items come from list_daifu.get(position).getProduct_list(). It is
		    	// attached before the height helper runs so the helper can see the items.
		    	CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(position);
		    	lv_product_list.setAdapter(cartProductListAdapter);	        
		        common.setListViewHeightBasedOnChildren(lv_product_list);	         
	
		    	
		        for (int s = 0; s < cartProductListAdapter.getCount(); s++) { 
		            View listItem = cartProductListAdapter.getView(s, null, lv_product_list); 
		            listItem.measure(0, 0);
		            smallHeight += listItem.getMeasuredHeight(); 
		        }
		        
		        // Each product adds quantity times service price, plus its door fee once, not per
		        // unit. Example: 2 x 50 + 10 = 110 and 1 x 30 + 0 = 30, so the row shows the
		        // formatted value of 140.
		        double money=0;
		        //计算订单总价格
		        List<OrderProduct> orderProducts=model.getProduct_list();
		        
		        for(int s=0;s<orderProducts.size();s++) {
		        	double product_cost=orderProducts.get(s).getProduct_num()*orderProducts.get(s).getProduct().getService_price();
		        	
		        	money=money+(product_cost+orderProducts.get(s).getProduct().getDoor_price());
		        }
		        tv_total_money.setText("￥"+common.formatPrice(money));
		       
				
				// The listeners capture the final model and position of this call, so a recycled
				// view always acts on the order it currently shows.
				rl_store_enter.setOnClickListener(new OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		Intent i = new Intent(DaiFuKuanOrderListActivity.this, StoreHomeActivity.class);
			    		i.putExtra("store_id",model.getStore().getId());
			    		startActivity(i);
			    	}
			    });
				
				tv_close.setOnClickListener(new OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		ShowDialogDeleteOrder(position);
			    	}
			    });
				
				
				
				// Opens the payment screen with the store id and order number; when the user comes
				// back, onStart fetches the list again.
				tv_pay.setOnClickListener(new OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		Intent intent=new Intent(DaiFuKuanOrderListActivity.this,DaiFuKuanSubmitActivity.class);
				    	intent.putExtra("store_id",model.getStore().getId());
						intent.putExtra("order_number",model.getOrder().getOrder_number());
						startActivity(intent);
				        
			    		
			    	}
			    });
			   
				return convertView;
			}
			
	        
	        /**
	         * On confirm, sends MainService the action "userAction" with method code 212 and the
	         * order number. From Android O on, startForegroundService is used instead of
	         * startService. The row is then removed locally without waiting for any result from
	         * the service.
	         */
	        private void ShowDialogDeleteOrder(final int position) {
				CustomDialog.Builder builder=new CustomDialog.Builder(DaiFuKuanOrderListActivity.this);
				builder.setTitle("确定关闭该订单吗？");
				builder.setMessage(" ");
		   		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						 Intent i = new Intent(DaiFuKuanOrderListActivity.this,MainService.class);
		      		     i.setAction("userAction");
		      		     i.putExtra("method", 212);  
		      		     // The order number must be read here, before the removal at 354;
		      		     // otherwise the position would point at a different order.
		      		     i.putExtra("order_number", list_daifu.get(position).getOrder().getOrder_number());  
		      		     
		      		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
							startForegroundService(i);
							} else {
								startService(i);
							}	      			
		      		               			      		     

		      		     runOnUiThread(new Runnable () {
		      				@Override
		      				public void run() {
		      					list_daifu.remove(position);
		      					orderDaifuListAdapter.notifyDataSetChanged();
		      					// Runs after notifyDataSetChanged so the new height is measured
		      					// from the reduced row count.
		      					updateOrderDaiFuListHeight();
		      				}
		      			});		      		      		     						
						dialog.dismiss();
					}
				});
		   		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		     builder.create().show();
						
			}
	        
			/**
			 * Holds only the outer position, and on every call it looks the products up again
			 * through list_daifu. Removing an earlier order therefore shifts which order an
			 * existing nested adapter reads.
			 */
			class CartProductListAdapter extends BaseAdapter {		
				private LayoutInflater mInflater;
				
				private int cartPostion=0;
				
				public CartProductListAdapter(int cartPostion){
		            mInflater = LayoutInflater.from(DaiFuKuanOrderListActivity.this);
		            this.cartPostion=cartPostion;		           
		        }					
		
				@Override
		        public int getCount() {
		            return list_daifu.get(cartPostion).getProduct_list().size();
		        }
				
				@Override
		        public OrderProduct getItem (int position) {							
					return list_daifu.get(cartPostion).getProduct_list().get(position);
		        }
		
		        @Override
		        public long getItemId (int arg0) {
		            return 0;
		        }
		
		        @Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						// As in the outer adapter, a recycled view is reused, and fields are set
						// again below for the new item.
						convertView = mInflater.inflate(R.layout.tab3_order_daifu_listitem, null);
					}
					
					TextView product_name,product_new_price,product_door_price;
					ImageView img_product_pic1;
					TextView tv_cart_num;
					OrderProduct model=list_daifu.get(cartPostion).getProduct_list().get(position);
					product_name=convertView.findViewById(R.id.product_name);
					product_new_price=convertView.findViewById(R.id.product_new_price);
					product_door_price=convertView.findViewById(R.id.product_door_price);
					img_product_pic1=convertView.findViewById(R.id.img_product_pic1);
					tv_cart_num=convertView.findViewById(R.id.tv_cart_num);
					
					product_name.setText(model.getProduct().getProduct_name());
					
					product_new_price.setText(""+model.getProduct().getService_price());
					
					// A door fee of zero or less leaves the door-price text as the layout or an
					// earlier item left it.
					if(model.getProduct().getDoor_price()>0) {
						product_door_price.setText("上门费:"+model.getProduct().getDoor_price());
					}
					
					
					tv_cart_num.setText("x"+list_daifu.get(cartPostion).getProduct_list().get(position).getProduct_num());
					
					// The image URL is SERVER_FILE_HOST followed by the product's pic1 path;
					// Picasso loads it asynchronously into the view.
					Picasso.with(DaiFuKuanOrderListActivity.this)
					.load(Constant.SERVER_FILE_HOST+list_daifu.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())					
					.into(img_product_pic1);
				
					
					return convertView;
				}			
			}	
		}

		
		
		
		//取消订单
		private void closeOrder(OrderResult model) {
		    // The same "-1" key check as the list fetch. Here it shows a toast asking the user to
		    // log in instead of silently skipping.
		    if("-1".equals(Constant.key)) {       
		        
		    	Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();	            
		    }else {
		    	
		    	// Posts the key and order number as form parameters. The request is tagged with
		    	// this activity so OkGo can cancel it by tag. The response is not read, and
		    	// list_daifu is not changed here.
		    	OkGo.post(Constant.SERVER_HOST+"/mobile/order/closeOrder.html")
		    		.tag(this)
		    		.params("key", Constant.key)	    		
		    		.params("order_number", model.getOrder().getOrder_number())			    				    		
		    		.execute(new StringCallback() {
		    			
		    			@Override
		    			public void onSuccess(String s, Call call, Response response) {


		    				
		    			}
		 	           
	                    @Override
	                    public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
	                    	
	                    }

	 		    	});
		    }
		}
		
		
		/**
		 * The confirm button calls closeOrder with the given order; cancel only dismisses the
		 * dialog. Unlike the row's close button, this path sends the order straight to the server
		 * over HTTP rather than through MainService.
		 */
		private void ShowDialogCloseOrder(final OrderResult model) {	
			
			CustomDialog.Builder builder=new CustomDialog.Builder(this);
			builder.setTitle("确定关闭该订单吗？");
			builder.setMessage(" ");
	   		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						    		     
					closeOrder(model);
					dialog.dismiss();
				}
			});
	   		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	     builder.create().show();
					
		}	    
    
    
    

}
