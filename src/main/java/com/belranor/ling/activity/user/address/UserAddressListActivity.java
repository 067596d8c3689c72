/*
 * Shows the address-management screen by inflating a layout; it holds no state or logic of its
 * own.
 */
package com.belranor.ling.activity.user.address;

import android.app.Activity;
import android.os.Bundle;

import com.belranor.ling.R;

/**
 * 地址管理
 */
public class UserAddressListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab3_cart_submit);
    }
}
