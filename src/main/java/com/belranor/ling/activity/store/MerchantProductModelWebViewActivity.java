/*
 * Shows one description template's picture from the file host in a WebView and, when the user taps
 * the button, returns it to the caller. The answer has result code 800, extra result 1 and the
 * template's relative logo path as filePath; the file host is prepended only for display.
 */
package com.belranor.ling.activity.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.ProductDetailModel;
import com.belranor.ling.utils.Constant;

/**
 * One description template (extra "model" from MerchantProductModelListActivity, request 200)
 * shown in a WebView; "use" answers result 1 with the template picture's server path as
 * "filePath", which the list hands on to the description editor.
 */
public class MerchantProductModelWebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_product_model_web_view);
        final ProductDetailModel model = (ProductDetailModel) getIntent().getSerializableExtra("model");
        findViewById(R.id.rl_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(model.getTitle());
        WebView webView = (WebView) findViewById(R.id.webView);
        // A wide viewport with overview mode scales the loaded picture to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(Constant.SERVER_FILE_HOST + model.getLogo());
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", 1);
                // The relative server path is returned, not the full URL built for loading.
                intent.putExtra("filePath", model.getLogo());
                setResult(800, intent);
                finish();
            }
        });
    }
}
