/*
 * Edit box for the profile introduction, loaded from the current user's text on creation and
 * written back on save; it never blocks saving.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.vc.main.ProfileEditVC;

public class ProfileEditIntro extends LinearLayout implements ProfileEditVC.Savable {
    private EditText tfIntro;

    public ProfileEditIntro(Context context) {
        super(context);
        init(context);
    }

    public ProfileEditIntro(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_profile_edit_intro, this);
        tfIntro = findViewById(R.id.profileEditTfIntro);
        tfIntro.setText(ME.getIntroduction());
    }

    /**
     * Fixes the box at 100 lines high instead of the line count from its layout.
     */
    public void setUnlimitedLines() {
        tfIntro.setLines(100);
    }

    @Override
    public ReadyState readyForSave() {
        return ReadyState.READY;
    }

    @Override
    public void save() {
        // Copies the edited text back to the user record unchanged.
        ME.setIntroduction(tfIntro.getText().toString());
    }
}
