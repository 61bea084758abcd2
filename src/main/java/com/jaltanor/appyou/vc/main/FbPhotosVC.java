/*
 * Shows the photos of one album in a grid, fetched with FaceIT GET_PICS_IN_ALBUM in didOpen; on
 * failure it alerts and closes. Tapping a photo downloads its source image behind a loading
 * overlay with the nav buttons disabled. It then opens the IMAGE_CROP screen, and the cropped
 * result is saved through ImageUpload.current.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.lists.FbPhotosAdapter;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.vc.common.ImageCropVC;

import java.util.ArrayList;

public class FbPhotosVC extends VC implements AdapterView.OnItemClickListener {

    FaceIT fi;
    FbPhotosAdapter adapter;
    FaceIT.Album album;
    GridView gallery;

    @Override
    public void willOpen() {
        bckg(R.drawable.bckg_profile);

        gallery = (GridView) view(R.id.gallery);

        // params is expected to be the Album object passed in by the album list. Its id drives the
        // request and its name becomes the title.
        album = (FaceIT.Album) params;
    }

    @Override
    public void didOpen() {
        // fi is cleared only on success, so a repeated didOpen while the request is pending starts
        // no second request.
        if (fi == null) {
            fi = new FaceIT(FaceIT.ACTION.GET_PICS_IN_ALBUM, album.id) {
                @Override
                protected void handler(Status status, Object obj) {
                    if (status.isOk()) {
                        fi = null;
                        C.navTitle().setText(album.name);
                        adapter = new FbPhotosAdapter((ArrayList<FaceIT.Photo>) obj);
                        gallery.setAdapter(adapter);
                        gallery.setOnItemClickListener(FbPhotosVC.this);
                    } else {
                        Alert.info(C.S(R.string.error_retry));
                        C.close(FbPhotosVC.this);
                    }
                }
            };
        }
    }

    @Override
    public void didBecomeActive() {
        C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
            @Override
            protected void onClick() {
                C.close(FbPhotosVC.this);
            }
        });
    }

    @Override
    public boolean back() {
        // While the nav buttons are temporarily disabled during a photo download, back presses are
        // swallowed so that the screen cannot close mid-download.
        if (!C.navButtonsEnabled()) return true;

        C.close(this);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final FaceIT.Photo photo = (FaceIT.Photo) adapter.getItem(position);

        showLoading();
        captionLoading(C.S(R.string.downloading_photo));
        // The download status callback re-enables the buttons whether it succeeds or fails. A
        // failed download only hides the loading overlay and shows no alert.
        C.navButtonsTempDisable(true);

        final Img img = Img.create(photo.urlSource);
        img.download(new Img.LoadHandler() {
            @Override
            protected void status(Status status) {
                C.navButtonsTempDisable(false);
                hideLoading();

                if (status.isOk()) {
                    C.navTitle().setNone();
                    C.open(VC.ID.IMAGE_CROP,
                            new ImageCropVC.Params(img, new ImageCropVC.Delegate() {
                                @Override
                                public void imageCropResult(Img img) {
                                    // The cropped image goes to the shared ImageUpload.current,
                                    // not back to this screen.
                                    ImageUpload.current.saveImage(img);
                                }
                            }),
                            new Conf() {
                                @Override
                                public void configure(VC vc) {
                                    vc.requiresNavBar = true;
                                    ((ImageCropVC) vc).vcToClose = ID.FB_ALBUM;
                                }
                            });
                }
            }
        });
    }
}
