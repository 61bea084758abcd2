/*
 * Shows a waiting screen whose text comes from params, which must be a String. Its button and the
 * back key both end the wait through C.endWaiting.
 */
package com.jaltanor.appyou.vc.common;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;

public class WaitVC extends VC
{
  @Override
  public void willOpen()
  {
    bckg(R.drawable.bckg_loading);
    tx(R.id.tx).setText((String)params);
    t(R.id.bt).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        C.endWaiting();
      }
    });
  }

  @Override
  public boolean back()
  {
    C.endWaiting();
    return true;
  }
}
