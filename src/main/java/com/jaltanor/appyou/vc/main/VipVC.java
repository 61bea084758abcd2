/*
 * Runs the VIP purchase screen in stages kept in state. Stage 0 shows the intro; the first tap on
 * the become button animates to the product choice, with state 1 while animating and 2 afterwards;
 * a tap in stage 2 passes the selected product to C.load with VIP_PURCHASE. willOpen sizes the
 * layout from the window width and reports a stats event. Depending on IabIT's status, it loads
 * products before setupButtons fills the three circle buttons. onClick selects one circle button
 * and puts its price on the become button.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Product;
import com.jaltanor.appyou.data.Purchase;
import com.jaltanor.appyou.interfaces.IabIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.views.controls.VipCircleButton;

public class VipVC extends VC implements View.OnClickListener {

  private TextView txInfo;
  private T btBecome;
  private View viewBecome, viewCircleBts, viewMain;
  /**
   * These are filled only by setupButtons. onClick, the animation and the purchase all read them,
   * so they stay null until setupButtons has run.
   */
  private VipCircleButton[] circleBts = new VipCircleButton[3];

  @Override
  public void willOpen() {
    bckg(R.drawable.bckg_loading);

    if (C.winLarge()) {
      V.l(view(R.id.logo), new double[]{V.HEIGHT, C.dp(150)});
    }

    viewMain = view(R.id.vPanel);

    // design
    v(R.id.logo).setBckg(Img.create(R.drawable.vip_logo), V.STYLE_CLIP);
    v(R.id.bckgPanel).setBckg(Img.create(R.drawable.vip_logo_blur));

    txInfo = tx(R.id.txInfo);

    btBecome = t(R.id.btBecome);
    btBecome.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        touchBecome();
      }
    });
    viewBecome = view(R.id.vBecome);

    viewCircleBts = view(R.id.vCircleButtons);

    T txBecome = t(R.id.txBecome);
    T txChoose = t(R.id.txChoose);
    T txLongInfo = t(R.id.txLongInfo);

    v(R.id.icon1).setBckg(Img.create(R.drawable.vip_icon_1));
    v(R.id.icon2).setBckg(Img.create(R.drawable.vip_icon_2));
    v(R.id.icon3).setBckg(Img.create(R.drawable.vip_icon_3));
    v(R.id.icon4).setBckg(Img.create(R.drawable.vip_icon_4));

    // design
    int txChooseHeight = txBecome.height(C.winWidth()) + txChoose.height(C.winWidth());
    // The three buttons share the width minus 40 dp (small) or 320 dp (large), capped at 160 dp
    // each. For example, width 1080 at density 3 gives (1080 - 120) / 3 = 320 px, under the 480 px
    // cap.
    int circleButtonSize = Math.min((C.winWidth() - C.dp(!C.winLarge() ? 40 : 320)) / 3, C.dp(160));
    V.l(viewCircleBts, new double[]{V.TOP, txChooseHeight + C.dp(15), V.HEIGHT, circleButtonSize});
    V.l(txLongInfo, new double[]{V.TOP, circleButtonSize + C.dp(75)});

    // The vBecome height sums the heading texts, the circle row, a 75 dp gap and the long info
    // measured at width minus 20 dp. The animation later reads this height as its target.
    V.l(viewBecome, new double[]{V.HEIGHT, txChooseHeight + circleButtonSize + C.dp(75) + txLongInfo.height(C.winWidth() - C.dp(20))});

    StatsIT.reportProcess("VIP", "Menu");

    // actual data from api
    switch (IabIT.getApiStatus()) {
      case AVAILABLE:
        // When Product.load returns true, the loading overlay is shown and finished later hides it
        // and sets up the buttons. On false the buttons are set up at once. On error the overlay
        // stays with its error caption and setupButtons never runs.
        if (Product.load(new Product.Delegate() {
          @Override public void finished() {
            hideLoading();
            setupButtons();
          }
          @Override public void error() {
            captionLoading("Fatal error!");
          }
        })) {
          showLoading();
        } else {
          setupButtons();
        }
        break;
      case OUTDATED:
        view(R.id.outdatedOverlay).setVisibility(View.VISIBLE);
        break;
      case UNAVAILABLE:
        showLoading();
        captionLoading("No Play Store!");
        break;
    }
  }

  @Override
  public void didBecomeActive() {
    M.defaultNavButtons();
  }

  private void setupButtons() {
    circleBts[0] = (VipCircleButton) v(R.id.circleButton1);
    circleBts[0].setData(1, C.S(R.string.week), C.S(R.string.weeks), Product.get(0));
    circleBts[0].setOnClickListener(this);

    circleBts[1] = (VipCircleButton) v(R.id.circleButton2);
    circleBts[1].setData(3, C.S(R.string.month), C.S(R.string.months), Product.get(1));
    circleBts[1].setOnClickListener(this);

    circleBts[2] = (VipCircleButton) v(R.id.circleButton3);
    circleBts[2].setData(6, C.S(R.string.month), C.S(R.string.months), Product.get(2));
    circleBts[2].setOnClickListener(this);
  }

  /**
   * This is an index into circleBts. It starts at 0, which matches the first product's price typed
   * in by the animation.
   */
  private int selectedCB;

  @Override public void onClick(View view) {
    // The tapped button is selected and every other one is deselected, so at most one stays
    // selected.
    for (int i = 0; i < circleBts.length; i++) {
      if (view == circleBts[i]) {
        selectedCB = i;
        circleBts[i].setSelected(true);
        btBecome.setText(String.format(C.S(R.string.payment), circleBts[i].getProduct().formattedPrice()));
      } else {
        circleBts[i].setSelected(false);
      }
    }
  }

  /**
   * The value is 0 before the first tap, 1 while the animation runs and 2 after it finishes.
   * Because there is no case for 1, taps during the animation do nothing.
   */
  private int state;

  private void touchBecome() {
    // The check runs before the state switch, so an existing subscription blocks both the
    // animation and the purchase.
    if (Purchase.getLatestSub() != null) {
      Alert.info(C.S(R.string.vip_on_other_account));
      return;
    }

    switch (state) {
      case 0: {
        state = 1;

        // hide info / show become / show buttons
        V.l(viewBecome, new double[]{V.HORIZONTAL, C.winWidth()});
        viewBecome.setVisibility(View.VISIBLE);
        // Start values use a full width for vBecome and -3 and 1 window widths for the circle row.
        // update scales each of them by d, so they reach 0 at the end.
        V.l(viewCircleBts, new double[]{V.LEFT, -C.winWidth() * 3, V.RIGHT, C.winWidth()});
        viewCircleBts.setVisibility(View.VISIBLE);

        // From/to pairs are read once before the animation starts. btBecome's TOP goes to the
        // circle row's TOP plus its HEIGHT plus 10 dp, and viewMain's HEIGHT goes to vBecome's
        // height plus 20 dp. update blends each pair as from * d + to * percentage.
        final int btBecomeF = V.l(btBecome, new double[]{V.TOP});
        final int btBecomeT = V.l(viewCircleBts, new double[]{V.TOP}) + V.l(viewCircleBts, new double[]{V.HEIGHT}) + C.dp(10);
        final int viewMainF = V.l(viewMain, new double[]{V.HEIGHT});
        final int viewMainT = V.l(viewBecome, new double[]{V.HEIGHT}) + C.dp(20);
        new Anim(0, 1, 1000, Anim.Ease.OUT) {
          @Override protected void update(float percentage) {
            float d = 1 - percentage;

            // slide and fade out txInfo
            V.l(txInfo, new double[]{V.HORIZONTAL, -C.winWidth() * percentage / 2});
            txInfo.setAlpha(d);

            // move btBecome below the circle buttons
            V.l(btBecome, new double[]{V.TOP, btBecomeF * d + btBecomeT * percentage});
            // In the first half vip_become_now is erased from the end; in the second half the
            // payment text is typed in. For example, at percentage 0.25 a 12-character caption
            // keeps round(12 * 0.5) = 6 characters, and at 0.75 half of the payment text shows.
            if (percentage < 0.5f) {
              // delete: Become now
              String newText = C.S(R.string.vip_become_now);
              btBecome.setText(newText.substring(0, Math.round(newText.length() * (1 - percentage * 2))));
            } else {
              // type the payment text of the first product
              String newText = String.format(C.S(R.string.payment), circleBts[0].getProduct().formattedPrice());
              btBecome.setText(newText.substring(0, Math.round(newText.length() * (percentage - 0.5f) * 2)));
            }

            // show vBecome / cBts
            V.l(viewBecome, new double[]{V.HORIZONTAL, C.winWidth() * d});
            V.l(viewCircleBts, new double[]{V.LEFT, -C.winWidth() * 3 * d, V.RIGHT, C.winWidth() * d});
            circleBts[0].requestLayout();
            circleBts[1].requestLayout();
            circleBts[2].requestLayout();

            // move viewmain up
            V.l(viewMain, new double[]{V.HEIGHT, viewMainF * d + viewMainT * percentage});
          }
          @Override protected void finished() {
            txInfo.setVisibility(View.GONE);
            // state becomes 2 only here, after the 1000 ms run, which is what enables the purchase
            // branch.
            state = 2;
          }
        };

        StatsIT.reportProcess("VIP", "Menu/Upgrade");
      } break;

      case 2: {
        // Without a tap on a circle button selectedCB stays 0, so the first product is bought, the
        // same one whose price the animation showed.
        Product prod = circleBts[selectedCB].getProduct();
        C.load(C.LOAD_ACTION.VIP_PURCHASE, prod);

        StatsIT.reportProcess("VIP", "Menu/Upgrade/Purchase");
      } break;
    }
  }

}
