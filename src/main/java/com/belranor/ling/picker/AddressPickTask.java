/*
 * Lets the user pick a province, city and county on three linked wheels. doInBackground reads
 * city.json into a tree of Area nodes. onPostExecute, back on the UI thread, builds the wheels in
 * a dialog, opens each at the name passed to execute for its level, and refills the lower wheels
 * whenever a higher one turns. The hide flags and callback are read in onPostExecute, so they must
 * be set before the load finishes; OK reports names through Callback, and a failed or empty load
 * calls onAddressInitFailed.
 */
package com.belranor.ling.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.belranor.ling.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

/**
 * Picks a province, city and county: loads the area list (assets/city.json) in the background,
 * then shows one wheel per level, opening on the names given to execute(province, city, county).
 */
public class AddressPickTask extends AsyncTask<String, Void, List<AddressPickTask.Area>> {

    /**
     * Called on the UI thread, from onPostExecute or the OK button, and only when a callback is
     * set.
     */
    public interface Callback {
        void onAddressInitFailed();

        /** county is null when the county wheel is hidden. */
        void onAddressPicked(Province province, City city, County county);
    }

    /** An area with the areas under it. */
    static class Area {
        final String name;
        final List<Area> children = new ArrayList<>();

        Area(String name) {
            this.name = name;
        }
    }

    private final Activity activity;
    private boolean hideProvince;
    private boolean hideCounty;
    private Callback callback;
    /**
     * Names to open on, by level (0 province, 1 city, 2 county); when fewer than three names are
     * given, or none, the missing levels open at their first entry.
     */
    private String[] selected = new String[0];

    public AddressPickTask(Activity activity) {
        this.activity = activity;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected List<Area> doInBackground(String... params) {
        selected = params;
        try {
            InputStream in = activity.getAssets().open("city.json");
            // The \A delimiter matches only the start of input, so the one token is the whole
            // file; an empty file makes next() throw, which lands in the catch below.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            List<Area> provinces = new ArrayList<>();
            // Expects an array of {name, city: [{name, area: [strings]}]}; a missing key or wrong
            // type throws JSONException, and the whole load fails.
            JSONArray pArray = new JSONArray(json);
            for (int i = 0; i < pArray.length(); i++) {
                JSONObject p = pArray.getJSONObject(i);
                Area province = new Area(p.getString("name"));
                JSONArray cArray = p.getJSONArray("city");
                for (int j = 0; j < cArray.length(); j++) {
                    JSONObject c = cArray.getJSONObject(j);
                    Area city = new Area(c.getString("name"));
                    JSONArray aArray = c.getJSONArray("area");
                    for (int k = 0; k < aArray.length(); k++) {
                        city.children.add(new Area(aArray.getString(k)));
                    }
                    province.children.add(city);
                }
                provinces.add(province);
            }
            return provinces;
        } catch (Exception e) {
            // Any failure gives null, which onPostExecute treats like an empty list.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final List<Area> provinces) {
        if (provinces == null || provinces.isEmpty()) {
            if (callback != null) {
                callback.onAddressInitFailed();
            }
            return;
        }
        LinearLayout wheels = new LinearLayout(activity);
        final NumberPicker pPicker = new NumberPicker(activity);
        final NumberPicker cPicker = new NumberPicker(activity);
        final NumberPicker kPicker = new NumberPicker(activity);
        for (NumberPicker picker : new NumberPicker[]{pPicker, cPicker, kPicker}) {
            // Keeps the wheel's text field from taking focus, so names can't be edited by typing.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Width 0 with weight 1 gives each wheel an equal share of the row.
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Hidden wheels are still filled and followed, so a hidden province wheel still holds the
        // province chosen from the execute names.
        pPicker.setVisibility(hideProvince ? View.GONE : View.VISIBLE);
        kPicker.setVisibility(hideCounty ? View.GONE : View.VISIBLE);

        fill(pPicker, provinces, indexOf(provinces, 0));
        // A one-slot array lets the listeners below swap the current province, since an anonymous
        // class can only capture final locals.
        final Area[] province = {provinces.get(pPicker.getValue())};
        fill(cPicker, province[0].children, indexOf(province[0].children, 1));
        // Counties come from the city the city wheel now shows; an empty city list gives an empty
        // county list.
        fill(kPicker, children(province[0].children, cPicker.getValue()), indexOf(children(province[0].children, cPicker.getValue()), 2));
        pPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                province[0] = provinces.get(newVal);
                // A new province resets the city and county wheels to their first entries.
                fill(cPicker, province[0].children, 0);
                fill(kPicker, children(province[0].children, 0), 0);
            }
        });
        cPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(kPicker, children(province[0].children, newVal), 0);
            }
        });

        new AlertDialog.Builder(activity)
                .setTitle(R.string.address_pick_task_title)
                .setView(wheels)
                .setNegativeButton(R.string.address_pick_task_cancel, null)
                .setPositiveButton(R.string.address_pick_task_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A province without cities shows only the blank entry, so OK reports
                        // nothing.
                        if (callback == null || province[0].children.isEmpty()) {
                            return;
                        }
                        Area city = province[0].children.get(cPicker.getValue());
                        // Area keeps only names, so the ids passed on are empty strings.
                        County county = hideCounty || city.children.isEmpty() ? null
                                : new County("", city.children.get(kPicker.getValue()).name);
                        callback.onAddressPicked(new Province("", province[0].name), new City("", city.name), county);
                    }
                })
                .show();
    }

    private static List<Area> children(List<Area> areas, int index) {
        // Guards the empty list, where the wheel's value 0 points at the blank entry and not at an
        // area.
        return areas.isEmpty() ? new ArrayList<Area>() : areas.get(index).children;
    }

    /** Where the name given to execute for this level is in the list; 0 when it is not there. */
    private int indexOf(List<Area> areas, int level) {
        // Example: execute("A", "B") gives two names, so level 2 fails the length check at once
        // and the county wheel opens at 0.
        for (int i = 0; level < selected.length && i < areas.size(); i++) {
            if (areas.get(i).name.equals(selected[level])) {
                return i;
            }
        }
        return 0;
    }

    private static void fill(NumberPicker picker, List<Area> areas, int value) {
        // At least one slot, so an empty list becomes [""] and a max value of 0 stays valid.
        String[] names = new String[Math.max(1, areas.size())];
        names[0] = "";
        for (int i = 0; i < areas.size(); i++) {
            names[i] = areas.get(i).name;
        }
        // Clearing the old names first means changing the range never reads the previous names
        // array, which may be shorter than the new range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        // The value is set after the range so that it falls inside it; callers pass 0 or an index
        // found in this same list.
        picker.setValue(value);
        // Turned off after the range is set, so scrolling stops at the first and last names.
        picker.setWrapSelectorWheel(false);
    }
}
