/*
 * Shows screens as animated popups or as full-window views. create picks a subclass and layout for
 * each ID. open wraps the layout in a popup with an overlay, shadow and background, then grows it
 * from the rectangle of openLine to frame; close runs that in reverse and removes the views. The
 * static animating flag is shared by every controller, so an open or close waits in 500 ms retries
 * while any other open or close runs, whereas resize checks only this controller's own state. When
 * frame covers the whole window, the layout leaves the popup and becomes a direct child of
 * C.layout(); it is put back before any close or resize.
 */
package com.jaltanor.appyou.base;

import android.view.View;
import android.widget.RelativeLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.others.Rect;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.vc.common.BrowserVC;
import com.jaltanor.appyou.vc.common.ImageCropVC;
import com.jaltanor.appyou.vc.common.WaitVC;
import com.jaltanor.appyou.vc.dev.ConsoleVC;
import com.jaltanor.appyou.vc.dev.HistoryVC;
import com.jaltanor.appyou.vc.entry.InfoVC;
import com.jaltanor.appyou.vc.entry.LoadVC;
import com.jaltanor.appyou.vc.entry.LoginVC;
import com.jaltanor.appyou.vc.entry.PassRecoveryVC;
import com.jaltanor.appyou.vc.entry.RegChoiceVC;
import com.jaltanor.appyou.vc.entry.RegisterVC;
import com.jaltanor.appyou.vc.entry.UpdateVC;
import com.jaltanor.appyou.vc.games.MemoryVC;
import com.jaltanor.appyou.vc.games.TetrisVC;
import com.jaltanor.appyou.vc.main.CityVC;
import com.jaltanor.appyou.vc.main.FbAlbumsVC;
import com.jaltanor.appyou.vc.main.FbPhotosVC;
import com.jaltanor.appyou.vc.main.FeedbackVC;
import com.jaltanor.appyou.vc.main.ListingsVC;
import com.jaltanor.appyou.vc.main.MatchVC;
import com.jaltanor.appyou.vc.main.MessageVC;
import com.jaltanor.appyou.vc.main.ProfileEditVC;
import com.jaltanor.appyou.vc.main.ProfileVC;
import com.jaltanor.appyou.vc.main.RadarVC;
import com.jaltanor.appyou.vc.main.SearchVC;
import com.jaltanor.appyou.vc.main.SettingsVC;
import com.jaltanor.appyou.vc.main.SpeedVC;
import com.jaltanor.appyou.vc.main.VipInfoVC;
import com.jaltanor.appyou.vc.main.VipVC;

public class VC extends LC {

    /**
     * Callback that receives the controller once an open, close or resize has finished.
     */
    public abstract static class Handler {
        public abstract void action(VC viewController);
    }

    public abstract static class Conf {
        public boolean parentSet;
        public abstract void configure(VC vc);
    }

    /**
     * State of this instance only; unlike the static animating flag it also records RESIZING,
     * which resize and close check.
     */
    private enum ANIMATION { NO, OPENING, CLOSING, RESIZING }

    // ID
    public enum ID {
        LOAD, WAIT, INFO, LOGIN, REG_CHOICE, REGISTER, PASS_RECOVERY, UPDATE,
        MAIN, MENU_LEFT, MENU_RIGHT,
        PROFILE, RADAR, SPEED, SEARCH, LISTINGS, VIP, SETTINGS, PROFILE_PARTNER, PROFILE_EDIT,
        MESSAGE, VIP_INFO, MATCH, BROWSER, IMAGE_CROP, FB_ALBUM, FB_PHOTOS, CITY,
        IMAGE_UPLOAD, FEEDBACK, TETRIS, MEMORY, HISTORY, CONSOLE
    }

    // Static properties
    private static boolean animating;
    /**
     * Set to the layout only while switchFullSize moves it between parents, and null otherwise.
     */
    public static View viewMoving;

