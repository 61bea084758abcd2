/*
 * Lays out Partner entries as PersonItem stickers whose height is 1.25 times a fixed item width.
 * Rows come from view_person_item, and the PersonItem inside each row is kept as the row tag for
 * reuse. Every bind passes the partner, the sticker size, the vipLock flag and whether that
 * partner has unseen items of the configured UnseenType.
 */
package com.jaltanor.appyou.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.views.controls.PersonItem;

import java.util.ArrayList;

public class PersonGalleryAdapter extends BaseAdapter {

    private ArrayList<Partner> people;
    private int itemWidth;
    private Partner.UnseenType unseenType;
    private boolean vipLock;

    public PersonGalleryAdapter(ArrayList<Partner> people, int itemWidth, Partner.UnseenType unseenType, boolean vipLock) {
        this.people = people;
        this.itemWidth = itemWidth;
        this.unseenType = unseenType;
        this.vipLock = vipLock;
    }

    /**
     * Shorter form for galleries without unseen marking: UnseenType.NONE and vipLock false.
     */
    public PersonGalleryAdapter(ArrayList<Partner> people, int itemWidth) {
        this(people, itemWidth, Partner.UnseenType.NONE, false);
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
        // Size is reapplied on every bind, not only at creation. The height is itemWidth × 1.25
        // rounded by Math.round, e.g. 150 → 187.5 → 188, and the same value is passed to setParams
        // below.
        item.l(new double[]{V.WIDTH, itemWidth, V.HEIGHT, Math.round(itemWidth*1.25f)});
        item.setParams((Partner)getItem(position), PersonItem.PersonItemType.STICKER, itemWidth, Math.round(itemWidth*1.25f), vipLock, ((Partner)getItem(position)).hasUnseen(unseenType));
        return ret;
    }

}
