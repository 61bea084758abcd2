/*
 * Read-only profile row showing a title and content text, with a background sized to the content
 * once it is added to a parent.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;

@SuppressLint("ViewConstructor")
public class ProfileCharData extends LC {

    private V bckg = v(R.id.profileDataBckg);
    private T data;

    public ProfileCharData(String title, String content) {
        super(R.layout.view_profile_data);
        tx(R.id.profileDataTitle).setText(title);
        data = t(R.id.profileDataData);
        data.setText(content);
    }

    public void layoutAddTo(ViewGroup parent, int widthL) {
        layoutAddTo(parent);
        // Background height is 24dp plus the content measured at half of widthL minus dp(50f),
        // e.g. 1080 and 150 give a measuring width of 390.
        bckg.l(V.HEIGHT, C.dp(24f) + data.height(widthL / 2 - C.dp(50f)));
    }
}
