/*
 * Shows the VIP details screen. The overlay image depends on the lang string, and the info text
 * and manage button depend on which VIP kind ME.getVip() returns. Only ANDROID_VIP keeps the
 * manage button, which calls C.gotoPlayStore(); the other listed kinds hide it. The left nav
 * button and back() both pass this to C.close.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Purchase;

public class VipInfoVC extends VC {

  @Override
  public void willOpen() {
    bckg(R.drawable.bckg_profile);

    // Any lang other than "en" gets the de image.
    v(R.id.bckgOverlay).setBckg(Img.create(C.S(R.string.lang).equals("en") ? R.drawable.vip_info_image_en : R.drawable.vip_info_image_de), V.STYLE_BOTTOM);

    TextView txInfo = tx(R.id.txInfo);
    final T btManage = t(R.id.btManage);

    switch (ME.getVip()) {
      case WEBSITE_VIP:
        txInfo.setText(C.S(R.string.vip_info_4));
        btManage.setVisibility(View.GONE);
        break;
      case ANDROID_VIP:
        // The subscription length comes from the SKU of the latest purchase, so this case needs
        // Purchase.getLatestSub() to return a purchase. An unknown SKU leaves time empty inside
        // the vip_info_5 text.
        Purchase lastPur = Purchase.getLatestSub();
        String time = "";
        switch (lastPur.product.sku) {
          case "sub1week":  time = C.SF("1 %s", C.S(R.string.week)); break;
          case "sub3months":  time = C.SF("3 %s", C.S(R.string.months)); break;
          case "sub6months":  time = C.SF("6 %s", C.S(R.string.months)); break;
        }
        txInfo.setText(C.SF(C.S(R.string.vip_info_5), time));
        btManage.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            C.gotoPlayStore();
          }
        });
        break;
      case APPLE_VIP:
        txInfo.setText(C.S(R.string.vip_info_6));
        btManage.setVisibility(View.GONE);
        break;
    }
  }

  @Override
  public void didBecomeActive() {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
      @Override protected void onClick() {
        C.close(VipInfoVC.this);
      }
    });
    C.navButtonRightNone();
  }

  @Override public boolean back() {
    C.close(this);
    return true;
  }

}
