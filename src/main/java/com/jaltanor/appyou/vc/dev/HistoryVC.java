/*
 * Shows a fixed release-notes text built in willOpen. The left nav button and the back key both
 * close the screen, and no right button is shown.
 */
package com.jaltanor.appyou.vc.dev;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;

public class HistoryVC extends VC
{

  @Override
  public void willOpen()
  {
    // Each entry is a version line followed by its dash-prefixed notes, one per line.
    StringBuilder sb = new StringBuilder()
    .append("v2.0").append("\n")
    .append("- Copying iOS version").append("\n")
    ;
    tx(R.id.tx).setText(sb.toString());
  }

  @Override
  public void didBecomeActive()
  {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler()
    {
      @Override
      protected void onClick()
      {
        C.close(HistoryVC.this);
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
