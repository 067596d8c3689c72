/*
 * Loads a store's orders from the server and lists them, with each order row holding its own
 * nested list of products. findServerStoreOrderList sends a GET with the session key and the store
 * id, parses the JSON array with Gson into list_shouhou, and then attaches the adapter or
 * refreshes it. Both adapters read list_shouhou directly, so every load changes what they show.
 * Orders with status 5 get two buttons that open dialogs; each dialog posts a new status for that
 * order and reloads the whole list when the post succeeds. Because the list view's height is set
 * by hand from measured rows, every refresh is followed by updateListHeight.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.lzy.okgo.request.PostRequest;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.chat.entity.Event;
import com.belranor.ling.chat.entity.EventType;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.model.Store;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.CustomDialog;
import com.belranor.ling.utils.LogUtils;
import com.belranor.ling.utils.common;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderWaitPayListActivity extends Activity implements View.OnClickListener {

	private RelativeLayout back;
	private ListView lv_list;
	/**
	 * Parsed orders; created on the first non-empty response, then cleared and refilled in place
	 * on each later one, and indexed by position in both adapters.
	 */
	private List<OrderResult> list_shouhou;
	/**
	 * Stays null until a response with at least one order arrives; whether it is null decides
	 * between setAdapter and notifyDataSetChanged.
	 */
	private OrderShouHouListAdapter adapter;
	/**
	 * Money format with exactly two decimals, so 12.5 shows as "12.50" and 3 as "3.00".
	 */
	DecimalFormat df;
	private LoadingView loadingView;
	private TextView text1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_order_waitpay_list);
		df = new DecimalFormat("0.00");
		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderWaitPayListActivity.this.finish();
			}
		});

		text1 = (TextView) findViewById(R.id.text1);
		loadingView = (LoadingView) findViewById(R.id.loadView);
		lv_list = (ListView) findViewById(R.id.lv_list);

		// The list is fetched here and after a refund dialog succeeds; onResume does not reload
		// it.
		findServerStoreOrderList();
	}

	/** 查询店铺待付款订单列表 */
	private void findServerStoreOrderList() {
		String url=Constant.SERVER_HOST + "/mobile/store/findStoreOrderWaitPayList.html";
		LogUtils.d("调用服务端方法：" + url);
		// The key and store id are appended to the query string without URL encoding.
		OkGo.get(url+ "?key=" + Constant.key + "&store_id=" + Store.getInstance().getId()
        ).execute(new StringCallback() {
			@Override
			public void onSuccess(String s, Call call, Response response) {
				// The loading view is hidden on every successful response, but an empty body
				// leaves the list, adapter and hint text as they were.
				loadingView.setVisibility(View.GONE);
				LogUtils.d("findServerStoreOrderList s:" + s);
				if (s != null && !s.equals("")) {
					if (list_shouhou == null) {
						list_shouhou = new ArrayList<OrderResult>();
					}
					list_shouhou.clear();
					try {
						// Each array element is turned back into a string by getString and parsed
						// by Gson; a JSONException stops the loop, keeping the orders parsed
						// before it.
						JSONArray jsonArray = new JSONArray(s);
						for (int i = 0; i < jsonArray.length(); i++) {
							Gson gson = new Gson();
							list_shouhou.add(gson.fromJson(jsonArray.getString(i), OrderResult.class));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// With no orders the hint is shown and an attached adapter is notified, so rows
					// from an earlier load are removed.
					if (list_shouhou.size() == 0) {
						text1.setVisibility(View.VISIBLE);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						text1.setVisibility(View.INVISIBLE);

						// updateListHeight must run after the adapter is attached or notified,
						// since it measures rows through that adapter.
						if (adapter == null) {
							adapter = new OrderShouHouListAdapter();
							lv_list.setAdapter(adapter);
							updateListHeight();
						} else {
							adapter.notifyDataSetChanged();
							updateListHeight();
						}
					}
				}
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
			}
		});
	}

    /**
     * 根据所有子项的高度设置listView的高度
     */
	private void updateListHeight() {
		// Sums measured row heights so the ListView is tall enough to show every row at once. It
		// is called only after a non-empty load, so getCount() - 1 is never negative.
		int totalHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing a null convertView inflates a fresh row each time; this also reruns the
			// row's side effects, such as building a product adapter and adding to smallHeight.
			View listItem = adapter.getView(i, null, lv_list);
			// measure(0, 0) is MeasureSpec UNSPECIFIED for width and height, so each row reports
			// its wrapped height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv_list.getLayoutParams();
	    // Adds the dividers between rows plus 20 extra pixels; for example, three rows of 200 px
	    // and a 2 px divider give 600 + 2 * 2 + 20 = 624.
	    params.height=totalHeight+(lv_list.getDividerHeight()*(adapter.getCount()-1))+20;
	    lv_list.setLayoutParams(params);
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
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_addproduct:
			Intent addIntent = new Intent(OrderWaitPayListActivity.this,MerchantProductAddActivity.class);
	    	startActivity(addIntent);
			break;
		case R.id.tv_cangku:
			Intent cangkuIntent = new Intent(OrderWaitPayListActivity.this,MerchantProductCangkuActivity.class);
	    	startActivity(cangkuIntent);
			break;
		case R.id.tv_morecaozuo:
			Intent caozuoIntent = new Intent(OrderWaitPayListActivity.this,MerchantProductCaozuoActivity.class);
	    	startActivity(caozuoIntent);
			break;
		default:
			break;
		}
	}

    /** 显示拒绝退款 对话框 */
    private void ShowDialogRefuseTuiKuan(final OrderResult model) {
           // Confirms the refuse action for one order; the server request is sent only from the
           // positive button.
           CustomDialog.Builder builder = new CustomDialog.Builder(this);
           builder.setTitle("拒绝退款");
           builder.setMessage("拒绝退款后，如果用户举报，经查实后会对店铺进行相应处罚");

           builder.setPositiveButton("拒绝退款", new android.content.DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
					  // When the key is "-1", only a toast is shown: nothing is posted and the
					  // dialog stays open.
					  if ("-1".equals(Constant.key)) {
						  Toast.makeText(OrderWaitPayListActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
					  }else {
						  //调用服务端方法
							String url=Constant.SERVER_HOST+"/mobile/order/updateOrderTuiKuan.html";
						  	LogUtils.d("调用服务端方法："+url);
                            // The tag is this anonymous listener, not the activity; the order is
                            // identified by order_number and the new state by the status
                            // parameter.
                            PostRequest postRequest = OkGo.post(url).tag(this)
                                    .params("key", Constant.key)
                                    .params("order_number", model.getOrder().getOrder_number())
                                    .params("status", "refuse_tuikuan");

							postRequest.execute(new StringCallback() {
							@Override
							public void onSuccess(String s, Call call, Response response) {
								// The response body is ignored; a successful post simply reloads
								// the whole list so the row shows its new status.
								findServerStoreOrderList();
							}
							@Override
							public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
							}
						});
						// The dialog closes as soon as the request is sent, without waiting for
						// the result.
						dialog.dismiss();
					}
                  }
           });

           builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                  }
           });
           builder.create().show();
    }

    /** 显示同意退款 对话框 */
    private void ShowDialogAgreeTuiKuan(final OrderResult model) {
           // Same flow as the refuse dialog, except that it posts the status "agree_tuikuan".
           CustomDialog.Builder builder = new CustomDialog.Builder(this);
           builder.setTitle("确认退款");
           builder.setMessage("同意退款后金额将退回到用户钱包");

           builder.setPositiveButton("同意退款", new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
					  if ("-1".equals(Constant.key)) {
						  Toast.makeText(OrderWaitPayListActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
					  }else {
						  //调用服务端方法
							String url=Constant.SERVER_HOST+"/mobile/order/updateOrderTuiKuan.html";
						  	LogUtils.d("调用服务端方法："+url);
                            PostRequest postRequest = OkGo.post(url).tag(this)
                                    .params("key", Constant.key)
                                    .params("order_number", model.getOrder().getOrder_number())
                                    .params("status", "agree_tuikuan");

							postRequest.execute(new StringCallback() {
							@Override
							public void onSuccess(String s, Call call, Response response) {
								// As with refusing, a successful post only triggers a full reload
								// of the orders.
								findServerStoreOrderList();
							}
							@Override
							public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
							}
						});
						dialog.dismiss();
					}
                  }
           });

           builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                  }
           });
           builder.create().show();
    }

	/**
	 * Row adapter for the outer list; getCount reads list_shouhou live, so it must be notified
	 * after the list is cleared or refilled.
	 */
	class OrderShouHouListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        /**
         * Running total of measured product row heights; getView adds to it on every call and
         * nothing resets it.
         */
        private int smallHeight;

		public OrderShouHouListAdapter() {
			mInflater = LayoutInflater.from(OrderWaitPayListActivity.this);
		}

		public int getCount() {
			return list_shouhou.size();
		}

		public int getSmallHeight() {
			return smallHeight;
		}

		public OrderResult getItem(int position) {
			return list_shouhou.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows are reused as they are, so every view whose state varies by order must
			// be set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.merchant_order_item,
						null);
			}
			RelativeLayout rl_store_enter = (RelativeLayout) convertView
					.findViewById(R.id.rl_store_enter);
			TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name);

			TextView tv_create_time = (TextView) convertView
					.findViewById(R.id.tv_create_time);

			ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product);

			TextView store_total_price = (TextView) convertView
					.findViewById(R.id.tv_total_money);

			TextView tv_pay_money = (TextView) convertView.findViewById(R.id.tv_pay_money);

			TextView tv_pay = (TextView) convertView
					.findViewById(R.id.tv_pay);
			TextView tv_close = (TextView) convertView.findViewById(R.id.tv_close);
			// Declared final so the click listeners created below act on this row's order.
			final OrderResult model = list_shouhou.get(position);
			store_name.setText(model.getUser().getNick());
			// The nested adapter keeps only this position and reads list_shouhou at that index on
			// each call, so it follows whatever order sits there now.
			CartProductListAdapter cartProductListAdapter=new CartProductListAdapter(position);
			lv_product_list.setAdapter(cartProductListAdapter);
			// Tapping any product row opens the detail screen with the whole order as the
			// "orderResult" extra; putExtra accepts it only because OrderResult is Serializable or
			// Parcelable.
			lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Intent i=new Intent(OrderWaitPayListActivity.this, OrderDetailActivity.class);
					i.putExtra("orderResult",model);
					startActivity(i);
				}

			});
			common.setListViewHeightBasedOnChildren(lv_product_list);
			// Measures each product row the same way updateListHeight does, and adds the result to
			// smallHeight.
			for (int i = 0; i < cartProductListAdapter.getCount(); i++) {
				View listItem = cartProductListAdapter.getView(i, null, lv_product_list);
				listItem.measure(0, 0);
				smallHeight += listItem.getMeasuredHeight();
			}
			// Shows total price plus freight, for example 100 + 8.5 as "108.50"; pay money is
			// shown separately.
			store_total_price.setText(df.format(model.getOrder().getTotal_price() + model.getOrder().getFreight()));
			tv_pay_money.setText(df.format(model.getOrder().getPay_money()));
			// create_time is scaled to milliseconds, and the 1000L literal makes the product a
			// long, so a seconds value such as 1,600,000,000 does not overflow int.
			tv_create_time.setText(common.getTimeDay(model.getOrder().getCreate_time() * 1000L));
			// Opens a chat with the order's user, titled with their nick and addressed by their
			// jiguang username under the app key.
			rl_store_enter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("conv_title", model.getUser().getNick());
					String targetId=model.getUser().getJiguang_username();
					intent.putExtra("targetId", targetId);
					intent.putExtra("targetAppKey", Constant.APP_KEY);
					intent.setClass(OrderWaitPayListActivity.this, ChatActivity.class);
					Conversation conv = JMessageClient.getSingleConversation(targetId, Constant.APP_KEY);
					// A conversation created here is announced on the EventBus with the
					// createConversation event type.
					if (conv == null) {
						conv = Conversation.createSingleConversation(targetId, Constant.APP_KEY);
						EventBus.getDefault().post(new Event.Builder().setType(EventType.createConversation)
								.setConversation(conv).build());
					}
					// The target info of a single conversation is cast to UserInfo; the extras
					// record the order's store id and the type "2".
					UserInfo userInfo=(UserInfo) conv.getTargetInfo();
					userInfo.setUserExtras("chat_object_id",""+model.getOrder().getStore_id());
					userInfo.setUserExtras("chat_object_type","2");
					startActivity(intent);
				}
			});
			// Order status codes drive which buttons show; only 5 wires click handlers, to agree
			// or refuse a refund. Both buttons are made visible and their click handlers cleared
			// first; code 4 and unknown codes keep the texts the inflated or recycled row had.
			tv_pay.setVisibility(View.VISIBLE);
			tv_close.setVisibility(View.VISIBLE);
			tv_pay.setOnClickListener(null);
			tv_close.setOnClickListener(null);
			switch (model.getOrder().getOrder_status()){
				case 0:
					tv_close.setVisibility(View.GONE);
					tv_pay.setText("待付款");
					break;
				case 1:
					tv_close.setText("交易完成");
					tv_pay.setVisibility(View.GONE);
					break;
				case 2:
					tv_close.setVisibility(View.GONE);
					tv_pay.setText("服务中");
					break;
				case 3:
					tv_close.setVisibility(View.GONE);
					tv_pay.setText("待评价");
					break;
				// Each tap shows a dialog built for the order captured in this row.
				case 5:
					tv_pay.setText("同意退款");
					tv_pay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ShowDialogAgreeTuiKuan(model);
						}
					});
					tv_close.setText("拒绝退款");
					tv_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ShowDialogRefuseTuiKuan(model);
						}
					});
					break;
				case 6:
					tv_close.setText("退款成功");
					tv_pay.setVisibility(View.GONE);
					break;
			}
			return convertView;
		}

		/**
		 * Product adapter for one order row, reading that order's product list from list_shouhou.
		 */
		class CartProductListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private int cartPostion = 0;
			public CartProductListAdapter(int cartPostion) {
				mInflater = LayoutInflater.from(OrderWaitPayListActivity.this);
				this.cartPostion = cartPostion;
			}

			public int getCount() {
				// The count is read live from the order at cartPostion, so the position must still
				// be valid when the list view asks for it.
				return list_shouhou.get(cartPostion).getProduct_list().size();
			}

			public OrderProduct getItem(int position) {
				return list_shouhou.get(cartPostion).getProduct_list().get(position);
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(final int position, View convertView,
								ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tab3_order_daifu_listitem,
							null);
				}
				TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
				TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
				TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);
				ImageView img_product_pic1=(ImageView) convertView.findViewById(R.id.img_product_pic1);
				TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);
				OrderProduct model = list_shouhou.get(cartPostion).getProduct_list().get(position);
				product_name.setText(model.getProduct().getProduct_name());
				// The service price is shown through string concatenation, not through df, so it
				// keeps Java's default double text.
				product_new_price.setText(""+model.getProduct().getService_price());
				// The door-price text is set only when the price is above zero; otherwise it keeps
				// whatever the inflated or recycled view held.
				if (model.getProduct().getDoor_price()>0.00){
					product_door_price.setText("上门费:"+model.getProduct().getDoor_price());
				}
				// The quantity gets an "x" prefix, so 2 shows as "x2".
				tv_cart_num.setText("x"+list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct_num());
				// The image URL is the file host joined directly to pic1; Picasso loads it
				// asynchronously into the row's image.
				Picasso.with(OrderWaitPayListActivity.this)
						.load(Constant.SERVER_FILE_HOST+list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())
						.into(img_product_pic1);
				return convertView;
			}
		}
	}
}
