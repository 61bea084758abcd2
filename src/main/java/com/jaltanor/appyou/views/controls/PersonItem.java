/*
 * Draws one partner entry as either a LINE row or a STICKER card, built from the partner's profile
 * picture, name, distance, photo count and online state. setParams binds the partner and its texts
 * and attaches the layout's frame image; it also attaches the partner's profile picture and
 * detaches the previous one. onAttach attaches the online, offline, location and camera icons, and
 * onDetach detaches those and every other image this view holds. sizeIsSet derives the drawing
 * grid from h. onDraw draws nothing until a partner is set, and it marks unseen partners with a
 * badge.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Text;

public class PersonItem extends V {

    /**
     * LINE is a row with a round picture and an arrow; STICKER is a card framed by the sticker
     * drawable.
     */
    public enum PersonItemType { LINE, STICKER }


    // ATTRIBUTES -------------------------------------------------------------
    private Partner partner;
    private PersonItemType type;
    private boolean unseen;
    /**
     * When this is set, the picture is blurred and the name is replaced by a hidden label and a
     * rounded age.
     */
    private boolean vipLock;
    private Text name;
    protected int w;
    protected int h;
    private Img frame;
    private Img arrow;
    private Text exmark;
    private Img online;
    private Img offline;

    /**
     * grid is one tenth of h, and unit is one twentieth of grid, so STICKER coordinates scale with
     * h.
     */
    private float grid;
    private float unit;
    private Text position;
    private Text photoNum;
    private Img location;
    private Img camera;


    // INITIALIZATION ---------------------------------------------------------
    public PersonItem(Context context, AttributeSet as) {
        super(context, as);
        // The badge text is not created in edit mode.
        if(isInEditMode())
            return;

        exmark = new Text("!", C.WHITE, false);
    }

    public void setParams(Partner p, PersonItemType t, int w, int h, boolean vl, boolean u) {
        // If the same partner is set again, it is neither detached nor attached again.
        if(partner != p) {
            if(partner != null)
                partner.getProfilePic().detach(this);
            partner = p;
            partner.getProfilePic().attach(this);
        }
        type = t;
        this.w = w;
        this.h = h;
        vipLock = vl;
        // The locked age is rounded to the nearest ten: 34 gives 3.4, which rounds to 3 and shows
        // 30, while 35 gives 3.5, which rounds to 4 and shows 40.
        name = new Text(
                vipLock
                    ? C.SF("%s, ~%d", C.S(R.string.hidden), Math.round(p.getAge() / 10.0f) * 10)
                    : p.getNameWithAge(),
                C.PINK, C.sp(16f), true)
                .setAlign(Paint.Align.LEFT);
        photoNum = new Text(Integer.toString(p.getPics().size()), C.GRAY, C.sp(14f), false)
                .setAlign(Paint.Align.LEFT);

        // The distance is rounded to a whole number and shown with a km suffix.
        int d = Math.round(p.getDistanceFromMe());

        switch(t) {
        case LINE:
            frame = Img.create(R.drawable.circle).attach(this);
            arrow = Img.create(R.drawable.icon_left_arrow).attach(this);
            // The city is left out when the entry is VIP-locked.
            position = new Text(p.getCity() != null && !vl
                    ? C.SF("%d km - %s", d, p.getCity())
                    : C.SF("%d km", d),
                    C.GRAY, C.sp(14f), false)
                    .setAlign(Paint.Align.LEFT);
            break;

        // STICKER attaches no arrow and shows the country even when the entry is locked.
        case STICKER:
            frame = Img.create(R.drawable.sticker).attach(this);
            position = new Text(
                    p.getCountry() != null
                        ? C.SF("%d km (%s)", d, p.getCountry())
                        : C.SF("%d km", d),
                    C.GRAY, C.sp(14f), false)
                    .setAlign(Paint.Align.LEFT);
            break;
        }

        unseen = u;
        invalidate();
    }

    @Override
    protected void onAttach() {
        super.onAttach();

        online = Img.create(R.drawable.ac_online).attach(this);
        offline = Img.create(R.drawable.ac_offline).attach(this);
        location = Img.create(R.drawable.icon_location_small).attach(this);
        camera = Img.create(R.drawable.icon_photos).attach(this);
    }

    @Override
    protected void onDetach() {
        online.detach(this);
        online = null;
        offline.detach(this);
        offline = null;
        location.detach(this);
        location = null;
        camera.detach(this);
        camera = null;

        if(partner != null) {
            partner.getProfilePic().detach(this);
            partner = null;
        }

        if(frame != null) {
            frame.detach(this);
            frame = null;
        }

        if(arrow != null) {
            arrow.detach(this);
            arrow = null;
        }

        super.onDetach();
    }

    @Override
    protected void sizeIsSet() {
        // The division h / 10 is integer division done before the float conversion: an h of 125
        // gives a grid of 12.0 and a unit of 0.6.
        grid = h / 10;
        unit = grid / 20;
    }


    // DRAWING ----------------------------------------------------------------
    @Override
    protected void onDraw() {

        if(partner == null)
            return;

        Img ppic = partner.getProfilePic();
        int flags = vipLock ? Img.STYLE_BLURRED : 0;

        if(type == PersonItemType.LINE) {
            // The picture and frame measure 9 grids, which is about 90% of h.
            float sc = 9 * grid;

            ppic.draw(this, cy, cy, sc, sc, flags | Img.STYLE_CIRCLE);
            frame.draw(this, cy, cy, sc, sc);
            // The badge sits 0.35 of the picture size right of and above the picture's point, with
            // a radius of 0.3 of that size.
            if(unseen)
                drawUnseen(cy + sc * 0.35f, cy - sc * 0.35f, sc * 0.30f);
            
            (partner.isOnline() ? online : offline).draw(this, h + C.dp(6f), cy - 2 * grid, C.dp(12f), C.dp(12f));
            location.draw(this, h + C.dp(7f), cy + 2 * grid, C.dp(24f), C.dp(24f));
            camera.draw(this, w - grid - C.dp(58f), cy - 2 * grid, C.dp(24f), C.dp(24f));
            arrow.draw(this, w - grid / 2 - C.dp(8f), cy, C.dp(16f), C.dp(16f));

            // Name, position and photo count start just right of the h-wide picture area; the
            // name's extra argument is w minus the picture, 1.5 grids and C.dp(88f), leaving room
            // for the icons on the right.
            name.draw(this, h + C.dp(18f) + grid / 2, cy - 2 * grid, w - h - grid * 1.5f - C.dp(88f));
            position.draw(this, h + C.dp(18f) + grid / 2, cy + 2 * grid);
            photoNum.draw(this, w - grid - C.dp(46f), cy - 2 * grid);
        } else {
            // Sticker coordinates are multiples of unit, which is h/200, so an h of 200 places the
            // picture at y 77.5 with a size of 136.
            ppic.draw(this, cx, 77.5f * unit, 136 * unit, 136 * unit, flags);
            frame.draw(this, cx, cy, w, h);
            if(unseen)
                drawUnseen(cx + 66 * unit - w / 18, 143.5f * unit - w / 18, w / 9);

            (partner.isOnline() ? online : offline).draw(this, 17 * unit, 157 * unit, 8 * unit, 8 * unit);
            camera.draw(this, 37 * unit, 157 * unit, 18 * unit, 18 * unit);
            location.draw(this, 67 * unit, 157 * unit, 18 * unit, 18 * unit);

            name.draw(this, 13 * unit, 175 * unit, w - 26 * unit);
            position.draw(this, 78 * unit, 157 * unit);
            photoNum.draw(this, 48 * unit, 157 * unit);
        }
    }

    /**
     * Draws a filled PINK circle, a one-C.dp WHITE ring over it, and the "!" text sized to 0.7 of
     * the radius.
     */
    private void drawUnseen(float x, float y, float r) {
        circle(x, y, r, PINK);
        circle(x, y, r, WHITE, C.dp(1f));

        exmark.setSize(r * 0.7f).draw(this, x, y);
    }
}
