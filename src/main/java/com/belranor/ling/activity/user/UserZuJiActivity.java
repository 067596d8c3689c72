package com.belranor.ling.activity.user;

import com.belranor.ling.R;
import com.belranor.ling.activity.user.collection.UserCollectionActivity;

/**
 * 我的足迹: the products the user has viewed lately (recorded by addProductTraffic.html), newest first.
 */
public class UserZuJiActivity extends UserCollectionActivity {

    /**
     * Set in the constructor so both values are in place before onCreate and onStart read them.
     */
    public UserZuJiActivity() {
        layout = R.layout.activity_user_zuji;
        listPath = "/mobile/product/findZujiProductList.html";
    }
}
