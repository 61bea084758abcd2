/*
 * Editable profile row with a title and a text field, which setSpecialAction can turn into a tap
 * target; it always reports ready and save writes nothing.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.vc.main.ProfileEditVC;

@SuppressLint("ViewConstructor")
public class ProfileEditCharText extends LC implements ProfileEditVC.Savable {

    private V bckg = v(R.id.profileDataBckg);
    protected T title = t(R.id.profileDataTitle);
    protected EditText data;
    protected V button;

    public ProfileEditCharText(String title, String data) {
        super(R.layout.view_profile_edit_data_text);
        this.title.setText(title);
        this.data = tf(R.id.profileDataData);
        this.data.setText(data);
        this.button = v(R.id.profileDataButton);
    }

    /**
     * Shows the button, tags it with the field so the listener can reach it, and makes the field
     * unfocusable so it cannot be typed into.
     */
    public ProfileEditCharText setSpecialAction(View.OnClickListener listener) {
        this.button.setVisibility(View.VISIBLE);
        this.button.setOnClickListener(listener);
        this.button.setTag(this.data);
        this.data.setFocusable(false);
        return this;
    }

    public ProfileEditCharText addToLayout(ViewGroup parent) {
        parent.addView(layout);
        // Height is measured from the title text at half the window width minus dp(50f), not from
        // the field.
        bckg.l(V.HEIGHT, C.dp(24f) + title.height(C.winWidth() / 2 - C.dp(50f)));
        return this;
    }

    @Override
    public ReadyState readyForSave() {
        return ReadyState.READY;
    }

    @Override
    public void save() {}
}
