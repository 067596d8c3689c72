/*
 * Shows a server page for one AdCompany inside a WebView, taking the company from the intent extra
 * "adCompany" and building the page URL from its id. The WebViewClient keeps every navigation
 * inside this WebView. The WebChromeClient copies each page title into the header and shows
 * console messages and JS alerts as toasts. The back key first walks the WebView history before
 * leaving. onDestroy blanks, detaches and destroys the WebView before the activity goes away.
 */
package com.belranor.ling.activity.MenuPage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belranor.ling.R;
import com.belranor.ling.dialogloading.PromptDialog;
import com.belranor.ling.model.AdCompany;
import com.belranor.ling.utils.Constant;
import com.belranor.ling.utils.LogUtils;
import com.squareup.picasso.Picasso;

public class ZhuangXiuFreeDesignActivity extends Activity {
    private RelativeLayout back;
    private TextView tv_title;
    private PromptDialog promptDialog;

    private AdCompany adCompany;

    private EditText et_home, et_area, et_phone;
    private ImageView img_freedesign2, img_freedesign3, img_freedesign4, img_freedesign5, img_freedesign6;
    private View btn_submit;
    private int mWidth;
    private int mHeight;
    private InputMethodManager imm;

    WebView mWebview;
    private WebSettings mWebSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_zhuangxiu_freedesign);

        // Callers must put a Serializable AdCompany under "adCompany", because its id is read
        // unconditionally when the URL is built below.
        adCompany = (AdCompany) getIntent().getSerializableExtra("adCompany");

        // Screen size in raw pixels, used only as the resize target for the background images in
        // findServerImage.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;

        promptDialog = new PromptDialog(this);
        promptDialog.getDefaultBuilder().touchAble(true).round(3).loadingDuration(3000);

        back = (RelativeLayout) this.findViewById(R.id.rl_goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen at once, unlike the hardware back key, which first steps back
                // through web history.
                finish();
            }
        });

        tv_title = (TextView) this.findViewById(R.id.tv_title);

        mWebview = (WebView) findViewById(R.id.webView);
        //支持javaScript
        mWebSettings = mWebview.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebview.loadData("","text/html", "UTF-8");
        // The company id is the only query parameter, so a company with id 42 opens
        // .../mobile/ad_company/findMapPageListView.html?id=42 on SERVER_HOST.
        mWebview.loadUrl(Constant.SERVER_HOST + "/mobile/ad_company/findMapPageListView.html?id=" + adCompany.getId());
        // LOAD_NO_CACHE makes the WebView fetch each page from the network instead of the HTTP
        // cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true tells WebView the host
                // handled it, so links never open in another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("开始加载了");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }


        });

        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("标题在这里");
                // The header follows whichever page is current, including pages reached through
                // links and back navigation.
                tv_title.setText(title);
            }

            //获得网页的加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    String progress = newProgress + "%";
                } else if (newProgress == 100) {
                    String progress = newProgress + "%";
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // The message is logged with its source line and file, then toasted; returning
                // true marks it as handled so WebView does not log it again by default.
                LogUtils.d(cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                Toast.makeText(ZhuangXiuFreeDesignActivity.this ,cm.message(), Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(ZhuangXiuFreeDesignActivity.this, message, Toast.LENGTH_SHORT).show();
                // The alert's text is shown as a toast instead, and the page goes on.
                result.confirm();
                return true;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; on the first page it falls through
        // to the default handling, which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {  //表示按返回键
            mWebview.goBack();   //后退

            return true;    //已处理

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads five background images from SERVER_FILE_HOST, each resized to full screen width and to
     * screen height times a ratio over 1920. Multiplying before dividing keeps integer precision:
     * on a 2340-pixel-high screen the first image gets 2340 * 873 / 1920 = 1063 pixels.
     */
    private void findServerImage(){
        Picasso.with(this)
                .load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_menu_freedesign2.jpg")
                .resize(mWidth, mHeight * 873 / 1920)
                .into(img_freedesign2);
        Picasso.with(this)
                .load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_menu_freedesign3.jpg")
                .resize(mWidth, mHeight * 1984 / 1920)
                .into(img_freedesign3);
        Picasso.with(this)
                .load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_menu_freedesign4.jpg")
                .resize(mWidth, mHeight * 1984 / 1920)
                .into(img_freedesign4);
        Picasso.with(this)
                .load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_menu_freedesign5.jpg")
                .resize(mWidth, mHeight * 1920 / 1920)
                .into(img_freedesign5);
        Picasso.with(this)
                .load(Constant.SERVER_FILE_HOST + "/files/images/moren/bg_menu_freedesign6.jpg")
                .resize(mWidth, mHeight * 1951 / 1920)
                .into(img_freedesign6);
    }


    @Override
    protected void onDestroy() {
        if (mWebview != null) {
            // The page is replaced with a blank document and history is cleared so the old page
            // stops running before teardown.
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            // The WebView is removed from its parent before destroy, since a WebView should not be
            // destroyed while it is still attached to the view tree.
            mWebview.destroy();
            // Clearing the field lets the null check above skip teardown if this runs again.
            mWebview = null;
        }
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
