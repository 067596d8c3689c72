package com.fendetia.facesdk.aty;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.fendetia.facesdk.analytics.ExperientialAnalytics;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;

/**
 * Base of the SDK screens: sets the layout named by the subclass, then runs initData, initView and
 * initActions. Views are found by id name.
 */
public abstract class BaseActivity extends Activity {
    protected Context mContext;
    protected ExperientialAnalytics mEAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mEAnalytics = ExperientialAnalytics.getAnalyticsInstance(getApplicationContext());
        // TEMP_PATH is set on every screen creation, before the init steps. Aty_ClipPicture saves
        // under it.
        SDKConfig.TEMP_PATH = getCacheDir().getPath() + "/superid";
        // The layout is set before initData, initView and initActions, so those steps can find
        // views.
        setContentView(getContentLayoutId());
        initData();
        initView();
        initActions();
    }

    protected abstract int getContentLayoutId();

    protected void initData() {
    }

    protected void initView() {
    }

    protected void initActions() {
    }

    public View findViewById(String idName) {
        // idName is an id resource name that MResource resolves at run time, not an R.id constant.
        return findViewById(MResource.getIdByName(this, "id", idName));
    }
}
