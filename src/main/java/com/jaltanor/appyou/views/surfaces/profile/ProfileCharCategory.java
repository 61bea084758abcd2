/*
 * Inflates the category row layout and fills it with an image resource as the background of its
 * image view, plus a title.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.data.Img;

@SuppressLint("ViewConstructor")
public class ProfileCharCategory extends LC {

    public ProfileCharCategory(int image, String title) {
        super(R.layout.view_profile_category);
        v(R.id.profileCatImage).setBckg(Img.create(image));
        tx(R.id.profileCatTitle).setText(title);
    }
}
