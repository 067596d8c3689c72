/*
 * Shows one store's orders from the server in a list inside a pull-to-refresh scroll view, and
 * lets the merchant agree to or refuse refund requests. onCreate wires the views and calls
 * findServerStoreOrderList, and a pull-down calls it again; a successful reply is parsed into
 * list_shouhou, and the list is then resized so every row fits. Both adapters read list_shouhou on
 * every call, so it is the shared state, and the outer adapter is created only after the list
 * holds at least one order. Each refund dialog posts the decision and reloads the whole list when
 * the server answers.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.eventbus.EventBus;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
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

public class OrderListActivity extends Activity implements View.OnClickListener{
	private LoadingView loadingView;
	private TextView text1;
	private PullToRefreshScrollView pullToRefreshScrollView;
	/**
	 * Created lazily on the first non-empty reply and null before that, so the height methods may
	 * only run after it exists.
	 */
	private OrderShouHouListAdapter adapter;
	/**
	 * Filled by the network callback and read by position from both adapters; it is cleared and
	 * refilled on every load.
	 */
	private List<OrderResult> list_shouhou;
	private ListView lv_list;// 订单列表
	private RelativeLayout back;
	/**
	 * Formats money with two decimals, e.g. 12.5 becomes "12.50".
	 */
	DecimalFormat df;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_order_list);
		// Must be set before any row is bound, because the order adapter formats prices with it.
		df = new DecimalFormat("0.00");
		back = (RelativeLayout)findViewById(R.id.rl_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		text1 = (TextView)findViewById(R.id.text1);
		loadingView = (LoadingView)findViewById(R.id.loadView);
		lv_list = (ListView)findViewById(R.id.lv_list);
		pullToRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.listScrollView);
		pullToRefreshScrollView.scrollTo(0, 0);
		// Only pull-down reloads; the pull-up handler does nothing.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
						findServerStoreOrderList();
					}
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

					}
				});
		// Initial load; the loading view is hidden when either the success or the error callback
		// runs.
		findServerStoreOrderList();

	}


	// 获得订单列表
	private void findServerStoreOrderList() {
		// GET request carrying the login key and the store id of the Store singleton as query
		// parameters.
		OkGo.get(Constant.SERVER_HOST + "/mobile/store/findServerStoreOrderList.html?key=" + Constant.key + "&store_id=" +Store.getInstance().getId())
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, okhttp3.Response response) {
						// The spinner is hidden and the refresh gesture ended before the body is
						// checked, so this happens for any reply.
						loadingView.setVisibility(View.GONE);
						pullToRefreshScrollView.onRefreshComplete();
						LogUtils.d("findServerStoreOrderList s:" + s);
						// A null or empty body leaves the previous list and the empty-state text
						// as they were.
						if (s != null && !s.equals("")) {
							if (list_shouhou == null)
								list_shouhou = new ArrayList<OrderResult>();

							// Clearing before parsing makes a reload replace the orders rather
							// than append them; the adapter holds this same list instance, so
							// notifying it is enough.
							list_shouhou.clear();
							// If one element fails to parse, the orders before it stay in the
							// list, e.g. a bad element at index 2 of 5 leaves 2 orders shown.
							try {
								JSONArray array = new JSONArray(s);
								for (int i = 0; i < array.length(); i++) {
									list_shouhou.add(new Gson().fromJson(array.getString(i), OrderResult.class));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// An empty result shows text1, and an existing adapter is notified so
							// the old rows disappear.
							if (list_shouhou.size() == 0) {
								text1.setVisibility(View.VISIBLE);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								text1.setVisibility(View.INVISIBLE);
								// The first non-empty load creates the adapter and attaches it to
								// lv_list.
								if (adapter == null) {
									adapter = new OrderShouHouListAdapter();
									lv_list.setAdapter(adapter);
									pullToRefreshScrollView.onRefreshComplete();
									// Heights are measured only after the adapter is attached,
									// since both methods call adapter.getView.
									updateListHeight();
									updateScrollViewHeight();
								} else {
									adapter.notifyDataSetChanged();
									pullToRefreshScrollView.onRefreshComplete();
									updateListHeight();
									updateScrollViewHeight();
								}

							}
						}
					}


					@Override
					public void onError(Call call, Response response, Exception e) {
						super.onError(call, response, e);
						loadingView.setVisibility(View.GONE);
						pullToRefreshScrollView.onRefreshComplete();
					}
				});
	}

	/**
	 * Gives lv_list an explicit height equal to the sum of its measured rows plus the dividers
	 * plus 20 px, so that the outer scroll view does the scrolling. For example, three rows of 200
	 * px with a 2 px divider give 600 + 4 + 20 = 624.
	 */
	private void updateListHeight() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing a null convertView inflates a fresh row each time, so the rows already on
			// screen are not touched while measuring.
			View listItem = adapter.getView(i, null, lv_list);
			// measure(0, 0) uses UNSPECIFIED in both directions, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv_list.getLayoutParams();
		params.height = totalHeight + lv_list.getDividerHeight() * (adapter.getCount() - 1) + 20;
		lv_list.setLayoutParams(params);
	}
	/**
	 * Runs the same computation and writes the result to lv_list's layout params as well, not to
	 * the scroll view.
	 */
	private void updateScrollViewHeight() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, lv_list);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv_list.getLayoutParams();
		params.height = totalHeight + lv_list.getDividerHeight() * (adapter.getCount() - 1) + 20;
		lv_list.setLayoutParams(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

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

	/**
	 * Routes a click by view id to one of three merchant product screens; ids outside those three
	 * are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_addproduct:
				Intent intent2 = new Intent(this, MerchantProductAddActivity.class);
				startActivity(intent2);
				break;
			case R.id.tv_cangku:
				Intent intent = new Intent(this, MerchantProductCangkuActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_morecaozuo:
				Intent intent1 = new Intent(this, MerchantProductCaozuoActivity.class);
				startActivity(intent1);
				break;
			default:
				break;

		}
	}

	/**
	 * Asks for confirmation, then posts the order number with status "refuse_tuikuan". A key of
	 * "-1" shows a login toast and returns without sending the request or closing the dialog.
	 */
	private void ShowDialogRefuseTuiKuan(OrderResult model) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("拒绝退款");
		builder.setMessage("拒绝退款后，如果用户举报，经查实后会对店铺进行相应处罚");
		builder.setPositiveButton("拒绝退款", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ("-1".equals(Constant.key)) {
					Toast.makeText(OrderListActivity.this,"请先登录", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Inside the anonymous listener, this refers to that listener, so the request
					// is tagged with the listener object rather than with the activity.
					OkGo.post(Constant.SERVER_HOST + "/mobile/order/updateOrderTuiKuan.html").tag(this)
							.params("key", Constant.key)
							.params("order_number", model.getOrder().getOrder_number())
							.params("status", "refuse_tuikuan")
							.execute(new StringCallback() {
								// Only a successful reply reloads the list; an error leaves it
								// unchanged.
								@Override
								public void onSuccess(String s, Call call, okhttp3.Response response) {
									findServerStoreOrderList();
								}

								@Override
								public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

								}
							});
					// The dialog closes as soon as the request is queued, without waiting for the
					// reply.
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Same flow as the refuse dialog, but it sends status "agree_tuikuan".
	 */
	private void ShowDialogAgreeTuiKuan(OrderResult model) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("确认退款");
		builder.setMessage("同意退款后金额将退回到用户钱包");
		builder.setPositiveButton("同意退款", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ("-1".equals(Constant.key)) {
					Toast.makeText(OrderListActivity.this,"请先登录", Toast.LENGTH_SHORT).show();
					return;
				} else {
					OkGo.post(Constant.SERVER_HOST + "/mobile/order/updateOrderTuiKuan.html").tag(this)
							.params("key", Constant.key)
							.params("order_number", model.getOrder().getOrder_number())
							.params("status", "agree_tuikuan")
							.execute(new StringCallback() {
								@Override
								public void onSuccess(String s, Call call, okhttp3.Response response) {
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
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Builds one row per order in list_shouhou; each row contains its own nested product list.
	 */
	class OrderShouHouListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public OrderShouHouListAdapter() {
			mInflater = LayoutInflater.from(OrderListActivity.this);
		}

		@Override
		public int getCount() {
			return list_shouhou.size();
		}

		@Override
		public OrderResult getItem(int position) {
			return list_shouhou.get(position);
		} 

		@Override
		public long getItemId(int position) {
			// Items have no stable ids; every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows keep the text, visibility and listeners of earlier orders, so
			// everything that depends on the order has to be set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.merchant_order_item, null);
			}
			
			RelativeLayout rl_store_enter = (RelativeLayout) convertView.findViewById(R.id.rl_store_enter);
			TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
			TextView tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
			ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product);
			TextView tv_total_money = (TextView) convertView.findViewById(R.id.tv_total_money);
			TextView tv_pay_money = (TextView) convertView.findViewById(R.id.tv_pay_money);
			TextView tv_total_text = (TextView) convertView.findViewById(R.id.tv_total_text);
			TextView tv_pay = (TextView) convertView.findViewById(R.id.tv_pay);
			TextView tv_close = (TextView) convertView.findViewById(R.id.tv_close);
			// Final so that the click listeners below capture this row's order.
			final OrderResult model = list_shouhou.get(position);
			store_name.setText(model.getUser().getNick());
			// A new nested adapter is created each time a row is bound, keyed by the row's
			// position in list_shouhou.
			CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(position);
			lv_product_list.setAdapter(cartProductListAdapter);
			// 订单详情
			lv_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(OrderListActivity.this, OrderDetailActivity.class);
					// Passing the order as an extra requires OrderResult to be Serializable or
					// Parcelable.
					i.putExtra("orderResult", model);
					OrderListActivity.this.startActivity(i);
				}
			});
			common.setListViewHeightBasedOnChildren(lv_product_list);
			// The shown total is the total minus the red-packet amount, e.g. 100.0 - 15.5 gives
			// "84.50".
			tv_total_money.setText(df.format(model.getOrder().getTotal_price()-model.getOrder().getRedpacket_money()));
			if (model.getOrder().getRedpacket_money() > 0.0) {
				tv_total_text.setText("(已优惠"+df.format(model.getOrder().getRedpacket_money())+"元)");
			}else {
				tv_total_text.setText("");
			}
			tv_pay_money.setText(df.format(model.getOrder().getPay_money()));
			// The cast to long happens before the multiplication by 1000, so the product is
			// computed in long; 1500000000 becomes 1500000000000, which would overflow an int.
			tv_create_time.setText(common.getTimeDay(((long) (model.getOrder().getCreate_time()) * 1000)));

			// Opens a chat with the ordering user: it reuses the existing single conversation or
			// creates one and announces it on the EventBus, then tags the target's UserInfo with
			// the store id and type "2" before starting ChatActivity.
			rl_store_enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("conv_title", model.getUser().getNick());
					final String targetId = model.getUser().getJiguang_username();
					intent.putExtra("targetId", targetId);
					intent.putExtra("targetAppKey", Constant.APP_KEY);
					intent.setClass(OrderListActivity.this, ChatActivity.class);
					Conversation conv = JMessageClient.getSingleConversation(targetId, Constant.APP_KEY);
					if (null == conv) {
						conv = Conversation.createSingleConversation(targetId, Constant.APP_KEY);
						EventBus.getDefault().post(new Event.Builder()
								.setType(EventType.createConversation)
								.setConversation(conv)
								.build());
					}
					// A single conversation's target is a user, hence the cast to UserInfo.
					UserInfo userInfo = (UserInfo) conv.getTargetInfo();
					userInfo.setUserExtras("chat_object_id", "" + model.getOrder().getStore_id());
					userInfo.setUserExtras("chat_object_type", "2");
					startActivity(intent);
				}
			});

			// Status 1 means done, 6 means refunded, 5 means a refund has been requested (agree or
			// refuse), 3 means awaiting a review and 2 means in service. Any other value leaves
			// the buttons' texts and visibility as inflated or recycled.
			int status = model.getOrder().getOrder_status();
			// Clearing the listeners stops a recycled row from a status 5 order from keeping its
			// refund actions.
			tv_pay.setOnClickListener(null);
			tv_close.setOnClickListener(null);
			if (status == 1) {
				tv_close.setText("交易完成");
				tv_pay.setVisibility(View.INVISIBLE);
			}else if (status == 6) {
				tv_close.setText("退款成功");
				tv_pay.setVisibility(View.INVISIBLE);
			}else if (status == 5) {//申请退款
				// Both buttons are made visible explicitly, because a recycled row may have hidden
				// them.
				tv_pay.setVisibility(View.VISIBLE);
				tv_close.setVisibility(View.VISIBLE);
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
			}else if (status == 3) {
				tv_close.setVisibility(View.INVISIBLE);
				tv_pay.setText("待评价");
			}else if (status == 2) {
				tv_close.setVisibility(View.INVISIBLE);
				tv_pay.setText("服务中");
			}
			return convertView;
		}
		/**
		 * Lists the products of the order at cartPostion, reading list_shouhou on each call so the
		 * rows match the list as it is when they are drawn.
		 */
		class CartProductListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private int cartPostion = 0;

			public CartProductListAdapter(int cartPostion) {
				mInflater = LayoutInflater.from(OrderListActivity.this);
				this.cartPostion = cartPostion;
			}

			@Override
			public int getCount() {
				return list_shouhou.get(cartPostion).getProduct_list().size();
			}

			@Override
			public OrderProduct getItem(int position) {
				return list_shouhou.get(cartPostion).getProduct_list().get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tab3_order_daifu_listitem, null);
				} 
				TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
				TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
				TextView product_door_price = (TextView) convertView.findViewById(R.id.product_door_price);
				ImageView img_product_pic1 = (ImageView) convertView.findViewById(R.id.img_product_pic1);
				TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);
				OrderProduct model = list_shouhou.get(cartPostion).getProduct_list().get(position);
				product_name.setText(model.getProduct().getProduct_name());
				product_new_price.setText(model.getProduct().getService_price() + "");
				// The door-fee line is filled only when the fee is positive.
				if(model.getProduct().getDoor_price() > 0.0) {
					product_door_price.setText("上门费:" + model.getProduct().getDoor_price());
				}
				tv_cart_num.setText("x" + list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct_num());
				// The image URL is SERVER_FILE_HOST joined with the product's pic1 path; Picasso
				// loads the image asynchronously into the row's ImageView.
				Picasso.with(OrderListActivity.this).load(Constant.SERVER_FILE_HOST + list_shouhou.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())
						.into(img_product_pic1);

				return convertView;
			}

		}
	}
}
