/*
 * Describes a line by its centre (x, y) and a signed length: positive is horizontal, negative is
 * vertical, zero is a single square of the given thickness.
 */
package com.jaltanor.appyou.others;

public class Line {
    public int x, y, length;

    public Line(int x, int y, int length) {
        this.x = x;
        this.y = y;
        this.length = length;
    }

    public Rect toRect() {
        return toRect(1, 0);
    }

    public Rect toRect(int thickness) {
        return toRect(thickness, 0);
    }

    /**
     * For x=10, length=6, extraLength=2, thickness=3 the Rect gets 10-4=6, y-1, 8 and 3; integer
     * division rounds half-widths down.
     */
    public Rect toRect(int thickness, int extraLength) {
        if (length > 0) {
            return new Rect(x - (length + extraLength) / 2, y - (thickness - 1) / 2, length + extraLength, thickness);
        }
        if (length < 0) {
            return new Rect(x - (thickness - 1) / 2, y - (-length + extraLength) / 2, thickness, -length + extraLength);
        }
        return new Rect(x - (thickness - 1) / 2, y - (thickness - 1) / 2, thickness, thickness);
    }
}
