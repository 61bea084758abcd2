/*
 * Shows the email login form and its two other ways out. The login button passes LOGIN_USER_PASS
 * with the email and password, in that order, to C.load; the Facebook button passes
 * LOGIN_FACEBOOK; the recovery button opens the password recovery screen. The back key and the
 * left nav button both close this screen and dismiss the keyboard.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.others.Line;

public class LoginVC extends VC {


  //---//---//---//---//---//---//---//---//---//---//
  //
  //  Life Cycle
  //
  //---//---//---//---//---//---//---//---//---//---//

  public void willOpen() {

    bckg(R.drawable.bckg_loading);

    // Login button
    t(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        String email = tf(R.id.tfEmail).getText().toString();
        String pass = tf(R.id.tfPassword).getText().toString();
        // An empty field makes the tap do nothing, with no message; whitespace counts as content
        // and is not trimmed.
        if (email.length() == 0 || pass.length() == 0) return;
        C.keyboardDismiss();
        C.load(C.LOAD_ACTION.LOGIN_USER_PASS, email, pass);
      }
    });

    // Recover password button
    t(R.id.btPass).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        C.open(VC.ID.PASS_RECOVERY, new VC.Conf() {
          public void configure(VC vc) {
            vc.requiresNavBar = true;
            // Unlike the loading screens, this line sits 335 dp from the top and spans the window
            // width minus 20 dp.
            vc.openLine = new Line(C.winWidth() / 2, C.dp(335), C.winWidth() - C.dp(20));
          }
        });
      }
    });

    // Facebook Login button
    t(R.id.btFacebook).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        C.load(C.LOAD_ACTION.LOGIN_FACEBOOK);
      }
    });
  }


  public boolean back() {
    C.close(this);
    C.keyboardDismiss();
    return true;
  }


  /**
   * The left nav button repeats back(), but closes before dismissing the keyboard.
   */
  public void didBecomeActive() {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
      protected void onClick() {
        C.close(LoginVC.this);
        C.keyboardDismiss();
      }
    });
  }



}