    // Instance properties
    public Handler closedHandler;
    public Handler openedHandler;
    public Handler closingHandler;
    public ID id;
    /**
     * Start of the open animation and end of the close animation, turned into a rectangle by
     * toRect.
     */
    public Line openLine;
    /**
     * Moves every computed popup rectangle down by C.navBarHeight(), and in full-size mode moves
     * the layout's top down as well.
     */
    public boolean requiresNavBar;
    /**
     * Makes switchFullSize return at once, so the layout stays inside the popup even when frame
     * covers the window.
     */
    public boolean noFullSize;
    /**
     * The overlay is still added, but it gets no click listener, so taps outside the popup never
     * reach touchOutside.
     */
    public boolean noOverlay;
    public boolean navButtonsEnabled = true;
    /**
     * Target position and size of the layout. The popup is drawn 21 dp larger on every side, and a
     * frame of exactly (0, 0, winWidth, winHeight) switches to full-size mode.
     */
    public Rect frame;
    public VC childVC;
    public Object params;

    // Private properties
    private ANIMATION animation;
    private boolean fullSize;
    private V overlay;
    private V contentView;
    /**
     * Stays null for a controller that was only put into the hierarchy and never opened;
     * removeViews relies on that.
     */
    private RelativeLayout popup;

    // Creates view controller
    public static VC create(ID id) {
        VC vc = null;
        int layout = 0;

        // PROFILE and PROFILE_PARTNER build the same class with the same layout; only the id set
        // below tells them apart.
        switch(id) {
            case LOAD:           vc = new LoadVC();          layout = R.layout.vc_loading;       break;
            case WAIT:           vc = new WaitVC();          layout = R.layout.vc_wait;          break;
            case INFO:           vc = new InfoVC();          layout = R.layout.vc_info;          break;
            case LOGIN:          vc = new LoginVC();         layout = R.layout.vc_login;         break;
            case REG_CHOICE:     vc = new RegChoiceVC();     layout = R.layout.vc_reg_choice;    break;
            case REGISTER:       vc = new RegisterVC();      layout = R.layout.vc_register;      break;
            case PASS_RECOVERY:  vc = new PassRecoveryVC();  layout = R.layout.vc_pass_recovery; break;
            case UPDATE:         vc = new UpdateVC();        layout = R.layout.vc_update;        break;
            case MAIN:           vc = new M();               layout = R.layout.vc_main;          break;
            case PROFILE:        vc = new ProfileVC();       layout = R.layout.vc_profile;       break;
            case RADAR:          vc = new RadarVC();         layout = R.layout.vc_radar;         break;
            case SPEED:          vc = new SpeedVC();         layout = R.layout.vc_speed;         break;
            case SEARCH:         vc = new SearchVC();        layout = R.layout.vc_search;        break;
            case LISTINGS:       vc = new ListingsVC();      layout = R.layout.vc_listings;      break;
            case VIP:            vc = new VipVC();           layout = R.layout.vc_vip;           break;
            case SETTINGS:       vc = new SettingsVC();      layout = R.layout.vc_settings;      break;
            case PROFILE_PARTNER:vc = new ProfileVC();       layout = R.layout.vc_profile;       break;
            case PROFILE_EDIT:   vc = new ProfileEditVC();   layout = R.layout.vc_profile_edit;  break;
            case MESSAGE:        vc = new MessageVC();       layout = R.layout.vc_message;       break;
            case VIP_INFO:       vc = new VipInfoVC();       layout = R.layout.vc_vip_info;      break;
            case MATCH:          vc = new MatchVC();         layout = R.layout.vc_match;         break;
            case BROWSER:        vc = new BrowserVC();       layout = R.layout.vc_browser;       break;
            case IMAGE_CROP:     vc = new ImageCropVC();     layout = R.layout.vc_image_crop;    break;
            case FB_ALBUM:       vc = new FbAlbumsVC();      layout = R.layout.vc_fb_albums;     break;
            case FB_PHOTOS:      vc = new FbPhotosVC();      layout = R.layout.vc_fb_photos;     break;
            case CITY:           vc = new CityVC();          layout = R.layout.vc_city;          break;
            case FEEDBACK:       vc = new FeedbackVC();      layout = R.layout.vc_feedback;      break;
            case TETRIS:         vc = new TetrisVC();        layout = R.layout.vc_tetris;        break;
            case MEMORY:         vc = new MemoryVC();        layout = R.layout.vc_memory;        break;
            case HISTORY:        vc = new HistoryVC();       layout = R.layout.vc_history;       break;
            case CONSOLE:        vc = new ConsoleVC();       layout = R.layout.vc_console;       break;
        }

        vc.id = id;

        vc.layoutLoad(layout);
        // An empty click listener makes the root layout clickable, so taps on its empty areas are
        // consumed instead of reaching the overlay or the views beneath.
        vc.layout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { } });

        return vc;
    }

    public void didOpen(){}
    public void willOpen(){}
    public void didClose(){}
    public boolean back() { return false; }

    // Put to view hierarchy (not visible)
    public void put(boolean onBottom) {

        // Index 0 puts the layout behind the container's existing children; otherwise it is
        // appended on top of them.
        if (onBottom)
            C.layout().addView(layout, 0);
        else
            C.layout().addView(layout);

        l(V.SIZE, V.MATCH_PARENT);
    }

    // Open (show) controller
    public void open(final Handler handler) {
        // animating is static, so an open or close in progress on any controller delays this one,
        // retried every 500 ms until the flag clears.
        if (animating) {
            C.runDelayed(500, new Runnable() {
                public void run() {
                    open(handler);
                }
            });
            return;
        }

        animation = ANIMATION.OPENING;
        animating = true;

        // Overlay
        overlay = new V(C.activity());
        overlay.setBackgroundColor(C.CLEAR);

        if (!noOverlay) {
            overlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!animating)
                        touchOutside();
                }
            });
        }

        // Added before the popup, the overlay lies beneath it and takes taps anywhere outside it.
        C.layout().addView(overlay);
        overlay.l(new double[] { V.SIZE, V.MATCH_PARENT });

        popup = new RelativeLayout(C.activity());
        popup.setBackgroundColor(C.CLEAR);

        // Shadow
        final V shadow = new V(C.activity());
        shadow.setBckg(Img.create(R.drawable.shadow, Img.TYPE_NINE_PATCH));
        popup.addView(shadow);
        shadow.l(new double[] { V.SIZE, V.MATCH_PARENT });

        // Background
        V bckg = new V(C.activity());
        bckg.setBackgroundColor(C.LIGHT_GRAY);
        popup.addView(bckg);
        // The shadow spans the whole popup while the background and layout get insets of 20 and 21
        // dp, matching the 21 dp by which toRect enlarges frame on each side.
        bckg.l(new double[] { V.SIZE, V.MATCH_PARENT, V.INSET, C.dp(20) });

        // Set view
        popup.addView(layout);
        l(V.SIZE, V.MATCH_PARENT, V.INSET, C.dp(21));

        // Add to display
        C.layout().addView(popup);

        // Begin animation
        final Rect fromRect = openLine.toRect(C.dp(43), C.dp(40));
        // The popup starts at the rectangle derived from openLine, so it appears to grow out of
        // that line.
        popupResize(fromRect);

        // Example: frame (100, 200, 300, 400) with C.dp(21) returning 21 gives (79, 179, 342,
        // 442), so a 21 dp inset lands the layout exactly on frame.
        final Rect toRect = new Rect(
                frame.x - C.dp(21),
                frame.y - C.dp(21),
                frame.width + C.dp(42),
                frame.height + C.dp(42));

        if (requiresNavBar)
            toRect.y += C.navBarHeight();

        // The animation starts only after the popup has been laid out at its start rectangle.
        V.onLayout(popup, new V.OnLayoutHandler() {
            public void action() {
                // A transparent view is added on top of everything for the length of the animation
                // and removed in finished().
                final V animBlocker = new V(C.activity());
                animBlocker.setBackgroundColor(C.CLEAR);
                animBlocker.setTouchHandler(new V.TouchHandler(true));
                C.layout().addView(animBlocker);
                animBlocker.l(new double[] { V.SIZE, V.MATCH_PARENT });

                new Anim(0, 1, 500, Anim.Ease.OUT) {
                    protected void update(float p) {
                        popupResize(fromRect, toRect, p);
                    }
                    protected void finished() {
                        C.layout().removeView(animBlocker);
                        if (frame.x == 0 && frame.y == 0 && frame.width == C.winWidth() && frame.height == C.winHeight())
                            switchFullSize(true);
                        // The flags are cleared before the handler runs, so the handler can open
                        // or close another controller at once, without the 500 ms retry.
                        animation = ANIMATION.NO;
                        animating = false;
                        if (handler != null)
                            handler.action(VC.this);
                    }
                };
            }
        });
    }

    // Close (hide) controller (0.5 secs)
    public void close(final Handler handler) {
        // A close on a controller that is already closing is dropped, not queued. This check comes
        // before the animating check, so it never loops on retries.
        if (animation == ANIMATION.CLOSING)
            return;

        if (animating) {
            C.runDelayed(500, new Runnable() {
                public void run() {
                    close(handler);
                }});
            return;
        }

        animation = ANIMATION.CLOSING;
        animating = true;

        // Full-size mode is left first so that the popup exists again and can be animated.
        if (fullSize)
            switchFullSize(false);

        final V animBlocker = new V(C.activity());
        animBlocker.setBackgroundColor(C.CLEAR);
        animBlocker.setTouchHandler(new V.TouchHandler(true));
        C.layout().addView(animBlocker);
        animBlocker.l(new double[] { V.SIZE, V.MATCH_PARENT });

        // The names are inverted: Anim runs from 1 to 0, so popupResize starts at fromRect2 (the
        // frame) and ends at fromRect (the openLine rectangle), built here with C.navBarHeight()
        // where open uses C.dp(43).
        final Rect fromRect = openLine.toRect(C.navBarHeight(), C.dp(40));
        final Rect fromRect2 = new Rect(
                frame.x - C.dp(21),
                frame.y - C.dp(21),
                frame.width + C.dp(42),
                frame.height + C.dp(42));

        if (requiresNavBar)
            fromRect2.y += C.navBarHeight();

        new Anim(1, 0, 500, Anim.Ease.INOUT) {
            protected void update(float p) {
                popupResize(fromRect, fromRect2, p);
            }
            protected void finished() {
                removeViews();
                C.layout().removeView(animBlocker);
                // The handler runs while animating is still true, so any open or close it starts
                // is retried 500 ms later.
                if (handler != null)
                    handler.action(VC.this);
                animation = ANIMATION.NO;
                animating = false;
            }
        };
    }

    public void fade() {
        // Alpha goes from 1 to 0 over 300 ms and no views are removed. In full-size mode the
        // layout itself fades, because the popup has already been detached.
        new Anim(1, 0, 300) {
            protected void update(float p) {
                if (fullSize)
                    layout.setAlpha(p);
                else
                    popup.setAlpha(p);
            }
        };
    }

    // Destroy
    public void destroy() {
        removeViews();
    }

    // Reimplement
    public void touchOutside() {
        // Default reaction to a tap on the overlay; subclasses may replace it.
        C.close(this);
    }

    // Resize controller
    public void resize(final int x, final int y, final int w, final int h, final int duration, final Handler handler) {
        // resize looks only at this controller's animation field, never sets the static animating
        // flag, and returns while closing.
        if (animation == ANIMATION.CLOSING)
            return;

        // While opening or resizing, the call is retried every 500 ms.
        if (animation != ANIMATION.NO) {
            C.runDelayed(500, new Runnable() {
                public void run() {
                    resize(x, y, w, h, duration, handler);
                }});
            return;
        }

        animation = ANIMATION.RESIZING;

        if (fullSize)
            switchFullSize(false);

        Rect fromRect = new Rect(
                frame.x - C.dp(21),
                frame.y - C.dp(21),
                frame.width + C.dp(42),
                frame.height + C.dp(42));

        // frame is replaced before animating, so the full-size check below and any later close use
        // the new value.
        frame = new Rect(x, y, w, h);

        Rect toRect = new Rect(
                frame.x - C.dp(21),
                frame.y - C.dp(21),
                frame.width + C.dp(42),
                frame.height + C.dp(42));

        if (requiresNavBar) {
            fromRect.y += C.navBarHeight();
            toRect.y += C.navBarHeight();
        }

        // A duration of zero or less jumps straight to toRect and calls the handler synchronously.
        if (duration > 0) {
            new Anim(0, 1, duration, Anim.Ease.INOUT) {
                protected void update(float p) {
                    popupResize(fromRect, toRect, p);
                }
                protected void finished() {
                    if (frame.x == 0 && frame.y == 0 && frame.width == C.winWidth() && frame.height == C.winHeight())
                        switchFullSize(true);
                    animation = ANIMATION.NO;
                    if (handler != null)
                        handler.action(VC.this);
                }
            };
        }
        else {
            popupResize(toRect);
            if (frame.x == 0 && frame.y == 0 && frame.width == C.winWidth() && frame.height == C.winHeight())
                switchFullSize(true);
            animation = ANIMATION.NO;
            if (handler != null)
                handler.action(this);
        }
    }

    public void resize(int x, int y, int w, int h, int duration) {
        resize(x, y, w, h, duration, null);
    }

    public void pan(int x, int duration, Handler handler) {
        // Moves horizontally to x and keeps y, width and height.
        resize(x, frame.y, frame.width, frame.height, duration, handler);
    }

    public boolean fullSize() {
        return fullSize;
    }

    public static boolean animationInProgress() {
        return animating;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void didBecomeActive() {
    }

    // Private
    private void popupResize(Rect rect) {
        V.l(popup, new double[] { V.LEFT, rect.x, V.TOP, rect.y, V.RIGHT, rect.rightMargin(), V.BOTTOM, rect.bottomMargin() });
    }

    /**
     * Linear interpolation of left, top, right margin and bottom margin: 0 gives fromRect and 1
     * gives toRect; e.g. fromRect.x 10, toRect.x 50 and position 0.5 give 10 - (-40 * 0.5) = 30.
     */
    private void popupResize(Rect fromRect, Rect toRect, float position) {
        float x = fromRect.x - (fromRect.x-toRect.x)*position;
        float y = fromRect.y - (fromRect.y-toRect.y)*position;
        float rmar = fromRect.rightMargin() - (fromRect.rightMargin()-toRect.rightMargin())*position;
        float bmar = fromRect.bottomMargin() - (fromRect.bottomMargin()-toRect.bottomMargin())*position;

        V.l(popup, new double[] { V.LEFT, x, V.TOP, y, V.RIGHT, rmar, V.BOTTOM, bmar });
    }

    private void removeViews() {
        // With no popup (put only) or in full-size mode the layout is a direct child of
        // C.layout(); otherwise it sits inside the popup, which is removed together with the
        // overlay.
        if (popup == null || fullSize)
            C.layout().removeView(layout);
        else {
            popup.removeView(layout);
            C.layout().removeView(popup);
            C.layout().removeView(overlay);
        }
    }

    private void switchFullSize(boolean fs) {
        if (fullSize == fs || noFullSize)
            return;

        fullSize = fs;

        // Set for the duration of the move so that other code can tell this layout is being
        // re-parented.
        viewMoving = layout;

        if (fs) {
            popup.removeView(layout);
            // Inserting at the popup's index keeps the layout at the stacking position the popup
            // held.
            C.layout().addView(layout, C.layout().indexOfChild(popup));
            l(V.INSET, 0);

            if (requiresNavBar)
                l(V.TOP, C.navBarHeight());

            C.layout().removeView(popup);
            C.layout().removeView(overlay);
        }
        else {
            // With i the layout's index, adding the popup and then the overlay at i leaves the
            // order overlay, popup, layout. The layout is then removed and put back inside the
            // popup.
            int i = C.layout().indexOfChild(layout);
            C.layout().addView(popup, i);
            C.layout().addView(overlay, i);
            C.layout().removeView(layout);

            popup.addView(layout);
            l(V.INSET, C.dp(21));
        }

        viewMoving = null;
    }
}
