/*
 * A mutable holder for one sticker's partner, like and info levels, opacity, position and scale;
 * it draws nothing itself. copy returns a new sticker that shares the same Partner reference but
 * has its own Point.
 */
package com.jaltanor.appyou.views.segments;

import android.graphics.Point;

import com.jaltanor.appyou.data.Partner;

public class Sticker {
    private Partner partner;
    private float likeLevel;
    private float infoLevel;
    private float opacity;
    /**
     * getLocation returns this live Point, so changing its fields moves the sticker.
     */
    private Point position = new Point();
    private float scale;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public float getLikeLevel() {
        return likeLevel;
    }

    public void setLikeLevel(float likeLevel) {
        this.likeLevel = likeLevel;
    }

    public float getInfoLevel() {
        return infoLevel;
    }

    public void setInfoLevel(float infoLevel) {
        this.infoLevel = infoLevel;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public Point getLocation() {
        return position;
    }

    public void setLocation(int x, int y) {
        position.x = x;
        position.y = y;
    }

    /**
     * Float coordinates are rounded to the nearest int, e.g. 10.5 becomes 11 and −0.5 becomes 0.
     */
    public void setLocation(float x, float y) {
        position.x = Math.round(x);
        position.y = Math.round(y);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Sticker copy() {
        Sticker s = new Sticker();
        s.partner = partner;
        s.likeLevel = likeLevel;
        s.infoLevel = infoLevel;
        s.opacity = opacity;
        // The coordinates are copied into the new sticker's own Point, so moving the copy leaves
        // the original in place.
        s.setLocation(position.x, position.y);
        s.scale = scale;
        return s;
    }
}
