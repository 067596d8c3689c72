/*
 * Shows emoji images in a grid. Each cell inflates emoji_item only when no recycled view is
 * offered, and getView maps the item's event type to one of twenty-four mipmap images. The adapter
 * reads the list it was given directly, so later changes to that list appear once the host calls
 * notifyDataSetChanged.
 */
package com.belranor.ling.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belranor.ling.R;
import com.belranor.ling.model.EmojiModel;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridAdapter extends BaseAdapter {

    /**
     * The constructor always overwrites this empty list with its argument, so a null argument
     * makes getCount throw.
     */
    public List<EmojiModel> list = new ArrayList<>();
    public Context context;

    public EmojiGridAdapter(Context context, List<EmojiModel> data) {
        this.context = context;
        this.list = data;
    }

    public int getCount() {
        return list.size();
    }

    public EmojiModel getItem(int i) {
        return list.get(i);
    }

    /**
     * Uses the position itself as the id, so an id stays tied to an item only while the list order
     * is unchanged.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int p, View convertView, ViewGroup arg2) {
        // A recycled cell skips inflation and keeps its earlier image until the switch below sets
        // a new one.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.emoji_item, null);
        }
        // Sets a minimum width of 400 pixels on every bind, for new and recycled cells alike.
        convertView.setMinimumWidth(400);

        ImageView img_emoji = (ImageView) convertView.findViewById(R.id.img_emoji);
        EmojiModel emoji = list.get(p);
        // Event types 1 through 24 map to f1 through f24. Any other value matches no case, so the
        // ImageView keeps whatever it showed before, which for a recycled cell is the previous
        // item's emoji.
        switch (emoji.getEventType()) {
            case 1:
                img_emoji.setImageResource(R.mipmap.f1);
                break;
            case 2:
                img_emoji.setImageResource(R.mipmap.f2);
                break;
            case 3:
                img_emoji.setImageResource(R.mipmap.f3);
                break;
            case 4:
                img_emoji.setImageResource(R.mipmap.f4);
                break;
            case 5:
                img_emoji.setImageResource(R.mipmap.f5);
                break;
            case 6:
                img_emoji.setImageResource(R.mipmap.f6);
                break;
            case 7:
                img_emoji.setImageResource(R.mipmap.f7);
                break;
            case 8:
                img_emoji.setImageResource(R.mipmap.f8);
                break;
            case 9:
                img_emoji.setImageResource(R.mipmap.f9);
                break;
            case 10:
                img_emoji.setImageResource(R.mipmap.f10);
                break;
            case 11:
                img_emoji.setImageResource(R.mipmap.f11);
                break;
            case 12:
                img_emoji.setImageResource(R.mipmap.f12);
                break;
            case 13:
                img_emoji.setImageResource(R.mipmap.f13);
                break;
            case 14:
                img_emoji.setImageResource(R.mipmap.f14);
                break;
            case 15:
                img_emoji.setImageResource(R.mipmap.f15);
                break;
            case 16:
                img_emoji.setImageResource(R.mipmap.f16);
                break;
            case 17:
                img_emoji.setImageResource(R.mipmap.f17);
                break;
            case 18:
                img_emoji.setImageResource(R.mipmap.f18);
                break;
            case 19:
                img_emoji.setImageResource(R.mipmap.f19);
                break;
            case 20:
                img_emoji.setImageResource(R.mipmap.f20);
                break;
            case 21:
                img_emoji.setImageResource(R.mipmap.f21);
                break;
            case 22:
                img_emoji.setImageResource(R.mipmap.f22);
                break;
            case 23:
                img_emoji.setImageResource(R.mipmap.f23);
                break;
            case 24:
                img_emoji.setImageResource(R.mipmap.f24);
                break;
        }

        return convertView;
    }

}
