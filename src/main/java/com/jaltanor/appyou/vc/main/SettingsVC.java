/*
 * Builds the settings screen in willOpen: it fills the VIP row, restores the search gender and age
 * range from AppSettings, and wires each button to a private touch handler. The segmented control
 * and the slider report back through their Delegate callbacks, which store values under
 * searchGender, searchAgeFrom and searchAgeTo, the same keys willOpen reads. Most handlers pass
 * C.open a Conf whose configure sets requiresNavBar and builds an openLine from the window width,
 * fixed dp offsets and the current scroll offset. Logout and account deletion run only after
 * confirmation dialogs.
 */
package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.interfaces.LocationIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.vc.common.BrowserVC;
import com.jaltanor.appyou.views.controls.SegmentedControl;
import com.jaltanor.appyou.views.controls.Slider;
import com.jaltanor.appyou.views.controls.VerticalScrollView;

public class SettingsVC extends VC implements SegmentedControl.Delegate, Slider.Delegate, BrowserVC.Delegate {

  private VerticalScrollView scroll;

  @Override
  public void willOpen() {
    bckg(R.drawable.bckg_radar);

    // Kept in a field because every openLine below subtracts scroll.getScrollY(), so scroll must
    // be set here before any of those buttons can be tapped.
    scroll = (VerticalScrollView) view(R.id.scroll);

    // vip area
    if (ME.getVip() == Me.VIP_STATUS.NO_VIP) {
      tx(R.id.txVipStatus).setText(C.S(R.string.you_arent_vip));
      t(R.id.btGotoVip).setText(C.S(R.string.become_vip));
    } else {
      tx(R.id.txVipStatus).setText(C.S(R.string.you_are_vip));
      // Among VIP users only the MALE gender gets the status-info caption; any other gender has
      // the button hidden, although the click listener below is still attached.
      if (ME.getGender() == Person.Gender.MALE) {
        t(R.id.btGotoVip).setText(C.S(R.string.status_info));
      } else {
        t(R.id.btGotoVip).setVisibility(View.GONE);
      }
    }
    t(R.id.btGotoVip).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The VIP status is read again at click time. Non-VIP taps call M.leftMenuSelectItem(13);
        // all others pass ID.VIP_INFO to C.open.
        if (ME.getVip() == Me.VIP_STATUS.NO_VIP) {
          M.leftMenuSelectItem(13);
        } else {
          C.open(ID.VIP_INFO, new Conf() {
            @Override public void configure(VC vc) {
              vc.requiresNavBar = true;
              // On a window that is not large the x is three quarters of the width and the last
              // argument is half of it. For example, a width of 1080 gives Line(810, dp(75) -
              // scrollY, 540).
              if (!C.winLarge()) {
                vc.openLine = new Line(C.winWidth() * 3 / 4, C.dp(75) - scroll.getScrollY(), C.winWidth() / 2);
              } else {
                // On a large window the first 280 dp are left out, and the same ratios apply to
                // the remaining width vw. For example, width 2000 with dp(280) = 560 gives vw =
                // 1440 and Line(560 + 1080, ..., 720).
                int vw = C.winWidth() - C.dp(280);
                vc.openLine = new Line(C.dp(280) + vw * 3 / 4, C.dp(75) - scroll.getScrollY(), vw / 2);
              }
            }
          });
        }
      }
    });

    // search gender
    SegmentedControl seg = (SegmentedControl) v(R.id.segGender);
    seg.setTitles(new String[]{C.S(R.string.male), C.S(R.string.female), C.S(R.string.both)});
    // A stored searchGender wins over the default, which is the ordinal of ME.getGenderSearch().
    // The titles male, female, both must therefore keep that enum's order.
    seg.setSelected(AppSettings.getInt("searchGender", ME.getGenderSearch().ordinal()));
    seg.setDelegate(this);

    // search age
    txAge = tx(R.id.txAge);
    Slider sl = (Slider) v(R.id.sliderAge);
    sl.setDelegate(this);
    // Defaults are 18 to 50 when nothing is stored. txAge is assigned just above, before this
    // call, because sliderChanged writes into it.
    sl.setVal1WithVal2(AppSettings.getInt("searchAgeFrom", 18), AppSettings.getInt("searchAgeTo", 50));

    // location update
    t(R.id.btLocUpdate).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        touchLocUpdate();
      }
    });

    // about
    t(R.id.btImprint).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchAbout(0);
      }
    });
    t(R.id.btPriPol).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchAbout(1);
      }
    });
    t(R.id.btTerms).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchAbout(2);
      }
    });

    // facebook connect / feedback
    if (FaceIT.getAccessToken() == null) {
      // The connect button gets a listener only while FaceIT has no access token; otherwise the
      // whole row is hidden.
      t(R.id.btFbConnect).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          touchFBConnect();
        }
      });
    } else {
      view(R.id.rowFbConnect).setVisibility(View.GONE);
    }
    t(R.id.btFeedback).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchFeedback();
      }
    });

    // log out / delete account
    t(R.id.btLogOut).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchLogOut();
      }
    });
    t(R.id.btDeleteAccount).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        touchDeleteAccount();
      }
    });

    // developer tools / version
    if (C.SANDBOX_MODE) {
      // The history and console buttons are wired only when C.SANDBOX_MODE is true; otherwise
      // their vDeveloper container is hidden.
      t(R.id.btHistory).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          touchDevHistory();
        }
      });
      t(R.id.btConsole).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          touchDevConsole();
        }
      });
    } else {
      view(R.id.vDeveloper).setVisibility(View.GONE);
    }
    tx(R.id.txVersion).setText(C.appVerText());
  }

  @Override
  public void didBecomeActive() {
    M.defaultNavButtons();
  }

  @Override public void segmentChanged(SegmentedControl seg) {
    // Stores the segment index, not an enum value; willOpen passes it straight back to
    // setSelected.
    AppSettings.set("searchGender", seg.getSelected());
  }

  private TextView txAge;
  /**
   * The label updates on every change, shown as for example "25-40". The values are persisted only
   * when the drag ends.
   */
  @Override public void sliderChanged(Slider sl) {
    txAge.setText(String.format("%d-%d", sl.getVal1(), sl.getVal2()));
  }
  @Override public void sliderDragEnded(Slider sl) {
    // Intermediate drag positions never reach AppSettings; only the final pair is stored.
    AppSettings.set("searchAgeFrom", sl.getVal1());
    AppSettings.set("searchAgeTo", sl.getVal2());
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // location update
  // -------------------------------------------------------------------------------------------------------------------------------

  private LocationIT locIt;
  /**
   * Shows a loading caption, then starts a LocationIT request. locIt holds the request while it is
   * pending and is set back to null in both callbacks.
   */
  private void touchLocUpdate() {
    showLoading();
    captionLoading(C.S(R.string.refresh_location_prog));

    locIt = new LocationIT();
    locIt.getLocation(new LocationIT.Handler() {
      @Override public void location(double latitude, double longitude, boolean accurate) {
        // The accurate flag is not checked, so a fallback location is stored and sent like any
        // other.
        ME.setLocation(latitude, longitude);
        // Once the location is stored on ME, a SiteIT with UPDATE_USER_LOCATION is created. Its
        // finished callback hides the loading overlay whatever the Status is.
        new SiteIT(SiteIT.ACTION.UPDATE_USER_LOCATION) {
          @Override protected void finished(Status status) { hideLoading(); }
        };
        locIt = null;
      }
      @Override public void error() {
        // On error the overlay is hidden first, then the check_gps alert is shown.
        hideLoading();
        Alert.info(C.S(R.string.check_gps));
        locIt = null;
      }
    });
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // about
  // -------------------------------------------------------------------------------------------------------------------------------

  private void touchAbout(final int type) {
    BrowserVC.Params params = null;
    // type 0 is the imprint, 1 the privacy policy and 2 the terms; any other value leaves params
    // null.
    switch (type) {
      case 0: params = new BrowserVC.Params(C.S(R.string.imprint), "dn.service|cms|aboutUs.content_app"); break;
      case 1: params = new BrowserVC.Params(C.S(R.string.priv_pol), "dn.service|cms|privacy.content"); break;
      case 2: params = new BrowserVC.Params(C.S(R.string.tos), "dn.service|cms|tos.content"); break;
    }
    C.open(ID.BROWSER, params, new Conf() {
      @Override public void configure(VC vc) {
        vc.requiresNavBar = true;
        if (!C.winLarge()) {
          // On small windows x is the centre and y steps down dp(50) per type. For example, type 2
          // gives y = dp(405) + dp(100) - scrollY.
          vc.openLine = new Line(C.winWidth() / 2, C.dp(405) - scroll.getScrollY() + type * C.dp(50), C.winWidth());
        } else {
          int vw = C.winWidth() - C.dp(280);
          // On large windows the three links each take a third of vw, so x is 1/6, 3/6 or 5/6 of
          // vw past dp(280). For example, vw = 1440 and type 1 give x = dp(280) + 720 and a width
          // of 480.
          vc.openLine = new Line(C.dp(280) + (type * 2 + 1) * vw / 6, C.dp(355) - scroll.getScrollY(), vw / 3);
        }
      }
    });
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // fb connect
  // -------------------------------------------------------------------------------------------------------------------------------

  private void touchFBConnect() {
    // this is passed in the params; SettingsVC implements BrowserVC.Delegate, whose
    // browserDialogResult below handles the answer.
    C.open(ID.BROWSER, new BrowserVC.Params(C.S(R.string.connect_with_facebook), "local_cms.connect_fb_content", this), new Conf() {
      @Override public void configure(VC vc) {
        vc.requiresNavBar = true;
        if (!C.winLarge()) {
          vc.openLine = new Line(C.winWidth() / 2, C.dp(735) - scroll.getScrollY(), C.winWidth());
        } else {
          int vw = C.winWidth() - C.dp(280);
          vc.openLine = new Line(C.dp(280) + vw / 2, C.dp(585) - scroll.getScrollY(), vw);
        }
      }
    });
  }
  @Override public void browserDialogResult(boolean res) {
    // Only a true result calls C.load with MERGE_FACEBOOK; false does nothing.
    if (res) {
      C.load(C.LOAD_ACTION.MERGE_FACEBOOK);
    }
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // feedback
  // -------------------------------------------------------------------------------------------------------------------------------

  private void touchFeedback() {
    C.open(ID.FEEDBACK, new Conf() {
      @Override public void configure(VC vc) {
        vc.requiresNavBar = true;
        if (!C.winLarge()) {
          // Uses the same small/large split as the other rows, with the full width or the whole
          // vw, and the row's own dp offset.
          vc.openLine = new Line(C.winWidth() / 2, C.dp(635) - scroll.getScrollY(), C.winWidth());
        } else {
          int vw = C.winWidth() - C.dp(280);
          vc.openLine = new Line(C.dp(280) + vw / 2, C.dp(485) - scroll.getScrollY(), vw);
        }
      }
    });
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // log out / delete account
  // -------------------------------------------------------------------------------------------------------------------------------

  private void touchLogOut() {
    Alert.custom(C.S(R.string.confirm), C.S(R.string.logout_confirm), new String[]{
            C.S(R.string.no), C.S(R.string.yes)}, new Alert.ButtonHandler() {
      @Override public void action(int button) {
        // Button index 1 is "yes", matching the order of the titles array.
        if (button == 1) C.logOut();
      }
    });
  }
  private void touchDeleteAccount() {
    Alert.custom(C.S(R.string.confirm), C.S(R.string.delete_account_1), new String[]{C.S(R.string.no), C.S(R.string.yes)}, new Alert.ButtonHandler() {
      @Override public void action(int button) {
        if (button == 1) {
          // A second, text-style alert with one empty field follows the first "yes", so deletion
          // takes two confirmations.
          Alert.custom(C.S(R.string.confirm), C.S(R.string.delete_account_2), new String[]{C.S(R.string.cancel), C.S(R.string.delete_account)}, Alert.STYLE.TEXT, new String[]{""}, new Alert.ComplexHandler() {
            @Override public void action(int button, String[] textFields) {
              // Deletion needs the delete_account button (index 1) and typed text exactly equal to
              // delete_account_keyword; equals compares case-sensitively.
              if (button == 1 && textFields[0].equals(C.S(R.string.delete_account_keyword))) {
                C.load(C.LOAD_ACTION.DELETE_ACCOUNT);
              }
            }
          });
        }
      }
    });
  }

  // -------------------------------------------------------------------------------------------------------------------------------
  // developer tools (sandbox mode)
  // -------------------------------------------------------------------------------------------------------------------------------

  private void touchDevHistory() {
    C.open(ID.HISTORY, new Conf() {
      // The developer screens get only requiresNavBar and no openLine.
      @Override public void configure(VC vc) { vc.requiresNavBar = true; }
    });
  }
  private void touchDevConsole() {
    C.open(ID.CONSOLE, new Conf() {
      @Override public void configure(VC vc) { vc.requiresNavBar = true; }
    });
  }

}
