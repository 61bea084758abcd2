/*
 * Displays a utils.List of strings as plain text rows built in code, using the Context passed in
 * rather than C.activity(). Each row is a RelativeLayout holding one TextView at size 16 in C.GRAY
 * with a C.dp(10) inset. An ItemViews holder tagged on the row lets reuse skip rebuilding it.
 * Binding only sets the text.
 */
package com.jaltanor.appyou.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.utils.List;

public class SimpleListAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;

    public SimpleListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        ItemViews itemViews;
        if (convertView == null) {
            RelativeLayout layout = new RelativeLayout(context);
            ret = layout;
            TextView textView = new TextView(context);
            // Size, colour and inset are set once when a row is created; recycled rows keep them
            // and only get new text.
            textView.setTextSize(16);
            textView.setTextColor(C.GRAY);
            layout.addView(textView);
            V.l(textView, new double[]{V.INSET, C.dp(10)});
            itemViews = new ItemViews(layout, textView);
            ret.setTag(itemViews);
        } else {
            ret = convertView;
            itemViews = (ItemViews)convertView.getTag();
        }
        // The cast holds because the list is declared as List<String>.
        final String text = (String)getItem(position);
        itemViews.textView.setText(text);
        return ret;
    }

    private class ItemViews {
        RelativeLayout layout;
        TextView textView;
        public ItemViews(RelativeLayout layout, TextView textView) {
            this.layout = layout;
            this.textView = textView;
        }
    }
}
