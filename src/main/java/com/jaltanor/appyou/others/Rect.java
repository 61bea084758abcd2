package com.jaltanor.appyou.others;

import com.jaltanor.appyou.base.C;

/**
 * A frame in window pixels: (x, y) is the top-left corner, (width, height) the size.
 */
public class Rect {
    public int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Distance from the right edge to the window's right edge; negative when it runs off screen.
     */
    public int rightMargin() {
        return C.winWidth() - (x + width);
    }

    /**
     * Distance from the bottom edge to the bottom of the root layout, which includes the nav bar
     * strip, so C.winFullHeight() is the reference.
     */
    public int bottomMargin() {
        return C.winFullHeight() - (y + height);
    }
}
