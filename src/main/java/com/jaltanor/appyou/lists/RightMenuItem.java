package com.jaltanor.appyou.lists;

import com.jaltanor.appyou.data.Partner;

/**
 * One chat partner row of the right menu; RightMenuAdapter builds the row view from it. The size
 * is the row height in dp.
 */
public class RightMenuItem {

    private int size;
    private Partner partner;
    private boolean selected;

    public RightMenuItem(int size, Partner partner) {
        this.size = size;
        this.partner = partner;
    }

    public int getSize() {
        return size;
    }

    public Partner getPartner() {
        return partner;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
