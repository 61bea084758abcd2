/*
 * Fills the text view with C.consoleLog() when the screen opens. The left nav button and the back
 * key both close it, and no right button is shown.
 */
package com.jaltanor.appyou.vc.dev;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;

public class ConsoleVC extends VC
{
  @Override
  public void willOpen()
  {
    tx(R.id.tx).setText(C.consoleLog());
  }

  @Override
  public void didBecomeActive()
  {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler()
    {
      @Override
      protected void onClick()
      {
        C.close(ConsoleVC.this);
      }
    });
    C.navButtonRightNone();
  }

  @Override
  public boolean back()
  {
    C.close(this);
    return true;
  }
}
