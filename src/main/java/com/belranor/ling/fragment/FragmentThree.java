/*
 * Shows the signed-in user's shopping cart as a pull-to-refresh list of stores, each with a nested
 * list of products, plus a grand total and a checkout button. freshCartList fetches the cart from
 * the server and refills the shared list_cart. It then refreshes the store adapter on the UI
 * thread, resizes the outer list and recomputes the total. Both adapters read list_cart directly,
 * so quantity changes and removals edit that list in place, then call setTotalMoney and
 * updateCartListHeight to keep the screen in step. Quantity changes are also posted to the server,
 * and removals are handed to MainService.
 */
package com.belranor.ling.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.belranor.ling.R;
import com.belranor.ling.activity.store.StoreHomeActivity;
import com.belranor.ling.activity.store.StoreProductActivity;
import com.belranor.ling.activity.user.order.CartSubmitActivity;
import com.belranor.ling.model.Cart;
import com.belranor.ling.model.CartResult;
import com.belranor.ling.model.ModelNearProduct;
import com.belranor.ling.model.ModelStoreHomeProduct;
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
import org.json.JSONObject;

public class FragmentThree extends Fragment {

  /**
   * Set once the activity is created. Used for toasts, intents, the dialog and the store adapter's
   * inflater.
   */
  private Context mContext;
  private Activity mActivity;

