/*
 * Shows the user's albums from a FaceIT GET_ALBUMS request started in didOpen. On success the list
 * gets an adapter and a click listener; on failure an alert is shown and the screen closes.
 * Tapping an album opens FB_PHOTOS with that album as params and an opening line placed over the
 * tapped row. The nav title is set while the screen is active and cleared on close.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.lists.FbAlbumsAdapter;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Status;

import java.util.ArrayList;

public class FbAlbumsVC extends VC implements AdapterView.OnItemClickListener {

    FaceIT fi;
    FbAlbumsAdapter adapter;
    ListView list;

    @Override
    public void willOpen() {
        bckg(R.drawable.bckg_profile);

        list = (ListView) view(R.id.list);
    }

    @Override
    public void didOpen() {
        // fi stays set while the request is pending and is cleared only on success, so opening
        // again does not start a second albums request.
        if (fi == null) {
            fi = new FaceIT(FaceIT.ACTION.GET_ALBUMS) {
                @Override
                protected void handler(Status status, Object obj) {
                    if (status.isOk()) {
                        fi = null;
                        adapter = new FbAlbumsAdapter((ArrayList<FaceIT.Album>) obj);
                        list.setAdapter(adapter);
                        list.setOnItemClickListener(FbAlbumsVC.this);
                    } else {
                        Alert.info(C.S(R.string.error_retry));
                        C.close(FbAlbumsVC.this);
                    }
                }
            };
        }
    }

    @Override
    public void didBecomeActive() {
        C.navTitle().setText(C.S(R.string.your_albums));

        C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
            @Override
            protected void onClick() {
                C.close(FbAlbumsVC.this);
            }
        });

        C.navButtonRightNone();
    }

    @Override
    public void didClose() {
        C.navTitle().setNone();
    }

    @Override
    public boolean back() {
        C.close(this);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        C.open(VC.ID.FB_PHOTOS, adapter.getItem(position), new Conf() {
            @Override
            public void configure(VC vc) {
                vc.requiresNavBar = true;

                // Scroll offset in pixels, assuming 80dp rows: it adds the height of the rows
                // above the first visible one to how far that row is scrolled past the top.
                // Example with dp(80)=160px, first visible position 2 and child top -30: listY =
                // 30 + 320 = 350.
                int listY = -list.getChildAt(0).getTop() + (list.getFirstVisiblePosition() * C.dp(80.0F));
                // Vertical centre of the tapped row on screen: 40dp plus position times 80dp,
                // minus the scroll. Continuing the example with dp(40)=80px, position 3 gives 80 +
                // 480 - 350 = 210.
                vc.openLine = new Line(frame.x + frame.width / 2, C.dp(40.0F) + (position * C.dp(80.0F)) - listY, FbAlbumsVC.this.frame.width);
            }
        });
    }

}
