/*
 * Shows Partner entries as full-width PersonItem lines inflated from view_person_item, with the
 * PersonItem cached as the row tag. Each bind passes the partner, the LINE style, C.winWidth() and
 * C.dp(80) as dimensions, the vipLock flag, and whether the partner has unseen items of the chosen
 * UnseenType.
 */
package com.jaltanor.appyou.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.views.controls.PersonItem;

import java.util.ArrayList;

public class PersonListAdapter extends BaseAdapter {

    private ArrayList<Partner> people;
    /**
     * Handed to Partner.hasUnseen for each row; the one-argument constructor sets it to NONE.
     */
    Partner.UnseenType unseenType;
    private boolean vipLock;

    public PersonListAdapter(ArrayList<Partner> people, Partner.UnseenType unseenType, boolean vipLock) {
        this.people = people;
        this.unseenType = unseenType;
        this.vipLock = vipLock;
    }

    /**
     * Defaults to UnseenType.NONE and vipLock false.
     */
    public PersonListAdapter(ArrayList<Partner> people) {
        this(people, Partner.UnseenType.NONE, false);
    }

    @Override
    public int getCount() {
        return people.size();
    }

    @Override
    public Object getItem(int position) {
        return people.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret;
        PersonItem item;
        if (convertView == null) {
            ret = View.inflate(C.activity(), R.layout.view_person_item, null);
            item = (PersonItem)ret.findViewById(R.id.personItem);
            ret.setTag(item);
        } else {
            ret = convertView;
            item = (PersonItem)convertView.getTag();
        }
        // Unlike the gallery adapter, no size is applied to the item itself here; only setParams
        // receives the dimensions.
        item.setParams((Partner)getItem(position), PersonItem.PersonItemType.LINE, C.winWidth(), C.dp(80), vipLock, ((Partner)getItem(position)).hasUnseen(unseenType));
        return ret;
    }

}
