/*
 * Builds the country list from a fixed table, in table order, copying each row so a caller that
 * edits a row leaves the static table unchanged.
 */
package com.fendetia.facesdk.viewmodel;

import android.content.Context;

import java.util.ArrayList;

/**
 * Countries for the phone's country code, sorted by the letter of their pinyin.
 * Row: [0] letter, [1] name, [2] English name, [3] dialling code.
 */
public class GetCountryData {
    /**
     * Rows are grouped by column 0, so every letter's rows sit together and the first match from
     * getPositionForSection opens that group; two rows share dialling code 1.
     */
    private static final String[][] COUNTRIES = {
            {"A", "澳大利亚", "Australia", "61"},
            {"A", "澳门", "Macao", "853"},
            {"D", "德国", "Germany", "49"},
            {"E", "俄罗斯", "Russia", "7"},
            {"F", "法国", "France", "33"},
            {"H", "韩国", "South Korea", "82"},
            {"J", "加拿大", "Canada", "1"},
            {"M", "美国", "United States", "1"},
            {"M", "马来西亚", "Malaysia", "60"},
            {"R", "日本", "Japan", "81"},
            {"T", "台湾", "Taiwan", "886"},
            {"T", "泰国", "Thailand", "66"},
            {"X", "香港", "Hong Kong", "852"},
            {"X", "新加坡", "Singapore", "65"},
            {"Y", "英国", "United Kingdom", "44"},
            {"Z", "中国", "China", "86"},
    };

    public static ArrayList<String[]> getCountryData(Context context) {
        ArrayList<String[]> list = new ArrayList<>();
        for (String[] row : COUNTRIES) {
            // clone copies the array of references; the strings are immutable, so a shallow copy
            // is enough.
            list.add(row.clone());
        }
        return list;
    }
}
