/*
 * Lets a new user choose how to register. Email opens the register screen with the EMAIL type.
 * Facebook goes through LOGIN_FACEBOOK, where LoadVC starts Facebook registration only if the
 * server rejects the Facebook login.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.others.Line;

public class RegChoiceVC extends VC {


  //---//---//---//---//---//---//---//---//---//---//
  //
  //  L i f e   C y c l e
  //
  //---//---//---//---//---//---//---//---//---//---//

  public void willOpen() {

    // Register buttons
    t(R.id.btRegEmail).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        C.open(VC.ID.REGISTER, RegisterVC.RegType.EMAIL, new VC.Conf() {
          public void configure(VC vc) {
            vc.requiresNavBar = true;
            // The line width comes from this screen's own frame width minus 20 dp, and it sits 145
            // dp above the window bottom.
            vc.openLine = new Line(C.winWidth() / 2, C.winHeight() - C.dp(145),
                RegChoiceVC.this.frame.width - C.dp(20));
          }
        });
      }
    });

    t(R.id.btRegFacebook).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // This is the login action, not a register action; an existing Facebook account is simply
        // logged in.
        C.load(C.LOAD_ACTION.LOGIN_FACEBOOK);
      }
    });
  }


  public boolean back() {
    C.close(this);
    return true;
  }


}
