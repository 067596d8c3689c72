/*
 * Shows a store's refund orders and lets the merchant settle the pending ones. onCreate binds the
 * views and starts a GET for the current store. The callback parses the JSON array into
 * list_shouhou, which both adapters then read by index. Each outer row shows one refund and holds
 * its own nested product list. Rows with order status 5 open agree or refuse dialogs; each dialog
 * POSTs the order number with a status string and, unless the reply has code -1, fetches the list
 * again so rows show the new state.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.mingle.widget.LoadingView;
import com.belranor.ling.R;
import com.belranor.ling.activity.user.order.OrderDetailActivity;
import com.belranor.ling.chat.activity.ChatActivity;
import com.belranor.ling.chat.entity.Event;
import com.belranor.ling.chat.entity.EventType;
import com.belranor.ling.model.Order;
import com.belranor.ling.model.OrderProduct;
import com.belranor.ling.model.OrderResult;
import com.belranor.ling.model.OrderResultTuiKuan;
import com.belranor.ling.model.Store;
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

public class OrderTuiKuanListActivity extends Activity implements
		OnClickListener {
	private RelativeLayout back;
	private ListView lv_list;
	/**
	 * Null until the first non-empty response; after that the same list is cleared and refilled on
	 * every fetch, and both adapters read it through this field at render time.
	 */
	private List<OrderResultTuiKuan> list_shouhou;
	private TextView text1;
	/**
	 * Created on the first response that yields at least one entry, so the empty branch only
	 * refreshes it when an earlier fetch already built it.
	 */
	private OrderShouHouListAdapter adapter;
	private LoadingView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_order_tuikuan_list);
		back = (RelativeLayout) findViewById(R.id.rl_goback);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		text1 = (TextView) findViewById(R.id.text1);
		loadingView = (LoadingView) findViewById(R.id.loadView);
		lv_list = (ListView) findViewById(R.id.lv_list);
		// The loading view stays visible until a success callback arrives; onError leaves it
		// showing.
		findServerStoreOrderList();
	}

	private void findServerStoreOrderList() {
		// The access key and the store id from the Store singleton travel in the query string, and
		// the server is expected to answer with a JSON array of refund entries.
		OkGo.get(Constant.SERVER_HOST + "/mobile/store/findStoreOrderTuiKuanList.html?key="
				+ Constant.key + "&store_id=" + Store.getInstance().getId())
				.execute(new StringCallback() {
					@Override
					public void onSuccess(String s, Call call, Response response) {
						loadingView.setVisibility(View.GONE);
						LogUtils.d("findServerStoreOrderList s:" + s);
						// A null or empty body leaves the list, adapter and empty-state text
						// exactly as they were.
						if (s != null && !s.equals("")) {
							if (list_shouhou == null) {
								list_shouhou = new ArrayList<OrderResultTuiKuan>();
							}
							// Clearing before parsing makes a refetch replace the rows rather than
							// append to them.
							list_shouhou.clear();
							try {
								// A body that is not a JSON array throws JSONException here, so
								// the list stays empty and the empty-state text is shown.
								JSONArray jsonArray = new JSONArray(s);
								for (int i = 0; i < jsonArray.length(); i++) {
									OrderResultTuiKuan cart = null;
									Gson gson = new Gson();
									cart = gson.fromJson(jsonArray.getString(i),
											OrderResultTuiKuan.class);
									list_shouhou.add(cart);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// With no entries but an existing adapter, notifying drops the stale
							// rows and the height is recomputed for zero rows: 0 + divider × (0 −
							// 1) + 20, e.g. 18 with a 2px divider.
							if (list_shouhou.size() == 0) {
								text1.setVisibility(View.VISIBLE);

								if (adapter != null) {
									adapter.notifyDataSetChanged();
									updateListHeight();
								}

							} else {
								// INVISIBLE rather than GONE keeps the text's layout space, so
								// views placed around it don't shift.
								text1.setVisibility(View.INVISIBLE);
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
	 * Fixes the ListView height to the sum of all its rows so every row is laid out without the
	 * list scrolling. For example, three 100px rows with a 1px divider give 300 + 1 × 2 + 20 =
	 * 322. It needs a non-null adapter, and each getView call here runs the full row binding
	 * again, which also adds to the adapter's smallHeight.
	 */
	private void updateListHeight() {
		int cartItemHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, lv_list);
			// measure(0, 0) passes UNSPECIFIED for both dimensions, so each freshly inflated row
			// reports its natural height.
			listItem.measure(0, 0);
			cartItemHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams layoutParams = lv_list.getLayoutParams();
		layoutParams.height = cartItemHeight + lv_list.getDividerHeight()
				* (adapter.getCount() - 1) + 20;
		lv_list.setLayoutParams(layoutParams);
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
		// Each of the three ids opens its own merchant product screen; any other id is ignored.
		switch (v.getId()) {
		default:
			break;
		case R.id.tv_morecaozuo:// 更多操作
			Intent intent = new Intent(OrderTuiKuanListActivity.this,
					MerchantProductCaozuoActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_cangku:// 仓库
			Intent cangku = new Intent(OrderTuiKuanListActivity.this,
					MerchantProductCangkuActivity.class);
			startActivity(cangku);
			break;
		case R.id.tv_addproduct:// 发布商品
			Intent fabu = new Intent(OrderTuiKuanListActivity.this,
					MerchantProductAddActivity.class);
			startActivity(fabu);
			break;
		}
	}

	/**
	 * Renders one refund entry per row. Each row carries a nested product ListView bound to a
	 * CartProductListAdapter for that row's position.
	 */
	class OrderShouHouListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Adds up the measured product-row heights over every getView call and is never reset, so
		 * getSmallHeight returns a running total across all binds.
		 */
		private int smallHeight;

		public OrderShouHouListAdapter() {
			mInflater = LayoutInflater.from(OrderTuiKuanListActivity.this);
		}

		public int getCount() {
			return list_shouhou.size();
		}

		public int getSmallHeight() {
			return smallHeight;
		}

		public OrderResultTuiKuan getItem(int position) {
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
			// Rows are recycled, so every text, visibility and listener below must be set on each
			// call or it keeps the values from the entry it last showed.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.merchant_order_item_tuikuan, null);
			}
			RelativeLayout rl_store_enter = (RelativeLayout) convertView
					.findViewById(R.id.rl_store_enter);
			TextView store_name = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			TextView tv_create_time = (TextView) convertView
					.findViewById(R.id.tv_create_time);
			ListView lv_product_list = (ListView) convertView
					.findViewById(R.id.lv_cart_product);
			TextView tv_total_money = (TextView) convertView
					.findViewById(R.id.tv_total_money);
			TextView tv_pay_money = (TextView) convertView
					.findViewById(R.id.tv_pay_money);
			TextView tv_total_text = (TextView) convertView
					.findViewById(R.id.tv_total_text);

			TextView tv_tuikuan_money = (TextView) convertView
					.findViewById(R.id.tv_tuikuan_money);
			TextView tv_tuikuan_why = (TextView) convertView
					.findViewById(R.id.tv_tuikuan_why);

			TextView tv_pay = (TextView) convertView.findViewById(R.id.tv_pay);
			TextView tv_close = (TextView) convertView
					.findViewById(R.id.tv_close);
			// Each entry must carry a user, a tuikuan with an order, and a product list; binding
			// dereferences all of them without null checks.
			final OrderResultTuiKuan model = list_shouhou.get(position);
			store_name.setText(model.getUser().getNick());

			// Concatenating with an empty string turns the numeric refund amount into text.
			tv_tuikuan_money.setText(model.getTuikuan().getTui_money() + "");
			tv_tuikuan_why.setText(model.getTuikuan().getTui_why());

			// A new product adapter is built on each bind and pinned to this row's position in
			// list_shouhou.
			CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(
					position);
			lv_product_list.setAdapter(cartProductListAdapter);
			lv_product_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
												View view, int position, long id) {

							Intent i = new Intent(
									OrderTuiKuanListActivity.this,
									OrderDetailActivity.class);
							// OrderDetailActivity reads an OrderResult: the refund's order with its store and products.
							JsonObject json = new Gson().toJsonTree(model).getAsJsonObject();
							// The tree is built from the refund entry, so its top-level keys carry
							// over by name; copying tuikuan.order up to "order" fills
							// OrderResult's order field, and Gson ignores keys OrderResult does
							// not declare.
							json.add("order", json.getAsJsonObject("tuikuan").get("order"));
							// Passing the object as an extra requires OrderResult to be
							// Serializable or Parcelable.
							i.putExtra("orderResult", new Gson().fromJson(json, OrderResult.class));
							startActivity(i);
						}
					});
			common.setListViewHeightBasedOnChildren(lv_product_list);
			// Each product row is inflated, measured at natural size and added to smallHeight.
			for (int i = 0; i < cartProductListAdapter.getCount(); i++) {
				View listItem = cartProductListAdapter.getView(i, null,
						lv_product_list);
				listItem.measure(0, 0);
				smallHeight += listItem.getMeasuredHeight();
			}

			Order order = model.getTuikuan().getOrder();
			// The total is shown net of the red packet. For example, a total_price of 100 with a
			// redpacket_money of 15 shows formatPrice(85), and the note reads "(已优惠" +
			// formatPrice(15) + "元)".
			tv_total_money.setText(common.formatPrice(order.getTotal_price()
					- order.getRedpacket_money()));
			if (order.getRedpacket_money() > 0) {
				tv_total_text.setText("(已优惠"
						+ common.formatPrice(order.getRedpacket_money()) + "元)");
			} else {
				// Clearing the note is required, otherwise a recycled row would keep a previous
				// entry's discount text.
				tv_total_text.setText("");
			}
			tv_pay_money.setText(common.formatPrice(order.getPay_money()));

			// create_time is in seconds. Multiplying by 1000L converts it to milliseconds in long
			// arithmetic, so an int seconds value cannot overflow.
			tv_create_time.setText(common.getTimeDay(model.getTuikuan()
					.getOrder().getCreate_time() * 1000L));

			// Tapping the header opens a chat with the order's user, addressed by their JMessage
			// username under the app key.
			rl_store_enter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("conv_title", model.getUser()
							.getNick());
					String targetId = model.getUser().getJiguang_username();
					intent.putExtra("targetId", targetId);
					intent.putExtra("targetAppKey", Constant.APP_KEY);
					intent.setClass(OrderTuiKuanListActivity.this,
							ChatActivity.class);
					// Reuses an existing single conversation if there is one. Otherwise it creates
					// a conversation and posts a createConversation event on the JMessage EventBus
					// for its subscribers.
					Conversation conv = JMessageClient.getSingleConversation(
							targetId, Constant.APP_KEY);
					if (conv == null) {
						conv = Conversation.createSingleConversation(targetId,
								Constant.APP_KEY);
						EventBus.getDefault().post(
								new Event.Builder()
										.setType(
												EventType.createConversation)
										.setConversation(conv).build());
					}
					// The target of a single conversation is a UserInfo. It is tagged with the
					// store id and object type "2" before the chat screen starts.
					UserInfo userInfo = (UserInfo) conv.getTargetInfo();
					userInfo.setUserExtras("chat_object_id", ""
							+ model.getStore().getId());
					userInfo.setUserExtras("chat_object_type", "2");
					startActivity(intent);
				}
			});

			// Which buttons and labels a row shows depends on the order status. Only status 5
			// wires the two buttons to the agree and refuse dialogs; any other value shows both
			// buttons without click handlers, their text as inflated or as a reused row left it.
			tv_pay.setVisibility(View.VISIBLE);
			tv_close.setVisibility(View.VISIBLE);
			tv_pay.setOnClickListener(null);
			tv_close.setOnClickListener(null);
			int status = model.getTuikuan().getOrder().getOrder_status();
			// Status 1 shows "交易完成", 6 shows "退款成功", 3 shows "待评价" and 2 shows "服务中". Status 5 is
			// the only one that gets action buttons.
			if (status == 1) {
				tv_close.setText("交易完成");
				tv_pay.setVisibility(View.GONE);
			}else if (status == 6) {
				tv_close.setText("退款成功");
				tv_pay.setVisibility(View.GONE);
			}else if (status == 5) {
				tv_pay.setText("同意退款");
				tv_pay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowDialogAgreeTuiKuan(model);
					}
				});
				tv_close.setText("拒绝退款");
				tv_close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowDialogRefuseTuiKuan(model);
					}
				});
			}else if (status == 3) {
				tv_close.setVisibility(View.GONE);
				tv_pay.setText("待评价");
			}else if (status == 2) {
				tv_close.setVisibility(View.GONE);
				tv_pay.setText("服务中");
			}

			return convertView;
		}

		// 商品列表
		class CartProductListAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			/**
			 * An index into list_shouhou rather than a reference to the entry, so after a refetch
			 * it reads whichever entry now sits at that position.
			 */
			private int cartPostion = 0;

			public CartProductListAdapter(int cartPostion) {
				this.cartPostion = cartPostion;
				mInflater = LayoutInflater
						.from(OrderTuiKuanListActivity.this);
			}

			public int getCount() {
				// The count is the size of that entry's product list; a null list throws here.
				return list_shouhou.get(cartPostion).getProduct_list().size();
			}

			public OrderProduct getItem(int position) {
				return list_shouhou.get(cartPostion).getProduct_list().get(
						position);
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.tab3_order_daifu_listitem, null);
				}
				TextView product_name = (TextView) convertView
						.findViewById(R.id.product_name);
				TextView product_new_price = (TextView) convertView
						.findViewById(R.id.product_new_price);
				TextView product_door_price = (TextView) convertView
						.findViewById(R.id.product_door_price);
				ImageView img_product_pic1 = (ImageView) convertView
						.findViewById(R.id.img_product_pic1);
				TextView tv_cart_num = (TextView) convertView
						.findViewById(R.id.tv_cart_num);
				OrderProduct model = list_shouhou.get(cartPostion)
						.getProduct_list().get(position);
				product_name.setText(model.getProduct().getProduct_name());
				product_new_price.setText(""
						+ model.getProduct().getService_price());
				// Only a positive door fee writes this view; otherwise it keeps its current text.
				if (model.getProduct().getDoor_price() > 0) {
					product_door_price.setText("上门费:"
							+ model.getProduct().getDoor_price());
				}
				tv_cart_num.setText("x"
						+ list_shouhou.get(cartPostion).getProduct_list()
								.get(position).getProduct_num());
				// The image URL is SERVER_FILE_HOST followed by the product's pic1 path, loaded
				// asynchronously into the row's image view.
				Picasso.with(OrderTuiKuanListActivity.this)
						.load(Constant.SERVER_FILE_HOST
								+ list_shouhou.get(cartPostion)
										.getProduct_list().get(position)
										.getProduct().getPic1())
						.into(img_product_pic1);
				return convertView;
			}

		}

	}

	/**
	 * 拒绝退款操作
	 */
	private void ShowDialogRefuseTuiKuan(final OrderResultTuiKuan model) {
		// Confirms a refusal before posting it. The positive button sends status "refuse_tuikuan"
		// for this entry's order number, and the negative button only closes the dialog.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("拒绝退款");
		builder.setMessage("拒绝退款后，如果用户举报，经查实后会对店铺进行相应处罚");
		builder.setPositiveButton("拒绝退款",
				new DialogInterface.OnClickListener() {
					// The request is queued and the dialog closes at once, without waiting for the
					// server's answer.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PostRequest) OkGo
								.post(Constant.SERVER_HOST
										+ "/mobile/order/updateOrderTuiKuan.html")
								.tag(this)
								.params("key", Constant.key, new boolean[0])
								.params(
										"order_number",
										model.getTuikuan().getOrder()
												.getOrder_number(),
										new boolean[0])
								.params("status", "refuse_tuikuan",
										new boolean[0]))
								.execute(new StringCallback() {
									@Override
									public void onSuccess(String s, Call call,
											Response response) {
										try {
											JSONObject jsonObject = new JSONObject(
													s);
											String msg;
											// getString throws when "msg" is absent, which skips
											// the code check and falls through to the refetch.
											msg = jsonObject.getString("msg");
											if (msg != null) {
												int code = jsonObject
														.getInt("code");
												// Only code -1 counts as a failure: its message is
												// toasted and the list is left as it is. Any other
												// code, or a reply that can't be parsed, refreshes
												// the list.
												if (code == -1) {
													Toast.makeText(
															OrderTuiKuanListActivity.this,
															msg,
															Toast.LENGTH_SHORT)
															.show();
													return;
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
										// A successful update is shown only by reloading the whole
										// list, which rebinds the row with its new order status.
										findServerStoreOrderList();
									}

									@Override
									public void upProgress(
											long currentSize,
											long totalSize,
											float progress, long networkSpeed) {
									}
								});
						// Runs right after execute returns, before any response arrives.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 同意退款操作
	 */
	private void ShowDialogAgreeTuiKuan(final OrderResultTuiKuan model) {
		// Follows the same flow as the refusal dialog, but posts status "agree_tuikuan".
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("确认退款");
		builder.setMessage("同意退款后金额将退回到用户钱包");
		builder.setPositiveButton("同意退款",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PostRequest) OkGo
								.post(Constant.SERVER_HOST
										+ "/mobile/order/updateOrderTuiKuan.html")
								.tag(this)
								.params("key", Constant.key, new boolean[0])
								.params(
										"order_number",
										model.getTuikuan().getOrder()
												.getOrder_number(),
										new boolean[0])
								.params("status", "agree_tuikuan",
										new boolean[0]))
								.execute(new StringCallback() {
									@Override
									public void onSuccess(String s, Call call,
											Response response) {
										try {
											JSONObject jsonObject = new JSONObject(
													s);
											String msg;
											// A missing "msg" throws here, so the refetch still
											// runs.
											msg = jsonObject.getString("msg");
											if (msg != null) {
												int code = jsonObject
														.getInt("code");
												// Code -1 shows the server message and leaves the
												// row unchanged.
												if (code == -1) {
													Toast.makeText(
															OrderTuiKuanListActivity.this,
															msg,
															Toast.LENGTH_SHORT)
															.show();
													return;
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
										// The reload makes the accepted refund appear under its
										// new status.
										findServerStoreOrderList();
									}

									@Override
									public void upProgress(
											long currentSize,
											long totalSize,
											float progress, long networkSpeed) {
									}
								});
						// Closes the dialog without waiting for the server's reply.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
