/*
 * Renders a chat history of ChatEntry items, putting the avatar and text bubble on the right for
 * the user's own messages and on the left for everyone else's. Rows are inflated from
 * view_chat_item, and their three child views are cached in an ItemViews holder kept as the row
 * tag. Tapping a bubble copies its full text to the clipboard. Tapping another person's avatar
 * runs the openProfile listener given to the constructor. A timestamp shows above a message unless
 * it follows the previous one within a minute.
 */
package com.jaltanor.appyou.lists;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.ChatEntry;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.DateTime;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private ArrayList<ChatEntry> messages;
    private View.OnClickListener openProfile;

    public MessageAdapter(ArrayList<ChatEntry> messages, View.OnClickListener openProfile) {
        this.messages = messages;
        this.openProfile = openProfile;
    }


    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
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
            ret = View.inflate(C.activity(), R.layout.view_chat_item, null);
            itemViews = new ItemViews();
            itemViews.datetime = (TextView)ret.findViewById(R.id.chatitemDatetime);
            itemViews.image = (V)ret.findViewById(R.id.chatitemImage);
            itemViews.text = (T)ret.findViewById(R.id.chatitemText);
            // The click listener is created once per inflated row and outlives later rebinding, so
            // it reads the bubble's current text at click time through the holder instead of
            // capturing one message.
            final ItemViews captured = itemViews;
            itemViews.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String text = captured.text.getText().toString();
                    String clip = text;
                    // Only the clip label and the alert are shortened: text over 20 characters
                    // becomes its first 20 plus " ...", e.g. a 30-character message gives a
                    // 24-character label, while the clip itself keeps the full text.
                    if (clip.length()>20) clip = C.SF("%s ...", clip.substring(0, 20));
                    ((ClipboardManager)C.activity().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(clip, text));
                    Alert.custom(C.S(R.string.text_copied), C.SF("(%s)", clip));
                }
            });
            ret.setTag(itemViews);
        } else {
            ret = convertView;
            itemViews = (ItemViews)convertView.getTag();
        }
        final ChatEntry msg = (ChatEntry)getItem(position);
        itemViews.image.setBckg(msg.getImage(), V.STYLE_CIRCLE);
        itemViews.text.setText(msg.getText());
        // Colour, bubble, alignment and avatar listener are set on every bind for both cases,
        // because a recycled row may still carry the other side's settings.
        itemViews.text.setTextColor(msg.isMine() ? C.PINK : C.GRAY);
        itemViews.text.setBckgNP(msg.isMine() ? R.drawable.bubble_mine : R.drawable.bubble_not_mine);
        if (msg.isMine()) {
            itemViews.image.l(new double[]{V.ALIGN, V.RIGHT});
            V.l(itemViews.text, new double[]{V.ALIGN, V.RIGHT});
            // Own avatars get a null listener so a row recycled from another person's message
            // stops opening a profile.
            itemViews.image.setOnClickListener(null);
        } else {
            itemViews.image.l(new double[]{V.ALIGN, V.LEFT});
            V.l(itemViews.text, new double[]{V.ALIGN, V.LEFT});
            itemViews.image.setOnClickListener(openProfile);
        }
        // Position 0 always shows its time. Later rows compare seconds with the previous entry: a
        // gap of 60 or less hides the time, e.g. 60 seconds apart hides it and 61 shows it. A
        // negative gap, from entries out of order, also hides it.
        boolean blockTime = false;
        if (position>0) {
            ChatEntry previousMsg = (ChatEntry)getItem(position - 1);
            blockTime = msg.getDate().secondsSince1970()-previousMsg.getDate().secondsSince1970()<=60; //60s
        }
        if (!blockTime) {
            itemViews.datetime.setVisibility(View.VISIBLE);
            itemViews.datetime.setText(msg.getDate().toString(DateTime.FORMAT.APP_DATE_TIME));
        } else {
            itemViews.datetime.setVisibility(View.GONE);
        }
        return ret;
    }

    private class ItemViews {
        TextView datetime;
        V image;
        T text;
    }

}
