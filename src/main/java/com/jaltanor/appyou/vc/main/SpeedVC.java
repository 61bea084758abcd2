/*
 * Hosts a SpeedView. willOpen binds the view to this controller and routes the info, nope and like
 * buttons to its touch methods, while resume, didBecomeActive and pause forward to the view. When
 * ME has no pictures, a no_picture layout is added into the noPic container, and its button calls
 * M.leftMenuSelectItem(1, "PICS_UPLOAD").
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.views.surfaces.main.SpeedView;

public class SpeedVC extends VC {

  private SpeedView view;

  @Override
  public void willOpen() {
    bckg(R.drawable.bckg_radar);

    view = (SpeedView) v(R.id.vDating);
    view.setVC(this);

    v(R.id.btInfo).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        view.touchInfo();
      }
    });
    v(R.id.btNope).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        view.touchNope();
      }
    });
    v(R.id.btLike).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        view.touchLike();
      }
    });

    if (ME.getPics().size() == 0) {
      view(R.id.noPic).setVisibility(View.VISIBLE);

      LC viewNoPic = new LC(R.layout.view_no_picture);
      viewNoPic.layoutAddTo(vg(R.id.noPic));

      v(R.id.nopicImage).setBckg(Img.create(R.drawable.no_picture), V.STYLE_CENTER);
      t(R.id.nopicButton).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          M.leftMenuSelectItem(1, "PICS_UPLOAD");
        }
      });
    }
  }

  @Override
  public void didBecomeActive() {
    M.defaultNavButtons();
    view.resume();
  }

  @Override
  public void resume() {
    view.resume();
    // The overlay is only hidden here and made visible only in willOpen. Once pictures exist, a
    // resume removes it until the next willOpen with none.
    if (ME.getPics().size() > 0) {
      view(R.id.noPic).setVisibility(View.GONE);
    }
  }

  @Override
  public void pause() {
    view.pause();
  }

}
