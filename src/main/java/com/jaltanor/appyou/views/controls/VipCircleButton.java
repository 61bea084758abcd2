/*
 * A selectable round button shows one product's duration, a caption, a per-period price and a
 * check mark. The constructor reads the index and the initial selection from styled attributes and
 * attaches both check images. setData builds the three texts and sizeIsSet scales them to the view
 * height, so setData must run before a size is set. onDraw paints nothing until setData has run,
 * and onDetach releases both images.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Product;
import com.jaltanor.appyou.data.Text;

public class VipCircleButton extends V {
    private int index;
    private Product product;
    /**
     * One hundredth of the view height; every drawn size is a multiple of it, e.g. h 300 gives 3
     * px per unit.
     */
    private float unit;
    private boolean selected;
    private Img check;
    private Img check_pipe;
    private Text duration;
    private Text info1;
    private Text info2;

    public VipCircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode no attributes are read and no images are created.
        if (isInEditMode()) return;

        // Attributes are read by position: 0 is the index (default 0) and 1 is the initial
        // selection (default false); the finally block recycles the array even if a read fails.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VipCricleButtonAttrs, 0, 0);
        try {
            index = ta.getInteger(0, 0);
            selected = ta.getBoolean(1, false);
        } finally {
            ta.recycle();
        }

        check = Img.create(R.drawable.vip_upgrade_check).attach(this);
        check_pipe = Img.create(R.drawable.vip_upgrade_check_pipe).attach(this);
    }

    @Override
    protected void onDetach() {
        check.detach(this);
        check = null;
        check_pipe.detach(this);
        check_pipe = null;
        super.onDetach();
    }

    public void setData(int durationInt, String info, String infoMonth, Product product) {
        this.duration = new Text(Integer.toString(durationInt), C.PINK, true);
        this.product = product;
        // The price is split over the duration, e.g. a price of 120 over 12 formats 10, so
        // durationInt must not be zero.
        String price = Product.formatPrice(product.price / durationInt, product.currency);
        // With a single period, info1 shows info and info2 shows the bare price; otherwise info1
        // shows infoMonth and info2 reads "price / info".
        if (durationInt == 1) {
            this.info1 = new Text(info, C.GRAY, false);
            this.info2 = new Text(C.SF("%s", price), C.GRAY, false);
        } else {
            this.info1 = new Text(infoMonth, C.GRAY, false);
            this.info2 = new Text(C.SF("%s / %s", price, info), C.GRAY, false);
        }
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public Product getProduct() {
        return product;
    }

    @Override
    protected void sizeIsSet() {
        unit = h / 100.0f;
        duration.setSize(unit * 24);
        info1.setSize(unit * 12);
        info2.setSize(unit * 12);
    }

    @Override
    protected void onDraw() {
        // duration is null until setData runs, so nothing is painted before then.
        if (duration == null) return;
        // The white disc at 92 units is painted over the 100-unit one, leaving an 8-unit ring that
        // is pink when selected and gray otherwise.
        circle(cx, cy, unit * 100, selected ? PINK : GRAY);
        circle(cx, cy, unit * 92, WHITE);
        duration.draw(this, cx, cy - 28 * unit);
        info1.draw(this, cx, cy - 10 * unit);
        info2.draw(this, cx, cy + 6 * unit);
        // The check image sits 28 units below the center in a 26-unit square, and the pipe image
        // is painted over it only while selected.
        check.draw(this, w / 2.0f, h / 2.0f + 28 * unit, 26 * unit, 26 * unit);
        if (selected)
            check_pipe.draw(this, w / 2.0f, h / 2.0f + 28 * unit, 26 * unit, 26 * unit);
    }
}
