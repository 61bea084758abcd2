/*
 * Feeds a menu list whose first row is a blank spacer of height C.dp(60), followed by one row per
 * RightMenuItem. Each item row shows the partner's name, the profile picture inside a circle, and
 * a CircleNumber holding the partner's unseen message count. Positions are shifted by one, so
 * position n maps to list element n-1 and position 0 has no item. Two view types keep the spacer
 * apart from the recycled item rows, whose ItemController is stored as the row tag. Item size and
 * selection drive the heights, text colour and circle image.
 */
package com.jaltanor.appyou.lists;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.views.segments.CircleNumber;

import java.util.ArrayList;

public class RightMenuAdapter extends BaseAdapter {

    private ArrayList<RightMenuItem> list;
    /**
     * Both circle images are created once here and shared by every row; selected rows use
     * circle_h.
     */
    private Img circle, circle_h;
    /**
     * A single spacer view, built once and returned for position 0 on every call.
     */
    private View firstSpace;

    public RightMenuAdapter(ArrayList<RightMenuItem> list) {
        this.list = list;
        this.circle = Img.create(R.drawable.circle);
        this.circle_h = Img.create(R.drawable.circle_h);
        firstSpace = new View(C.activity());
        firstSpace.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, C.dp(60)));
    }


    @Override
    public int getCount() {
        // One extra row for the spacer, so an empty list still gives a count of 1.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns null; position 3 returns list element 2.
        return position > 0 ? list.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the spacer and 1 an item row; both must stay below the count of 2 returned
        // above.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position==0) return firstSpace;
        View layout;
        ItemController lc;
        // The tag check keeps a view without an ItemController, such as the spacer, from being
        // reused and cast as an item row.
        if (convertView != null && convertView.getTag() != null) {
            layout = convertView;
            lc = (ItemController)convertView.getTag();
        } else {
            lc = new ItemController(R.layout.view_right_menu_item);
            layout = lc.getLayout();
            layout.setTag(lc);
        }
        final RightMenuItem item = (RightMenuItem)getItem(position);
        lc.text.setText(item.getPartner().getName());
        lc.text.setTextColor(item.isSelected() ? C.PINK : C.GRAY);
        // Heights come from item.getSize(): the base gets the full size, the circle and picture
        // the size minus 8, and the number five sixths of that converted value. The number's text
        // size is 0.4 times it, truncated, e.g. a converted 72 gives a height of 60 and a text
        // size of 28.
        lc.base.l(new double[]{V.HEIGHT, C.dp(item.getSize())});
        lc.circle.l(new double[]{V.HEIGHT, C.dp(item.getSize()-8)});
        lc.circle.setBckg(item.isSelected() ? circle_h : circle, V.STYLE_CENTER);
        lc.circleImage.l(new double[]{V.HEIGHT, C.dp(item.getSize()-8)});
        lc.circleImage.setBckg(item.getPartner().getProfilePic(), V.STYLE_CIRCLE | V.STYLE_CENTER);
        lc.number.l(new double[]{V.HEIGHT, C.dp(item.getSize()-8)*5/6});
        lc.number.setNumber(item.getPartner().getUnseen().messages);
        lc.number.setSize((int)(0.4f*C.dp(item.getSize()-8)));
        return layout;
    }

    private class ItemController extends LC {

        V base, circle, circleImage;
        TextView text;
        CircleNumber number;

        ItemController(int layoutId) {
            super(layoutId);
        }

        public ViewGroup getLayout() {
            base = v(R.id.rightMenuBase);
            text = tx(R.id.rightMenuText);
            circle = v(R.id.rightMenuCircle);
            circleImage = v(R.id.rightMenuCircleImage);
            number = (CircleNumber)v(R.id.rightMenuNumber);
            ViewGroup ret = layout;
            layout = null;
            return ret;
        }

    }

}