  private LinearLayout ll_cart;
  private ListView lv_cartlist;
  private PullToRefreshScrollView pullToRefreshScrollViewCart;
  /**
   * Holds one CartResult per store, shared by both adapters and the money and height helpers. It
   * stays null until the first successful fetch.
   */
  private List<CartResult> list_cart;
  /**
   * Created lazily on the first successful fetch and reused afterwards. setTotalMoney and
   * updateCartListHeight both rely on it already existing.
   */
  private CartListAdapter cartListAdapter;
  private TextView tv_jiesuan;
  private TextView tv_total_money;
  private RelativeLayout ll_cart_pay;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates the layout. Views are looked up in onActivityCreated, once getView() can
    // return this layout.
    return inflater.inflate(R.layout.tab3, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    LogUtils.d("FragmentThree onActivityCreated");
    View view = getView();

    mActivity = getActivity();
    mContext = getContext();


    pullToRefreshScrollViewCart = (PullToRefreshScrollView) getView().findViewById(R.id.pullToRefreshScrollViewCart);
    // Starts the scroll view at the top before any cart rows are loaded.
    pullToRefreshScrollViewCart.scrollTo(0, 0);
    // Only pull-down does anything; it reloads the whole cart. The pull-up handler is left empty.
    pullToRefreshScrollViewCart.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        //刷新
        freshCartList();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

      }
    });

    ll_cart = (LinearLayout) view.findViewById(R.id.ll_cart);

    lv_cartlist = (ListView) view.findViewById(R.id.lv_tab3_cartlist);

    tv_jiesuan = (TextView) view.findViewById(R.id.tv_jiesuan);
    tv_jiesuan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Checkout is refused while no cart has been loaded or it has no stores. Otherwise
        // CartSubmitActivity opens with no extras, so it gets no cart data from here.
        if (list_cart == null || list_cart.size() == 0) {
          Toast.makeText(mContext, "购物车没有商品", Toast.LENGTH_SHORT).show();
        } else {
          //最终结算
          Intent intent = new Intent(mContext, CartSubmitActivity.class);
          mContext.startActivity(intent);
        }
      }
    });
    tv_total_money = (TextView) view.findViewById(R.id.tv_total_money);
    ll_cart = (LinearLayout) view.findViewById(R.id.ll_cart);
    ll_cart_pay = (RelativeLayout) view.findViewById(R.id.ll_cart_pay);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  public void freshCartList() {
    // A key of "-1" is treated as not logged in, as in the quantity buttons' "please log in first"
    // toast. The cart and pay bar are hidden and no request is made.
    if ("-1".equals(Constant.key)) {
      ll_cart.setVisibility(View.INVISIBLE);
      ll_cart_pay.setVisibility(View.INVISIBLE);
    } else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Requests the user's cart, passing the session key as a query parameter. The reply must
          // be a JSON object with a "list_cart" array of store entries.
          OkGo.get(Constant.SERVER_HOST + "/mobile/order/findCartListByUid.html?key=" + Constant.key).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
              // A null or empty body leaves list_cart, the adapter and the views untouched.
              if (s != null && !s.equals("")) {
                Gson gson = new Gson();
                if (list_cart == null) {
                  list_cart = new ArrayList<CartResult>();
                }
                // The list is cleared in place, not replaced, because both adapters hold no copy
                // and read list_cart directly. If parsing throws partway through, the stores
                // parsed before the failure stay in the list.
                list_cart.clear();
                try {
                  JSONObject jsonObject = new JSONObject(s);
                  JSONArray jsonArray = jsonObject.getJSONArray("list_cart");
                  for (int i = 0; i < jsonArray.length(); i++) {
                    list_cart.add(gson.fromJson(jsonArray.get(i).toString(), CartResult.class));
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // The adapter is attached only the first time. Later fetches just refill list_cart
                // and notify the existing adapter.
                if (cartListAdapter == null) {
                  cartListAdapter = new CartListAdapter(mContext);
                  lv_cartlist.setAdapter(cartListAdapter);
                  LogUtils.d("list_cart数量：" + list_cart.size());
                }
                // All view changes are posted to the UI thread, because this callback is reached
                // from the worker thread started above.
                mActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    cartListAdapter.notifyDataSetChanged();

                    //先动态改变购物车Listview的高度
                    updateCartListHeight();
                    //计算总金额
                    setTotalMoney();

                    // An empty cart hides both the store list and the pay bar, so no zero total is
                    // shown.
                    if (list_cart.size() == 0) {
                      ll_cart.setVisibility(View.INVISIBLE);
                      ll_cart_pay.setVisibility(View.INVISIBLE);
                    } else {
                      ll_cart.setVisibility(View.VISIBLE);
                      ll_cart_pay.setVisibility(View.VISIBLE);
                    }

                    // Ends the pull-to-refresh spinner. The list height is computed again after
                    // the visibility change and the end of the refresh.
                    pullToRefreshScrollViewCart.onRefreshComplete();
                    //重新动态改变购物车Listview的高度
                    updateCartListHeight();
                  }
                });
              }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
              super.onError(call, response, e);
              // On failure the spinner is stopped and a "failed to load cart" toast appears.
              // list_cart keeps its previous contents.
              mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  pullToRefreshScrollViewCart.onRefreshComplete();
                  Toast.makeText(mContext, "加载购物车失败", Toast.LENGTH_SHORT).show();
                }
              });
            }
          });
        }
      }).start();
    }
  }

  /**
   * Each product adds quantity times service price, plus its door fee once, whatever the quantity.
   * Example: A has count 2, service 30, door 10, giving 70. B has count 1, service 50, door 0,
   * giving 50. The total is 120. Requires list_cart and cartListAdapter to be non-null.
   */
  private void setTotalMoney() {
    double total_money = 0;
    for (int i = 0; i < list_cart.size(); i++) {
      List<Cart> list = list_cart.get(i).getProduct_list();
      for (int j = 0; j < list.size(); j++) {
        Cart cart = list.get(j);
        total_money += cart.getCart_num() * cart.getProduct().getService_price() + cart.getProduct().getDoor_price();
      }
    }
    tv_total_money.setText(common.formatPrice(total_money));
    // The store rows show subtotals of the same counts.
    cartListAdapter.notifyDataSetChanged();
  }

  /**
   * Sizes the outer ListView to its full content, since it sits inside a scroll view. Each store
   * row is built and measured with unspecified size. Example: 3 rows of 200 px with 2 px dividers
   * give 600 + 2×2 + 20 = 624 px.
   */
  private void updateCartListHeight() {
    int smallHeight = 0;//记录列表参数的总高度
    //测量方法getMeasureHeight
    for (int i = 0; i < cartListAdapter.getCount(); i++) {
      View listItem = cartListAdapter.getView(i, null, lv_cartlist);
      //m如果列表的高度参数是单位WRAP_CONTENT。此时系统会根据按照规则来的测量实际
      //的item实际需要的高度。我们可以主动的去测量item的实际高度，在onMeasure中声明，实际
      //执行是在onLayout中
      listItem.measure(0, 0);
      smallHeight += listItem.getMeasuredHeight();//记录总高度
    }
    ViewGroup.LayoutParams params = lv_cartlist.getLayoutParams();
    // Adds one divider between each pair of rows, and a fixed 20 px.
    params.height = smallHeight + (lv_cartlist.getDividerHeight() * (cartListAdapter.getCount() - 1)) + 20;
    lv_cartlist.setLayoutParams(params);
  }

  /**
   * One row per store in list_cart. Each row builds its own nested product list and its store
   * subtotal.
   */
  class CartListAdapter extends BaseAdapter {

    private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局
    /**
     * A running sum of measured product row heights. Each getView call adds to it and nothing here
     * resets it; getSmallHeight returns it.
     */
    private int smallHeight;

    public CartListAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return list_cart.size();
    }

    public int getSmallHeight() {
      return smallHeight;
    }

    @Override
    public CartResult getItem(int position) {
      return list_cart.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, so row ids can't tell stores apart.
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A recycled row keeps its earlier content. Every field set below overwrites it.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.tab3_cart_item, null);
      }
      RelativeLayout rl_store_enter = (RelativeLayout) convertView.findViewById(R.id.rl_store_enter);
      TextView store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
      TextView store_total_price = (TextView) convertView.findViewById(R.id.tv_total_price);
      TextView tv_door_price = (TextView) convertView.findViewById(R.id.tv_door_price);
      ListView lv_product_list = (ListView) convertView.findViewById(R.id.lv_cart_product);//显示的商品
      ImageView img_store_type_daifu = (ImageView) convertView.findViewById(R.id.img_store_type);
      final CartResult model = list_cart.get(position);
      store_name.setText(model.getStore().getStore_name());
      //如果是企业
      if (model.getStore().getCertification() == 2) {
        img_store_type_daifu.setImageResource(R.mipmap.icn_qiye);
      } else {
        img_store_type_daifu.setImageResource(R.mipmap.icn_geti);
      }
      // A fresh product adapter is made on every bind, tied to this store's index in list_cart.
      CartProductListAdapter cartProductListAdapter = new CartProductListAdapter(position);
      lv_product_list.setAdapter(cartProductListAdapter);
      //动态设置商品列表的高度
      common.setListViewHeightBasedOnChildren(lv_product_list);
      //在设置完高度后重新计算listview的item的高度，并加到smallheight变量中
      for (int i = 0; i < cartProductListAdapter.getCount(); i++) {
        // Builds each product row again just to measure it, so these rows are separate from the
        // ones shown in lv_product_list.
        View listItem = cartProductListAdapter.getView(i, null, lv_product_list);
        //m如果列表的高度参数是单位WRAP_CONTENT。此时系统会根据按照规则来的测量实际
        //的item实际需要的高度。我们可以主动的去测量item的实际高度，在onMeasure中声明，实际
        //执行是在onLayout中
        listItem.measure(0, 0);
        smallHeight += listItem.getMeasuredHeight();//记录总高度
      }
      double door_price = 0;
      double total_price = 0;
      List<Cart> list = model.getProduct_list();
      // The store subtotal is the same sum as setTotalMoney: quantity times service price plus
      // each door fee once.
      for (int i = 0; i < list.size(); i++) {
        // Door fees are summed apart from service costs so the row can show the fee on its own.
        // Example: door 10 + 0 and service 2×30 + 1×50 give a subtotal of 120, shown as containing
        // a 10.0 door fee.
        door_price += list.get(i).getProduct().getDoor_price();
        total_price += list.get(i).getCart_num() * list.get(i).getProduct().getService_price();
        LogUtils.d("door_price:" + list.get(i).getProduct().getDoor_price() + " service_price:" + list.get(i).getProduct().getService_price());
      }
      store_total_price.setText(common.formatPrice(total_price + door_price));

      // Reads "(incl. door fee X yuan)". The raw double is shown here, while the subtotal goes
      // through common.formatPrice.
      tv_door_price.setText("(含上门费" + door_price + "元)");
      rl_store_enter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the store's home page, identified by the store's id.
          Intent i = new Intent(mContext, StoreHomeActivity.class);
          i.putExtra("store_id", model.getStore().getId());
          startActivity(i);
        }
      });
      return convertView;
    }

    /**
     * Lists the products of one store, chosen by cartPostion. Every lookup goes back through
     * list_cart, so edits made here show up in the totals and in the store rows.
     */
    class CartProductListAdapter extends BaseAdapter {

      private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局
      /**
       * The store's index in list_cart. Removing a store shifts later indexes, but this value is
       * fixed when the adapter is built.
       */
      private int cartPostion = 0;

      /**
       * @param cartPostion 购物车位置
       */
      public CartProductListAdapter(int cartPostion) {
        super();
        mInflater = LayoutInflater.from(getActivity());
        this.cartPostion = cartPostion;
      }

      @Override
      public int getCount() {
        // The count is read live from the store's product list. A removal therefore changes it
        // without building a new adapter.
        return list_cart.get(cartPostion).getProduct_list().size();
      }

      @Override
      public Cart getItem(int position) {
        return list_cart.get(cartPostion).getProduct_list().get(position);
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
          convertView = mInflater.inflate(R.layout.tab3_list_item, null);
        }
        TextView product_name = (TextView) convertView.findViewById(R.id.product_name);
        TextView product_new_price = (TextView) convertView.findViewById(R.id.product_new_price);
        TextView product_old_price = (TextView) convertView.findViewById(R.id.product_old_price);//门费
        ImageView img_delete_cart = (ImageView) convertView.findViewById(R.id.img_delete_cart);
        ImageView img_product_pic1 = (ImageView) convertView.findViewById(R.id.img_product_pic1);
        ImageView img_add_num = (ImageView) convertView.findViewById(R.id.img_add_num);
        ImageView img_reduce_num = (ImageView) convertView.findViewById(R.id.img_reduce_num);
        final TextView tv_cart_num = (TextView) convertView.findViewById(R.id.tv_cart_num);

        RelativeLayout rl_product = (RelativeLayout) convertView.findViewById(R.id.rl_product);
        // model is the product details. The quantity and cart entry id are on the surrounding Cart
        // entry, read through list_cart below.
        final ModelNearProduct model = list_cart.get(cartPostion).getProduct_list().get(position).getProduct();
        product_name.setText(model.getProduct_name());
        product_new_price.setText("" + model.getService_price());
        product_old_price.setText("上门费:" + model.getDoor_price());
        tv_cart_num.setText("" + list_cart.get(cartPostion).getProduct_list().get(position).getCart_num());

        final TextView cart_num = tv_cart_num;
        img_add_num.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if ("-1".equals(Constant.key)) {
              Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
            } else {
              // The count can grow only while it is 5 or less, so the highest count reachable here
              // is 6.
              if (list_cart.get(cartPostion).getProduct_list().get(position).getCart_num() <= 5) {
                int num = list_cart.get(cartPostion).getProduct_list().get(position).getCart_num() + 1;
                // The local count is changed and the total recomputed before the server call. The
                // response is only logged, and no error handler is overridden, so a failed post
                // leaves the local count unchanged.
                list_cart.get(cartPostion).getProduct_list().get(position).setCart_num(num);
                cart_num.setText("" + list_cart.get(cartPostion).getProduct_list().get(position).getCart_num());
                //计算总金额
                setTotalMoney();
                //更改购物车数量
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/updateCartNum.html").tag(this)
                    .params("key", Constant.key)
                    .params("id", list_cart.get(cartPostion).getProduct_list().get(position).getId())
                    .params("num", list_cart.get(cartPostion).getProduct_list().get(position).getCart_num())
                    .execute(new StringCallback() {
                      @Override
                      public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("关闭成功:" + s);
                      }

                      @Override
                      public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                      }
                    });
              }
            }
          }
        });
        img_reduce_num.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if ("-1".equals(Constant.key)) {
              Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
            } else {
              // The count never drops below 1. Going to zero is done through the delete button
              // instead.
              if (list_cart.get(cartPostion).getProduct_list().get(position).getCart_num() > 1) {
                int num = list_cart.get(cartPostion).getProduct_list().get(position).getCart_num() - 1;
                list_cart.get(cartPostion).getProduct_list().get(position).setCart_num(num);
                cart_num.setText("" + list_cart.get(cartPostion).getProduct_list().get(position).getCart_num());
                //计算总金额
                setTotalMoney();
                //更改购物车数量
                OkGo.post(Constant.SERVER_HOST + "/mobile/order/updateCartNum.html").tag(this)
                    .params("key", Constant.key)
                    .params("id", list_cart.get(cartPostion).getProduct_list().get(position).getId())
                    .params("num", list_cart.get(cartPostion).getProduct_list().get(position).getCart_num())
                    .execute(new StringCallback() {
                      @Override
                      public void onSuccess(String s, Call call, Response response) {
                        LogUtils.d("关闭成功:" + s);
                      }

                      @Override
                      public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                      }
                    });
              }
            }
          }
        });

        img_delete_cart.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            //从购物车中移出该产品
            ShowDialogDeleteCart(position);
          }
        });

        // Loads the product's first picture from the file host by joining the host and the stored
        // path.
        Picasso
            .with(getContext())
            .load(Constant.SERVER_FILE_HOST + list_cart.get(cartPostion).getProduct_list().get(position).getProduct().getPic1())
            .into(img_product_pic1);

        rl_product.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent(mContext, StoreProductActivity.class);
            // Copies the fields StoreProductActivity needs from the cart product into a
            // ModelStoreHomeProduct, sent as the "product" extra.
            ModelStoreHomeProduct pro = new ModelStoreHomeProduct();
            pro.setProduct_id(model.getProduct_id());
            pro.setProduct_name(model.getProduct_name());
            pro.setStore_id(model.getStore_id());
            pro.setService_price(model.getService_price());
            pro.setDoor_price(model.getDoor_price());
            pro.setPic1(model.getPic1());
            pro.setSales(model.getSales());
            i.putExtra("product", pro);
            // Starts from the ListView's context rather than mContext; both come from this screen.
            parent.getContext().startActivity(i);
          }
        });

        return convertView;
      }

      /**
       * On confirm, the server-side removal goes to MainService, and the local copy of list_cart
       * is updated straight away without waiting for a result.
       */
      private void ShowDialogDeleteCart(final int position) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle("确定移出购物车吗？");
        builder.setMessage(" ");
        builder.setPositiveButton("从购物车移出", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(mContext, MainService.class);
            i.setAction("userAction");
            // MainService chooses its work from the "userAction" action and this method code. Only
            // the product id is sent, not the cart entry id.
            i.putExtra("method", 28);
            i.putExtra("product_id", list_cart.get(cartPostion).getProduct_list().get(position).getProduct_id());

            // From Android 8.0 (API 26) on, background service starts are restricted, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              mContext.startForegroundService(i);
            } else {
              mContext.startService(i);
            }

            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The product is removed by index. If the store has no products left, the whole
                // store entry is removed too. This keeps list_cart free of empty stores.
                list_cart.get(cartPostion).getProduct_list().remove(position);
                if (list_cart.get(cartPostion).getProduct_list().size() == 0) {
                  list_cart.remove(cartPostion);
                  cartListAdapter.notifyDataSetChanged();
                }
                // The store list must be rebuilt before remeasuring, so the height and total match
                // the shortened list.
                cartListAdapter.notifyDataSetChanged();
                //先动态改变购物车Listview的高度
                updateCartListHeight();
                //计算总金额
                setTotalMoney();

              }
            });

            dialog.dismiss();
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
       * Slots for this adapter's product row views. getView finds each view again on every call.
       */
      public class ViewHolder {
        public TextView status;
        public TextView product_name;
        public TextView product_new_price;
        public TextView product_old_price;
        public ImageView img_product_pic1;
        public ImageView img_add_num;
        public ImageView img_reduce_num;
        public TextView tv_cart_num;
        public ImageView img_delete_cart;

        public RelativeLayout rl_product;
      }
    }

  }
}
