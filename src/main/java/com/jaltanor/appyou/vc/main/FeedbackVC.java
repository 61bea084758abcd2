/*
 * Collects feedback made of a type from a segmented control, a description and an optional
 * screenshot, and sends it through StatsIT when the right nav button is pressed. The screenshot is
 * picked through ImageUpload, scaled down if large, and shown on its button. Success alerts and
 * closes the screen; failure alerts the user and reports the error through StatsIT.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.controls.SegmentedControl;

public class FeedbackVC extends VC {

    private SegmentedControl segType;
    private TextView txDesc;
    private V btScreenshot;
    /**
     * Optional: it stays null unless a picture is chosen, and picking again replaces it.
     */
    private Img screenshot;

    @Override
    public void willOpen() {
        bckg(R.drawable.bckg_profile);

        segType = (SegmentedControl) v(R.id.segType);
        txDesc = tx(R.id.txDesc);
        btScreenshot = v(R.id.btScreenshot);

        segType.setTitles(new String[]{C.S(R.string.feedback_general), C.S(R.string.feedback_error), C.S(R.string.feedback_feature)});
        btScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressScreenshot();
            }
        });
    }

    @Override
    public void didBecomeActive() {
        C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
            @Override
            protected void onClick() {
                C.close(FeedbackVC.this);
            }
        });

        C.navButtonRight(C.S(R.string.send), new C.NavButtonHandler() {
            @Override
            protected void onClick() {
                send();
            }
        });
    }

    @Override
    public boolean back() {
        C.close(this);
        return true;
    }

    private void pressScreenshot() {
        new ImageUpload(false, new ImageUpload.Delegate() {
            @Override
            public void saveImage(Img img) {
                // Only images over 800 on a side are scaled, and the longer side becomes 800.
                // Example: for 1000x500 the ratio is 2, so the image becomes 800x400.
                int maxSide = 800;
                if ((img.getW() > maxSide) || (img.getH() > maxSide)) {
                    float ratio = img.getW() / img.getH();
                    if (img.getW() > img.getH()) {
                        img.resize(maxSide, (int) (maxSide / ratio));
                    } else {
                        img.resize((int) (ratio * maxSide), maxSide);
                    }
                }

                screenshot = img;

                btScreenshot.setBckg(screenshot, V.STYLE_CIRCLE);
            }
        });
    }

    private void send() {
        // Blank or whitespace-only text returns silently, with no loading overlay and no alert.
        if (txDesc.getText().toString().trim().length() == 0) return;

        C.keyboardDismiss();

        // This order must match the segment titles set in willOpen: index 0 is general, 1 is error
        // and 2 is feature.
        String[] types = new String[]{"GENERAL", "ERROR", "FEATURE"};
        String type = types[segType.getSelected()];

        showLoading();
        StatsIT.sendFeedback(type, txDesc.getText().toString(), screenshot, new Status.Handler() {
            @Override
            public void action(Status status) {
                hideLoading();

                if (status.isOk()) {
                    Alert.info(C.S(R.string.feedback_sent));
                    C.close(FeedbackVC.this);
                } else {
                    String errorMessage = C.SF("Feedback Error - %s", status);

                    // Outside sandbox mode users see a generic retry message, while sandbox mode
                    // shows and logs the detailed one. The error report below is sent in both
                    // cases.
                    if (!C.SANDBOX_MODE) {
                        Alert.info(C.S(R.string.error_retry));
                    } else {
                        Alert.info(errorMessage);
                        C.LOG(errorMessage);
                    }

                    StatsIT.reportProcess("ERROR", errorMessage);
                }
            }
        });
    }
}
