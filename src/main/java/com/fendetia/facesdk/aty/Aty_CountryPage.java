/*
 * Lets the user pick a country from an alphabetical list and hands the chosen name and code back
 * to the calling screen. initData reads the request code from the launching intent and loads the
 * rows, initView binds those rows to a CountryAdapter and links the side bar to its popup letter
 * text, and initActions wires side-bar jumps and item taps. A tap returns result 80 or 81,
 * depending on the request code the screen was started with.
 */
package com.fendetia.facesdk.aty;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.view.SideBar;
import com.fendetia.facesdk.viewmodel.CountryAdapter;
import com.fendetia.facesdk.viewmodel.GetCountryData;

import java.util.ArrayList;

public class Aty_CountryPage extends BaseActivity {

    TextView barTitleText;
    private SideBar sideBar;
    private TextView dialogText;
    private ListView countryList;
    private CountryAdapter countryAdapter;
    private ArrayList<String[]> countryData;
    private int requestCode;

    @Override
    protected int getContentLayoutId() {
        return MResource.getLayoutId(this, "superid_activity_countrypage");
    }

    /**
     * 按钮返回事件
     *
     * @param view
     */
    public void btnBack(View view) {
        finish();
    }

    @Override
    protected void initData() {
        // The launching intent must carry extras, because getExtras() is used here without a null
        // check.
        requestCode = getIntent().getExtras().getInt("requestcode");
        countryData = GetCountryData.getCountryData(this);
    }

    @Override
    protected void initView() {
        sideBar = (SideBar) findViewById("sidebar");
        dialogText = (TextView) findViewById("dialog");
        barTitleText = (TextView) findViewById("bar_title");
        countryList = (ListView) findViewById("list_country");
        sideBar.setTextView(dialogText);
        barTitleText.setText(MResource.getStringId(this,
                "superid_title_country"));
        countryAdapter = new CountryAdapter(this, countryData);
        countryList.setAdapter(countryAdapter);
    }

    @Override
    protected void initActions() {
        //注册SideBar的触摸事件处理Handler
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {// 滚动到指定字母
                // The adapter gives -1 when no row belongs to the touched letter, and then the
                // list is left where it is.
                int position = countryAdapter.getPositionForSection(s);
                if (position != -1) {
                    countryList.setSelection(position);
                }
            }
        });
        //给LisView的item注册点击事件处理Handler
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // The position indexes countryData directly, so the adapter must show the rows in
                // the same order as this list.
                Intent data = new Intent();
                // Each row is a String array: index 1 goes back as the country name and index 3 as
                // the country code.
                data.putExtra("countryname",
                        countryData.get(position)[1]);
                data.putExtra("countrycode",
                        countryData.get(position)[3]);
                // finish Activity with resultCode
                if (requestCode == 80) {
                    setResult(80, data);
                } else {
                    setResult(81, data);
                }
                finish();
            }
        });
    }
}
