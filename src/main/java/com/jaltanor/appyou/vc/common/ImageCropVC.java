/*
 * Lets the user crop an Img in an ImageCropView and passes the result to the delegate from Params.
 * Cancel or back destroys the source's temporary data and closes the screen; choose hands
 * view.getResult() to the delegate and closes. Both nav buttons close vcToClose, which defaults to
 * IMAGE_CROP and is public, so a caller can name another screen to close.
 */
package com.jaltanor.appyou.vc.common;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.views.surfaces.profile.ImageCropView;

public class ImageCropVC extends VC {

  private ImageCropView view;
  private Params params;

  @Override
  public void willOpen() {
    params = (Params) super.params;
    bckg(R.drawable.bckg_loading);
    view = (ImageCropView) v(R.id.vImage);
    // setSource returns the view used from here on, so the field is replaced by its result.
    view = view.setSource(params.source);
  }

  @Override
  public void didBecomeActive() {
    C.navButtonLeft(C.S(R.string.cancel), new C.NavButtonHandler() {
      @Override
      protected void onClick() {
        params.source.destroyTemp();
        C.close(vcToClose);
      }
    });

    C.navButtonRight(C.S(R.string.choose), new C.NavButtonHandler() {
      @Override
      protected void onClick() {
        params.delegate.imageCropResult(view.getResult());
        C.close(vcToClose);
      }
    });
  }

  @Override
  public boolean back() {
    params.source.destroyTemp();
    C.close(this);
    return true;
  }

  public interface Delegate {
    void imageCropResult(Img croppedImage);
  }

  public VC.ID vcToClose = VC.ID.IMAGE_CROP;

  public static class Params {

    private Img source;
    private Delegate delegate;

    public Params(Img source, Delegate delegate) {
      this.source = source;
      this.delegate = delegate;
    }
  }
}
