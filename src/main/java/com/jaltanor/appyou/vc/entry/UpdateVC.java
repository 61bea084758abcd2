/*
 * Shows a blocking update screen: the message is filled with the app's version text and
 * MandatoryVersion's value, and the button opens the Play Store listing.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.utils.MandatoryVersion;

public class UpdateVC extends VC {
  /* LIFE CYCLE */
  @Override
  public void willOpen() {
    bckg(R.drawable.bckg_loading);
    tx(R.id.tx).setText(C.SF(C.S(R.string.must_update), C.appVerText(), MandatoryVersion.getValue()));
    t(R.id.bt).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      C.gotoPlayStore();
    }});
  }
  
  /* ESSENTIALS */
  @Override
  public boolean back() {
    return true; // back is disabled on this screen
  }
}
