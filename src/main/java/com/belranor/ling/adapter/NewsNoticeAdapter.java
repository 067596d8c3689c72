/*
 * Adapts a list of NewsModel items into rows of the news_notice_item layout, each showing a name,
 * content and a formatted time. getView inflates a row only once and caches its child views in a
 * ViewHolder stored as the row's tag, so recycled rows skip the lookups. The time label compares
 * the item's calendar day with today and the day before, both derived from common.getNowTime().
 * Those two days show a prefixed HH:mm, and any other day shows a full date. setList only swaps
 * the backing list, so callers refresh the widget themselves through notifyDataSetChanged.
 */
package com.belranor.ling.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belranor.ling.R;
import com.belranor.ling.model.NewsModel;
import com.belranor.ling.utils.common;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NewsNoticeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Held by reference as given, not copied, and read by getCount, getItem and getView, so it
     * must be non-null before the widget asks for rows.
     */
    private List<NewsModel> list;

    public NewsNoticeAdapter(Context context, List<NewsModel> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    public void setList(List<NewsModel> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NewsModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Only fresh rows are inflated; the holder keeps their child views and goes into the
            // tag so the else branch can reuse them, and the minimum height is in pixels.
            convertView = mInflater.inflate(R.layout.news_notice_item, null);
            convertView.setMinimumHeight(120);
            holder.name = (TextView) convertView.findViewById(R.id.chat_name);
            holder.content = (TextView) convertView.findViewById(R.id.chat_content);
            holder.time = (TextView) convertView.findViewById(R.id.chat_time);
            holder.item_layout = (RelativeLayout) convertView.findViewById(R.id.news_item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final NewsModel newsModel = list.get(position);
        holder.name.setText(newsModel.getName());
        holder.content.setText(newsModel.getContent());
        holder.content.setText(newsModel.getContent());

        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd/HH:mm", Locale.getDefault());
        String str = sdf.format( newsModel.getTime());
        // The pattern yields four slash-separated pieces: year, month and day as two digits each,
        // then HH:mm, which is what newstime[3] holds for the label.
        String[] newstime = str.split("/");
        if(newstime != null && newstime.length > 0){

            // Year, month and day are compared together as a yyMMdd number.
            int newsday = new Integer(newstime[0] + newstime[1] + newstime[2]);

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd",Locale.getDefault());
            long nowtime = common.getNowTime();
            // Today's date goes through the same yyMMdd digits, so a leading zero lost when
            // parsing to int is lost on both sides and equality still holds.
            int nowday = new Integer(sdf1.format(nowtime));
            // Subtracting 86,400,000 ms gives the date number for yesterday; the product fits in an
            // int.
            int yestaday = new Integer(sdf1.format(nowtime - 24 * 3600 * 1000));

            // The same day shows "今天" plus the time and the previous day shows "昨天" plus the time;
            // anything else, including future days, shows yy-MM-dd HH:mm.
            if(newsday == nowday){
                holder.time.setText("今天 " + newstime[3]);
            }else if(newsday == yestaday){
                holder.time.setText("昨天 " + newstime[3]);
            }else
                holder.time.setText(newstime[0]+"-"+newstime[1]+"-"+newstime[2]+" "+newstime[3]);
        }



        holder.item_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });
        return convertView;
    }

    /**
     * Caches the child views of one inflated row; it rides on the row's tag and is recovered by
     * cast when the row is recycled.
     */
    public static class ViewHolder {
        public ImageView img;
        public TextView name;
        public TextView content;
        public TextView time;
        public RelativeLayout item_layout;
    }
}
