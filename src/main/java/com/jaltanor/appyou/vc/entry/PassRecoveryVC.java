/*
 * Sends a password recovery request for the typed email. Whatever the server answers, the screen
 * closes once the request finishes; only success and an unknown account get an alert. The back key
 * and the left nav button both close it without sending anything.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;
import android.widget.EditText;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Status;

public class PassRecoveryVC extends VC {


  //---//---//---//---//---//---//---//---//---//---//
  //
  //  V a r s   &   I v a r s
  //
  //---//---//---//---//---//---//---//---//---//---//

  private EditText tfEmail;


  //---//---//---//---//---//---//---//---//---//---//
  //
  //  Life Cycle
  //
  //---//---//---//---//---//---//---//---//---//---//

  public void willOpen() {

    bckg(R.drawable.bckg_loading);
    tfEmail = tf(R.id.tfEmail);

    // Recover password button
    t(R.id.btRequest).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // An empty email is ignored without any message; the loading indicator and request start
        // only for non-empty text.
        if (tfEmail.getText().toString().length() == 0) return;
        showLoading();
        C.keyboardDismiss();
        // Any error other than wrong credentials closes the screen with no alert.
        new SiteIT(SiteIT.ACTION.RECOVER_PASS, tfEmail.getText().toString()) {
          protected void finished(Status status) {
            if (status.isOk()) {
              Alert.info(C.S(R.string.pass_email_sent));
            } else if (status.isCustomError(
                Status.CUSTOM_ERROR.CREDENTIALS_WRONG)) {
              Alert.info(C.S(R.string.account_not_found));
            }
            C.close(PassRecoveryVC.this);
          }
        };

      }
    });
  }


  /**
   * The right nav button is cleared so only the close action stays available on this screen.
   */
  public void didBecomeActive() {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
      protected void onClick() {
        C.keyboardDismiss();
        C.close(PassRecoveryVC.this);
      }
    });
    C.navButtonRightNone();
  }


  public boolean back() {
    C.keyboardDismiss();
    C.close(this);
    return true;
  }


}
