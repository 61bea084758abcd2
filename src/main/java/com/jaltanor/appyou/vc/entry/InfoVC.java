/*
 * Runs the intro screen: five images scroll in an ImageScrollView, and imageScrollViewScrolled
 * keeps a caption and a five-dot pagination on the current page. The login and register buttons
 * open their screens through C.open, with a Conf that sets the opening line and, for registration,
 * the sheet frame. Opening this screen also logs the user out, and the back key quits the app.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.others.Rect;
import com.jaltanor.appyou.views.segments.PaginationView;
import com.jaltanor.appyou.views.surfaces.main.ImageScrollView;

public class InfoVC extends VC implements ImageScrollView.Delegate
{

  /**
   * Captions indexed by scroll page; their count must match the five images and the pagination
   * size.
   */
  private String[] texts = new String[]
  {
    C.S(R.string.intro_1),
    C.S(R.string.intro_2),
    C.S(R.string.intro_3),
    C.S(R.string.intro_4),
    C.S(R.string.intro_5)
  };
  private TextView txIntro;
  private PaginationView pagination;

  @Override
  public void willOpen()
  {
    bckg(R.drawable.bckg_loading);

    txIntro = tx(R.id.txIntro);
    txIntro.setText(this.texts[0]);

    ImageScrollView images = (ImageScrollView) v(R.id.images);
    images.setImages(new int[]{R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3, R.drawable.intro_4, R.drawable.intro_5});
    images.setDelegate(this);

    pagination = (PaginationView) v(R.id.pagination);
    pagination.setColor(C.PINK);
    pagination.setSize(5);

    t(R.id.btLogin).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        C.open(VC.ID.LOGIN, new VC.Conf()
        {
          @Override
          public void configure(VC vc)
          {
            // The opening line is anchored at mid-width, 140dp above the window bottom.
            vc.openLine = new Line(C.winWidth() / 2, C.winHeight() - C.dp(140), C.winWidth() - C.dp(20));
            vc.requiresNavBar = true;
          }
        });
      }
    });

    t(R.id.btRegister).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        C.open(VC.ID.REG_CHOICE, new VC.Conf()
        {
          @Override
          public void configure(VC vc)
          {
            vc.openLine = new Line(C.winWidth() / 2, C.winHeight() - C.dp(45), C.winWidth() - C.dp(20));
            // On a window that is not large, the registration sheet spans the full width in the
            // bottom 180dp. On a large window it is 420dp wide and centred; for a 1000dp window it
            // starts at x = 500 - 210 = 290dp.
            if (!C.winLarge())
              vc.frame = new Rect(0, C.winHeight() - C.dp(180), C.winWidth(), C.dp(180));
            else
              vc.frame = new Rect(C.winWidth()/2 - C.dp(210), C.winHeight() - C.dp(180), C.dp(420), C.dp(180));
          }
        });
      }
    });

    // Runs on each opening of the intro, so returning to this screen ends the session.
    Me.logout();
  }

  @Override
  public boolean back()
  {
    C.quit();
    return true;
  }

  @Override
  public void imageScrollViewScrolled(int index, float fraction)
  {
    // index selects both the caption and the active dot, so it must stay within 0 to 4.
    txIntro.setText(this.texts[index]);
    pagination.setActual(index);

    // The text moves 80dp per unit of scroll fraction and is fully faded at |fraction| = 0.5. For
    // example, 0.25 gives an offset of -20dp and an alpha of 0.5.
    V.l(txIntro, new double[]{V.HORIZONTAL, -fraction * C.dp(80)});
    txIntro.setAlpha(1 - Math.min(1, Math.abs(fraction * 2)));
  }
}
