/*
 * Runs the loading screen that carries out one entry action chosen through loadAction before the
 * screen opens, then routes the user to the main screen or the info screen. Most actions follow
 * the same path: locIt fetches a location, a SiteIT request runs, and its progress and finished
 * callbacks step progBar and choose openMain on success or openInfo on failure. openMain waits on
 * MandatoryVersion and on checkVipStatus before opening the main screen after a short delay. Both
 * openMain and openInfo return early unless this screen is on top, so late or repeated callbacks
 * cannot navigate twice. firstLogin, siteIt and locIt are shared between the lifecycle methods and
 * these callbacks.
 */
package com.jaltanor.appyou.vc.entry;

import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.data.Product;
import com.jaltanor.appyou.data.Purchase;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.interfaces.LocationIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.InAppNotification;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.MandatoryVersion;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.controls.ProgBar;
import com.jaltanor.appyou.views.surfaces.main.LoadingAnimation;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoadVC extends VC {


  //---//---//---//---//---//---//---//---//---//
  //
  //  V A R S   &   I V A R S
  //
  //---//---//---//---//---//---//---//---//---//

  public C.LOAD_ACTION loadAction = C.LOAD_ACTION.NO_ACTION;

  private LoadingAnimation loadingAnimation;
  private TextView txInfo;
  private ProgBar progBar;

  /**
   * Visible only in sandbox mode, from just before a login request starts until that request's
   * finished callback hides it.
   */
  private T btCancel;

  /**
   * Built lazily in willOpen and didOpen and dropped in didClose, so each opening of this screen
   * gets a fresh one; the Facebook-switch branch also replaces it before a second location
   * request.
   */
  private LocationIT locIt;
  /**
   * Holds only the running login request so the cancel button can reach it; each login's finished
   * callback resets it to null.
   */
  private SiteIT siteIt;

  /**
   * Set only by the explicit login and register actions, not by AUTO_LOGIN. It decides whether a
   * Facebook id found on an email account is offered as a choice and whether openMain sends
   * UPDATE_DEVICE_TOKEN.
   */
  private boolean firstLogin;




  //---//---//---//---//---//---//---//---//---//
  //
  //  Life Cycle
  //
  //---//---//---//---//---//---//---//---//---//

  public void willOpen() {

    // Builds the static parts of the screen and wires the cancel button; the action itself waits
    // for didOpen.
    bckg(R.drawable.bckg_loading);

    loadingAnimation = (LoadingAnimation) v(R.id.animation);

    v(R.id.imLogo)
        .l(new double[]{V.TOP, -C.statusBarHeight()});
    tx(R.id.txVersion).setText(C.appVerText());
    txInfo = tx(R.id.txLoading);

    progBar = (ProgBar) view(R.id.progressBar);

    btCancel = t(R.id.btCancelAL);
    // Reads siteIt at tap time, cancels that request and then calls C.logOut.
    btCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        siteIt.cancel();
        C.logOut();
      }
    });

    loadingAnimation.start();

    if (locIt == null) {
      locIt = new LocationIT();
    }
  }


  /**
   * Login and register cases set firstLogin before starting. AUTO_LOGIN prefers Facebook when an
   * access token exists and otherwise uses stored data from Me.loadData. The other cases run their
   * action without setting firstLogin.
   */
  public void didOpen() {

    if (locIt == null) {
      locIt = new LocationIT();
    }

    switch (loadAction) {
      case LOGIN_USER_PASS:
        firstLogin = true;
        loginWithUserPass((Object[]) params);
        break;

      case LOGIN_FACEBOOK:
        firstLogin = true;
        loginWithFacebook();
        break;

      case REG_EMAIL:
        firstLogin = true;
        regWithUserPass();
        break;

      case REG_FACEBOOK:
        firstLogin = true;
        regWithFacebook();
        break;

      case MERGE_FACEBOOK:
        mergeFacebook();
        break;

      case AUTO_LOGIN:
        // If Me.loadData yields null, loginWithUserPass opens the info screen instead of logging
        // in.
        if (FaceIT.getAccessToken() != null) {
          loginWithFacebook();
        } else {
          loginWithUserPass(Me.loadData());
        }
        break;

      case DELETE_ACCOUNT:
        deleteAccount();
        break;

      case INFO:
        openInfo();
        break;

      case VIP_PURCHASE:
        vipPurchase();
        break;

      case VIP_RECHECK:
        vipRecheck();
        break;

      case SET_DEBUG:
        setDebugUser();
        break;

    }
  }


  /**
   * Dropping locIt here is what makes the next willOpen or didOpen build a new one.
   */
  public void didClose() {
    loadingAnimation.stop();
    locIt = null;
  }



  //---//---//---//---//---//---//---//---//---//---//---//---//
  //
  //  VC Communication - Line
  //
  //---//---//---//---//---//---//---//---//---//---//---//---//


  public Line progressLine() {
    // Uses the same values that openMain and openInfo build inline: centred horizontally, 80 dp
    // above the window bottom, with 200 dp as the last argument.
    return new Line(C.winWidth() / 2, C.winHeight() - C.dp(80.0f), C.dp(200.0f));
  }




  //---//---//---//---//---//---//---//---//---//
  //
  //  Login With Email Functions
  //
  //---//---//---//---//---//---//---//---//---//

  private void loginWithUserPass(Object[] credentials) {

    // Without credentials nothing can be sent, so the info screen opens. A non-null array needs at
    // least two elements, or reading the password throws.
    if (credentials == null) {
      openInfo();
      return;
    }

    // params: email, pass and, if found, location
    final List params = new List<>();
    params.add(credentials[0]);
    params.add(credentials[1]);

    txInfo.setText(C.S(R.string.refresh_location_prog));
    // Six steps: one is taken now for the location stage, the server request adds more through
    // progress(), and complete() ends the bar.
    progBar.load(6);
    progBar.step();

    // A location is optional. On success it becomes a third entry in params; on error only a
    // notification is shown. Either way, the login continues.
    locIt.getLocation(new LocationIT.Handler() {

      public void location(double latitude, double longitude, boolean precise) {
        params.add(new Person.Location(latitude, longitude));
        login();
      }

      public void error() {
        new InAppNotification(C.S(R.string.gps_update_unavailable));
        login();
      }

      private void login() {
        txInfo.setText(C.S(R.string.logging_in));
        if (C.SANDBOX_MODE) btCancel.setVisibility(View.VISIBLE);

        siteIt = new SiteIT(SiteIT.ACTION.LOGIN_USER_PASS, params) {

          protected void progress() {
            progBar.step();
          }

          protected void finished(Status status) {

            progBar.complete();
            btCancel.setVisibility(View.GONE);
            // Cleared so the cancel button no longer refers to a request that has finished.
            siteIt = null;

            if (status.isOk()) {
              // The server reports a Facebook id on this email account. On an explicit login the
              // user picks between email and Facebook; on an auto-login the id is marked ignored
              // without asking.
              if (ME.getFbIdServer() != null) {
                if (firstLogin) {
                  String optChoose = C.S(R.string.choose);
                  String optContinue = C.S(R.string.cont);
                  String optFacebook = C.S(R.string.logging_in_facebook);

                  Alert.custom(optChoose, C.S(R.string.has_facebook_id),
                      new String[]{optContinue, optFacebook},
                      new Alert.ButtonHandler() {
                        public void action(int index) {
                          // Index 0 is the first button, continue with email; any other index
                          // switches to the Facebook login.
                          if (index == 0) {
                            ME.setFbIdServer(null); // mark as ignored
                            openMain("Login", "Email");
                          } else {
                            // force to logout and use facebook instead
                            Me.logout();
                            // Local account data is cleared before the Facebook login, so the
                            // email session is not kept.
                            Me.deleteData();
                            locIt = new LocationIT(); // the email login used up the last one
                            loginWithFacebook();
                          }
                        }
                      });

                } else {
                  ME.setFbIdServer(null); // mark as ignored
                  openMain("Login", "Email");
                }
              } else {
                openMain("Login", "Email");
              }
              // Returns so a successful login never reaches openInfo below.
              return;

            } else if (status.isCustomError(
                Status.CUSTOM_ERROR.CREDENTIALS_WRONG)) {
              // Only wrong credentials get an alert; every failure, with or without an alert, ends
              // on the info screen.
              Alert.custom(
                  C.S(R.string.login_failed), C.S(R.string.invalid_credentials));
            }

            openInfo();
          }
        };
      }
    });
  }


  /**
   * Same location-then-request pattern as the email login, but it first needs a Facebook login and
   * sends the Facebook user id and access token instead of an email and password.
   */
  private void loginWithFacebook() {

    txInfo.setText(C.S(R.string.connect_facebook));
    new FaceIT(FaceIT.ACTION.LOGIN) {

      protected void handler(Status status, Object data) {

        if (status.isOk()) {
          txInfo.setText(C.S(R.string.refresh_location_prog));
          progBar.load(6);
          progBar.step();

          final List params = new List<>();
          params.add(FaceIT.getUserId());
          params.add(FaceIT.getAccessToken());

          locIt.getLocation(new LocationIT.Handler() {

            public void location(double latitude, double longitude, boolean precise) {
              params.add(new Person.Location(latitude, longitude));
              login();
            }

            public void error() {
              new InAppNotification(C.S(R.string.gps_update_unavailable));
              login();
            }

            private void login() {
              txInfo.setText(C.S(R.string.logging_in));
              if (C.SANDBOX_MODE) btCancel.setVisibility(View.VISIBLE);

              siteIt = new SiteIT(SiteIT.ACTION.LOGIN_FACEBOOK, params) {

                protected void progress() {
                  progBar.step();
                }

                protected void finished(Status status) {
                  progBar.complete();
                  btCancel.setVisibility(View.GONE);
                  siteIt = null;

                  if (status.isOk()) {
                    openMain("Login", "Facebook");
                    return;

                  } else if (status.isCustomError(
                      Status.CUSTOM_ERROR.CREDENTIALS_WRONG)) {
                    // The server rejecting these Facebook credentials leads into
                    // registerWithFacebook, so a Facebook user with no server account goes on to
                    // registration.
                    registerWithFacebook();
                    return;
                  }

                  openInfo();
                }
              };
            }
          });
          return;
        }

        // on login failed
        openInfo();
      }
    };
  }


  /**
   * Starts a new local account with Me.login(null), copies the Facebook profile fields into it,
   * then fetches the profile picture. Only when the picture arrives does the register screen open
   * with the FACEBOOK type; a failed picture request opens the info screen.
   */
  private void registerWithFacebook() {

    new FaceIT(FaceIT.ACTION.GET_ME) {

      protected void handler(Status status, Object data) {

        Me.login(null);

        FaceIT.FaceMe me = (FaceIT.FaceMe) data;
        ME.setGender(me.gender);
        ME.setBirthdate(me.birthday);
        ME.setEmail(me.email);
        ME.setIntroduction(me.introduction);
        ME.setCountry(me.country);

        new FaceIT(FaceIT.ACTION.GET_MY_PIC) {
          protected void handler(Status status, Object picture) {

            if (status.isOk()) {
              ME.getPics().add((Img) picture);
              C.open(VC.ID.REGISTER, RegisterVC.RegType.FACEBOOK, new VC.Conf() {
                public void configure(VC vc) {
                  vc.requiresNavBar = true;
                  vc.openLine = progressLine();
                }
              });
              return;
            }

            openInfo();
          }
        };
      }
    };
  }




  //---//---//---//---//---//---//---//---//---//---//---//---//---//
  //
  //  Complete Registration
  //
  //---//---//---//---//---//---//---//---//---//---//---//---//---//


  private void regWithUserPass() {

    // Five steps, with the first used for the location. Registration cannot go on without a
    // location, so a GPS error leaves a waiting message instead of calling regAction.
    txInfo.setText(C.S(R.string.refresh_location_prog));
    progBar.load(5);
    progBar.step();

    locIt.getLocation(new LocationIT.Handler() {
      public void location(double latitude, double longitude, boolean precise) {
        // If the local account no longer exists when the location arrives, the registration is
        // dropped.
        if (!Me.exists()) return;
        ME.setLocation(latitude, longitude);
        regAction(SiteIT.ACTION.REGISTER_EMAIL, "Email");
      }

      public void error() {
        C.waitFor(C.S(R.string.check_gps));
      }
    });
  }


  /**
   * A location that is already stored skips the GPS request, so the bar gets 4 steps instead of 5
   * because there is no location step.
   */
  private void regWithFacebook() {

    if (ME.getLocation() != null) {
      progBar.load(4);
      regAction(SiteIT.ACTION.REGISTER_FACEBOOK, "Facebook");

    } else {
      txInfo.setText(C.S(R.string.refresh_location_prog));
      progBar.load(5);
      progBar.step();

      locIt.getLocation(new LocationIT.Handler() {

        public void location(double latitude, double longitude, boolean precise) {
          ME.setLocation(latitude, longitude);
          regAction(SiteIT.ACTION.REGISTER_FACEBOOK, "Facebook");
        }

        public void error() {
          C.waitFor(C.S(R.string.check_gps));
        }
      });
    }
  }


  /**
   * Shared last step of both registrations. The progress argument is used only as the second label
   * passed to openMain, e.g. "Register", "Email".
   */
  private void regAction(SiteIT.ACTION action, final String progress) {

    txInfo.setText(C.S(R.string.registering));

    new SiteIT(action) {

      protected void progress() {
        progBar.step();
      }

      protected void finished(Status status) {
        progBar.complete();
        if (status.isOk()) {
          openMain("Register", progress);
        } else {
          openInfo();
        }
      }
    };
  }




  //---//---//---//---//---//---//---//---//---//
  //
  //  Merge Facebook Functions
  //
  //---//---//---//---//---//---//---//---//---//

  private void mergeFacebook() {

    // Logs in to Facebook and asks the server to link it to the current account. Every result ends
    // in openMain, labelled Completed or Failed, so the existing account stays usable.
    txInfo.setText(C.S(R.string.connect_facebook));
    new FaceIT(FaceIT.ACTION.LOGIN) {

      protected void handler(Status status, Object data) {
        if (status.isOk()) {
          progBar.load(1);

          new SiteIT(SiteIT.ACTION.CONNECT_FACEBOOK) {

            protected void progress() {
              progBar.step();
            }

            protected void finished(Status status) {
              progBar.complete();
              if (status.isOk()) {
                openMain("Merge Account", "Completed");

              } else {
                // The Facebook account is already registered elsewhere. After any server failure
                // the Facebook session is logged out so it does not stay linked.
                if (status.isCustomError(
                    Status.CUSTOM_ERROR.CREDENTIALS_WRONG)) {
                  Alert.error(C.S(R.string.facebook_reg_with_other));
                }
                new FaceIT(FaceIT.ACTION.LOGOUT);
                openMain("Merge Account", "Failed");
              }
            }
          };

        } else {
          openMain("Merge Account", "Failed");
        }
      }
    };
  }




  //---//---//---//---//---//---//---//---//---//
  //
  //  Delete Account Functions
  //
  //---//---//---//---//---//---//---//---//---//

  private void deleteAccount() {

    // On success the user is told and logged out. On failure the app opens the main screen again,
    // labelled as a Facebook or email login depending on whether a Facebook token exists.
    txInfo.setText(C.S(R.string.delete_account_process));

    new SiteIT(SiteIT.ACTION.DELETE_ACCOUNT) {

      protected void finished(Status status) {
        if (status.isOk()) {
          Alert.info(C.S(R.string.delete_account_ready));
          C.logOut();
        } else {
          openMain("Login", (FaceIT.getAccessToken() != null) ? "Facebook" : "Email");
        }
      }
    };
  }




  //---//---//---//---//---//---//---//---//---//
  //
  //  V I P   Functions
  //
  //---//---//---//---//---//---//---//---//---//

  private void vipPurchase() {

    // Two steps: one for the store transaction and one for the server confirmation. params must
    // hold a Product here, or the cast on the next call fails.
    txInfo.setText(C.S(R.string.vip_purchase_process));
    progBar.load(2);
    progBar.step();

    Purchase.transaction((Product) params, new Purchase.TransactionDelegate() {
      public void success(Purchase purchase) {
        progBar.step();

        new SiteIT(SiteIT.ACTION.BECOME_VIP, purchase) {
          protected void finished(com.jaltanor.appyou.utils.Status status) {
            progBar.complete();
            if (status.isOk()) {
              // VIP is set locally only after the server accepts the purchase.
              ME.setVip(Me.VIP_STATUS.ANDROID_VIP);
              openMain("VIP Purchase", "Completed");

            } else {
              Alert.info(C.S(R.string.vip_purchase_failed));
              openMain("VIP Purchase", "Failed");
            }
          }
        };
      }

      public void cancelled() {
        progBar.complete();
        openMain("VIP Purchase", "Cancelled");
      }

      public void error(Exception e) {
        progBar.complete();
        // Sandbox builds show the exception text; release builds show only the generic failure
        // message.
        if (!C.SANDBOX_MODE) {
          Alert.info(C.S(R.string.vip_purchase_failed));
        } else {
          Alert.info(C.SF("Purchase exception: %s", e.toString()));
        }
        openMain("VIP Purchase", "Failed");
      }
    });
  }


  /**
   * No work happens here; openMain runs checkVipStatus, which compares the latest subscription
   * with the stored VIP state.
   */
  private void vipRecheck() {
    txInfo.setText(C.S(R.string.vip_recheck_process));
    openMain("VIP Recheck", "RecheckDuringRunning");
  }




  //---//---//---//---//---//---//---//---//---//---//---//---//
  //
  //  Developer Only - Set Debug User
  //
  //---//---//---//---//---//---//---//---//---//---//---//---//

  private void setDebugUser() {

    // The fixed English text and the single-step bar are used only on this path. On success the
    // name gets a " (DEBUG)" suffix, and the endsWith check keeps it from being added twice.
    txInfo.setText("Making user Debugger ...");
    progBar.load(1);
    progBar.step();

    new SiteIT(SiteIT.ACTION.SET_USER_DEBUG) {
      protected void finished(Status status) {
        if (status.isOk()) {
          String name = ME.getName();
          if (!name.endsWith("(DEBUG)")) {
            ME.setName(C.SF("%s (DEBUG)", name));
          }
          openMain("Login", (FaceIT.getAccessToken() != null) ? "Facebook" : "Email");
        } else {
          openMain("Set Debug User", "Failed");
        }
      }
    };
  }




  //---//---//---//---//---//---//---//---//---//
  //
  //  Opening Actions
  //
  //---//---//---//---//---//---//---//---//---//

  private boolean checkVipStatus(final String... action) {

    // Returns true when openMain may continue. Purchase.load returning true means purchases are
    // still loading, so the delegate calls openMain again later. Otherwise a subscription with no
    // local VIP sends UPDATE_VIP, and ANDROID_VIP with no subscription sends CANCEL_VIP. Neither
    // request is awaited, and both branches return true at once.
    if (!Purchase.load(new Purchase.Delegate() {
      public void finished() {
        openMain(action);
      }
    })) {

      Purchase sub = Purchase.getLatestSub();

      // --- Check latest subscription
      if (sub != null) {
        if (ME.isVip() == false) {

          // needs to update server VIP status
          new SiteIT(SiteIT.ACTION.UPDATE_VIP, sub) {
            protected void finished(com.jaltanor.appyou.utils.Status status) {

              // Wrong credentials on the update are ignored; any other failure shows an alert in
              // sandbox builds, or else reports the action and quits the app once reporting
              // finishes.
              if (status.isCustomError(
                  com.jaltanor.appyou.utils.Status.CUSTOM_ERROR.CREDENTIALS_WRONG)) {
                return;

              } else if (status.isOk()) {
                ME.setVip(Me.VIP_STATUS.ANDROID_VIP);
              } else {
                String action = "HACKING_ACTION - VipStatus";
                if (C.SANDBOX_MODE) {
                  Alert.info(action);
                } else {
                  StatsIT.reportException(action, new StatsIT.Handler() {
                    public void finished() {
                      C.quitNow();
                    }
                  });
                }
              }
            }
          };
        }

        // --- VIP status is valid ---
        return true;
      }

      // --- Terminate subscription
      if (ME.getVip() == Me.VIP_STATUS.ANDROID_VIP) {

        // ... needs to update server VIP status
        new SiteIT(SiteIT.ACTION.CANCEL_VIP) {

          protected void finished(com.jaltanor.appyou.utils.Status status) {

            if (status.isOk()) {
              ME.setVip(Me.VIP_STATUS.NO_VIP);

            } else {
              String action = "HACKING_ACTION - VipStatus";
              if (C.SANDBOX_MODE) {
                Alert.info(action);
              } else {
                StatsIT.reportException(action, new StatsIT.Handler() {
                  public void finished() {
                    C.quitNow();
                  }
                });
              }
            }
          }
        };
      }

      // -- VIP status is valid
      return true;
    }

    // -- purchases still loading, the delegate calls openMain() again when done
    return false;
  }


  /**
   * MandatoryVersion progress 0 retries every 1000 ms, 2 stops without opening anything, and any
   * other value goes on to the VIP check. Only action[0] and action[1] are used, so callers pass
   * exactly two labels.
   */
  private void openMain(final String... action) {

    // avoiding potential multiple call of openMain()
    if (C.topVC() != VC.ID.LOAD) {
      return;
    }

    switch (MandatoryVersion.getProgress()) {
      case 0:
        // check again in a second
        C.runDelayed(1000, new Runnable() {
          public void run() {
            openMain(action[0], action[1]);
          }
        });
        return;

      case 2:
        return;

      default:
        // A false result means purchases are still loading; the Purchase delegate calls openMain
        // again with the same labels.
        if (checkVipStatus(action) == false) return; // not ready yet
        break;
    }

    // Normally this should never happen, but...
    if (C.vcIsOpen(VC.ID.MAIN)) {
      if (C.SANDBOX_MODE) {
        Alert.info("Main opened multiple times! Please check console!");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Exception().printStackTrace(pw);
        C.LOG("MAIN OPEN MULTIPLE TIMES!\n%s\n", sw.toString());
      }
      return;
    }

    txInfo.setText(C.S(R.string.ok));
    InAppNotification.hideAll();

    // Only explicit logins and registrations send the device token; auto-login and other actions
    // skip it.
    if (firstLogin) {
      // only once
      new SiteIT(SiteIT.ACTION.UPDATE_DEVICE_TOKEN);
    }

    StatsIT.reportProcess(action[0], action[1]);
    // The stats report is sent first, then the main screen opens after 200 ms with a nav bar and
    // the same line as progressLine.
    C.runDelayed(200, new Runnable() {
      public void run() {
        C.open(VC.ID.MAIN, new VC.Conf() {
          public void configure(VC vc) {
            vc.requiresNavBar = true;
            vc.openLine = new Line(C.winWidth() / 2, C.winHeight() - C.dp(80.0f), C.dp(200.0f));
          }
        });
      }
    });
  }


  /**
   * Opens the info screen without a nav bar, using the same line values as progressLine. Like
   * openMain, it does nothing unless this screen is on top.
   */
  private void openInfo() {
    if (C.topVC() != VC.ID.LOAD) {
      return; // avoid potential multiple call of openInfo()
    }

    C.open(VC.ID.INFO, new VC.Conf() {
      public void configure(VC vc) {
        vc.openLine = new Line(C.winWidth() / 2, C.winHeight() - C.dp(80.0f), C.dp(200.0f));
      }
    });
  }


}
