/*
 * Builds a menu row inflated from a layout, in one of three kinds chosen by the constructor: type
 * 0 shows text and an icon that swaps for a second icon when selected, type 1 adds a circular
 * image that changeWebImage can replace, and type 2 only puts an image on the base. setSize
 * derives every child height from one size value. setCollapsed moves the row's height between zero
 * and that size, optionally animated, and the styling setters return the item so calls can be
 * chained.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.views.segments.CircleNumber;

@SuppressLint("ViewConstructor")
public class LeftMenuItem extends LC {
    private V base, circle, circleImage, shadowUp, shadowDn;
    private CircleNumber number;
    private TextView text;
    private Img imgCircle, imgCircleH;
    /**
     * size is the row height before C.dp; type decides what setSelected changes.
     */
    private int size, type;
    private boolean selected, collapsed;
    private Anim anim;

    public LeftMenuItem(ViewGroup parent, int size, String text, int icon, int icon2) {
        // init must come first, since it inflates the layout and looks up the children the later
        // calls use.
        init();
        type = 0;
        imgCircle = Img.create(icon);
        imgCircleH = Img.create(icon2);
        parent.addView(layout);
        setSize(size);
        this.text.setText(text);
        circle.setBckg(Img.create(icon), V.STYLE_CENTER);
    }

    public LeftMenuItem(ViewGroup parent, int size, String text, int icon, int icon2, Img imgCircle) {
        init();
        type = 1;
        this.imgCircle = Img.create(icon);
        imgCircleH = Img.create(icon2);
        parent.addView(layout);
        setSize(size);
        this.text.setText(text);
        circle.setBckg(Img.create(icon), V.STYLE_CENTER);
        circleImage.setBckg(imgCircle, V.STYLE_CIRCLE | V.STYLE_CENTER);
    }

    public LeftMenuItem(ViewGroup parent, int size, int icon) {
        init();
        type = 2;
        parent.addView(layout);
        setSize(size);
        // Type 2 shows no text.
        this.text.setText("");
        base.setBckg(Img.create(icon, Img.TYPE_SOLID));
    }
    private void init() {
        layoutLoad(R.layout.view_left_menu_item);
        base = v(R.id.leftMenuBase);
        text  = tx(R.id.leftMenuText);
        circle = v(R.id.leftMenuCircle);
        circleImage = v(R.id.leftMenuCircleImage);
        shadowUp = v(R.id.leftMenuShadowUp);
        shadowDn = v(R.id.leftMenuShadowDn);
        number  = (CircleNumber)v(R.id.leftMenuNumber);
        layout.setDrawingCacheEnabled(true);
    }

    private void setSize(int size) {
        // Example: size 56 gives base and row C.dp(56), circle and circleImage C.dp(48), number
        // height C.dp(48)*5/6 and number size 0.4 of C.dp(48).
        this.size = size;
        base.l(V.HEIGHT, C.dp(size));
        circle.l(V.HEIGHT, C.dp(size-8));
        circleImage.l(V.HEIGHT, C.dp(size-8));
        number.setSize((int) (C.dp(size - 8) * 0.4f));
        number.l(V.HEIGHT, C.dp(size - 8) * 5 / 6);
        l(V.HEIGHT, C.dp(size));
    }

    /**
     * Reports the full height even while collapsed.
     */
    public int height() {
        return C.dp(size);
    }

    public LeftMenuItem setBckgColor(int color) {
        base.setBackgroundColor(color);
        return this;
    }

    public LeftMenuItem setShadow(int use) {
        // 1 shows the upper shadow, 2 the lower one and 0 neither; any other value leaves both as
        // they are.
        switch (use) {
            case 0:
                shadowUp.clearBckg();
                shadowDn.clearBckg();
                break;

            case 1:
                shadowUp.setBckg(Img.create(R.drawable.shadow_f_dn));
                shadowDn.clearBckg();
                break;

            case 2:
                shadowUp.clearBckg();
                shadowDn.setBckg(Img.create(R.drawable.shadow_f_up));
                break;
        }

        return this;
    }

    public LeftMenuItem setBold() {
        text.setTypeface(null, Typeface.BOLD);
        return this;
    }

    public void setOnClick(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // For type 2 only the flag changes.
        this.selected = selected;
        if (type == 0 || type == 1) {
            text.setTextColor(selected ? C.PINK : C.GRAY);
            circle.setBckg(selected ? imgCircleH : imgCircle, V.STYLE_CENTER);
        }
    }

    public void setCollapsed(boolean collapsed, boolean animated) {
        // Returning early on no change keeps repeated calls from restarting the animation.
        if (this.collapsed == collapsed) {
            return;
        }

        this.collapsed = collapsed;
        // A running animation would keep setting the height after this change.
        if (anim != null) {
            anim.stop();
        }

        // Without animation the height is set at once.
        if (!animated) {
            l(V.HEIGHT, C.dp(collapsed ? 0 : size));
            return;
        }

        // Animates the size value rather than the converted height, over 500 ms, each frame going
        // through C.dp.
        anim = new Anim(collapsed ? size : 0, collapsed ? 0 : size, 500) {
            @Override
            protected void update(float d) {
                LeftMenuItem.this.l(V.HEIGHT, C.dp(d));
            }
        };
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setNumber(int n) {
        number.setNumber(n);
    }

    public void changeWebImage(Img img) {
        circleImage.setBckg(img, V.STYLE_CIRCLE | V.STYLE_CENTER);
    }
}
