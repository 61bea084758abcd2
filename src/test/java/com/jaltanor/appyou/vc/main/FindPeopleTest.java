/*
 * Robolectric tests that drive the main screens (menus, radar, speed dating, advanced search, city
 * picker and listings) by dispatching taps and synthetic gestures to the activity. Each test then
 * checks the result through C.topVC(), the texts on screen, the radar's people list or the test
 * server's replies. A test either logs in through startLoggedIn or commits saved credentials,
 * settings and a position before calling start(), because the app reads them at launch. After each
 * action the test waits for its effect with until or a timed pump before the next step, so screen
 * changes and animations finish in order. The private helpers at the end turn view-relative
 * offsets into window coordinates, replay down/move/up sequences, take started intents one at a
 * time, count adapter rows and read the window's scroll-listener count through reflection.
 */
package com.jaltanor.appyou.vc.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.views.controls.Slider;
import com.jaltanor.appyou.views.surfaces.main.RadarView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main navigation and finding people (radar, speed dating, advanced search, city, listings) from the app's start. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FindPeopleTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "find.menus")
    public void menusRateAndInvite() throws Exception {
        startLoggedIn("ben", "ben123");
        tap(R.id.navBtLeft);
        assertTrue(until(M::leftMenuIsActive));
        // The store intent is taken from the shadow's started-activity queue by next(), so nothing
        // outside the test is launched.
        tap(activity.findViewById(R.id.leftMenuBase));              // item 0, the rate banner
        assertEquals("market://details?id=com.jaltanor.appyou", next().getData().toString());
        tap(shown(C.S(R.string.listings)));                          // a header only opens its submenu
        assertTrue(until(() -> shown(C.S(R.string.visits)) != null));
        // The screen under the menu is still the radar, which proves the header tap opened no
        // screen.
        assertEquals(VC.ID.RADAR, C.topVC());
        tap(R.id.navBtLeft);
        // A second tap on the left navigation button closes the menu, and the submenu's entries
        // must disappear with it.
        assertTrue(until(() -> !M.leftMenuIsActive() && shown(C.S(R.string.visits)) == null));
        tap(R.id.btInvite);
        // The invite starts a chooser, and the actual send intent sits inside its EXTRA_INTENT
        // extra, so the text is read from the inner intent.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(C.S(R.string.invite_text), send.getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.navBtRight);
        // The right menu is only counted as loaded once a known contact's name is on screen.
        assertTrue(until(() -> M.rightMenuIsActive() && shown("anna") != null));
    }

    @Test
    @Config(instrumentedPackages = "find.radar")
    public void radarSliderRefreshSectorAndProfile() throws Exception {
        startLoggedIn("ben", "ben123");
        // The first search runs with the default radius, giving three people within 27 km.
        assertTrue(until(() -> shown("3 people in 27 km") != null));
        // Draws once so the radar computes its drawn state before its buttons and dots are used.
        draw();
        // Two steps down on the radius take it from 27 to 25 km, which leaves two people, as the
        // next assertion expects.
        tap(R.id.btMinus);
        pump(300);
        tap(R.id.btMinus);
        assertTrue(until(() -> shown("2 people in 25 km") != null));
        RadarView radar = activity.findViewById(R.id.radar);
        pump(1500);
        Partner eva = null;
        // Looks up the partner by name in the radar's list; if the name is missing the variable
        // stays null and tapDot fails on it.
        for (Partner p : radar.getPeople()) if (p.getName().equals("eva")) eva = p;
        // 25 is the radius now in force, and tapDot needs it to place the dot where the radar
        // draws it.
        tapDot(radar, eva, 25);
        // A tap on a dot opens its sector, which shows the stickers view.
        assertTrue(until(() -> activity.findViewById(R.id.stickers).isShown()));
        pump(1000);
        tap(R.id.stickers);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        assertEquals("eva", profileName());
        // The first back leaves the profile for the radar; the sector stays open until the second
        // back.
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        activity.onBackPressed();                                    // closes the sector
        pump(1500);
        // Starts at the radar's centre and pulls down by 100 dp without a hold; the new search
        // comes back at the default 27 km.
        drag(radar, 0, 0, 0, C.dp(100), 0);                         // pulled down: a new search
        assertTrue(until(() -> shown("3 people in 27 km") != null));
    }

    // the radar moved before it is first drawn, its list set again during the fade-out, cleared while searching
    @Test
    @Config(instrumentedPackages = "find.radarsets")
    public void radarKeepsUpWithQuickChanges() throws Exception {
        startLoggedIn("ben", "ben123");
        RadarView radar = activity.findViewById(R.id.radar);
        // The first search result has to be in place before the list is swapped around.
        assertTrue(until(() -> radar.getPeople() != null));
        tap(R.id.btMinus);
        pump(1500);
        // Keeps the current list so the same object can be set again and compared by equality
        // afterwards.
        com.jaltanor.appyou.utils.List<Partner> people = radar.getPeople();
        // Setting null and then the same list at once means the second set arrives while the
        // fade-out started by the first is still running.
        radar.setPeople(null);
        radar.setPeople(people);
        pump(1500);
        // After the animations have run, the radar must hold the list that was set last and not
        // the null before it.
        assertEquals(people, radar.getPeople());
        // Two nulls a second apart, the second during the search-state change, followed by a draw:
        // the list has to stay null through onDraw.
        radar.setPeople(null);
        pump(1000);
        radar.setPeople(null);
        draw();
        assertNull(radar.getPeople());
    }

    // clara in Potsdam has the ten older men in one sector: a fast drag over four stickers in one move, then a slow one back, shows the first again
    @Test
    @Config(instrumentedPackages = "find.stickers")
    public void stickersFollowAFastDrag() throws Exception {
        // Search settings are committed before start() so the first radar search uses men aged 55
        // to 75; the gender is stored as its enum ordinal.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.usersettings", Context.MODE_PRIVATE).edit()
                .putInt("searchAgeFrom", 55).putInt("searchAgeTo", 75).putInt("searchGender", Person.Gender.MALE.ordinal()).commit();
        // The saved login under the keys the app reads, so start() opens logged in without
        // startLoggedIn.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", "clara").putString("currect_pass", "clara123").commit();
        // The position is set before start() so the first search is centred there.
        at(52.39, 13.06);
        start();
        RadarView radar = activity.findViewById(R.id.radar);
        // The search must return exactly ten people before any dot is tapped.
        assertTrue(until(() -> radar.getPeople() != null && radar.getPeople().size() == 10));
        pump(1500);
        // 31 is the radius in force for this search, which tapDot needs to place the dot.
        tapDot(radar, radar.getPeople().get(0), 31);
        View stickers = activity.findViewById(R.id.stickers);
        assertTrue(until(stickers::isShown));
        pump(1000);
        tap(stickers);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        // Remembers which profile the sticker in front opened, to compare after the two drags.
        String first = profileName();
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        pump(1000);
        int[] at = new int[2];
        stickers.getLocationInWindow(at);
        // The gestures below are placed relative to the stickers view's centre in window
        // coordinates.
        float x = at[0] + stickers.getWidth() / 2f, y = at[1] + stickers.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Finger down 137 dp right of centre, one move 16 ms later to 137 dp left of centre, then
        // up: 274 dp covered in a single move event.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x + C.dp(137), y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_MOVE, x - C.dp(137), y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 32, MotionEvent.ACTION_UP, x - C.dp(137), y, 0));
        pump(1000);
        // The slow drag back starts 137 dp left of centre and moves 274 dp right in ten steps,
        // undoing the fast one.
        drag(stickers, -C.dp(137), 0, C.dp(274), 0, 0);
        pump(1000);
        tap(stickers);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        // The profile opened from the front sticker must be the same one as before the drags.
        assertEquals(first, profileName());
    }

    @Test
    @Config(instrumentedPackages = "find.nobody")
    public void nobodyAroundRefreshesLocation() throws Exception {
        // Saved login only; the position is set before start() so the first search runs there.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", "ben").putString("currect_pass", "ben123").commit();
        // A first position where the search finds nobody, so the app shows its dialog over the
        // radar.
        at(40.42, -3.70);
        // Lets the new position settle as the last known one before the app starts.
        pump();                                                      // the phone's last known position
        start();
        assertTrue(until(() -> dialog() != null && C.topVC() == VC.ID.RADAR));
        // The position moves before the refresh is pressed, so the refreshed search runs at the
        // coordinates where earlier tests find three people.
        at(52.52, 13.40);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();      // refresh location
        assertTrue(until(() -> shown("3 people in 27 km") != null));
    }

    @Test
    @Config(instrumentedPackages = "find.settings")
    public void radarSearchTakesAgeAndGenderFromSettings() throws Exception {
        // Men aged 31 to 40, committed before start() so the radar's first search reads them from
        // settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.usersettings", Context.MODE_PRIVATE).edit()
                .putInt("searchAgeFrom", 31).putInt("searchAgeTo", 40).putInt("searchGender", Person.Gender.MALE.ordinal()).commit();
        startLoggedIn("ben", "ben123");
        RadarView radar = activity.findViewById(R.id.radar);
        assertTrue(until(() -> radar.getPeople() != null));
        // Exactly one person fits both the age range and the gender.
        assertEquals(1, radar.getPeople().size());
        assertEquals("david", radar.getPeople().get(0).getName());
    }

    @Test
    @Config(instrumentedPackages = "find.speed")
    public void speedLikeMatchNopeAndRefill() throws Exception {
        startLoggedIn("ben", "ben123");
        // Item 4 of the left menu opens the speed dating screen, as the next wait confirms.
        M.leftMenuSelectItem(4);
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED));
        pump(1500);
        tap(R.id.vDating);                                           // the card: eva's profile
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        assertEquals("eva", profileName());
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED));
        pump(1000);
        tap(R.id.btLike);                                            // eva likes ben: a match
        assertTrue(until(() -> C.topVC() == VC.ID.MATCH));
        // The like is checked on the server by reading the user's outgoing likes with the app's
        // own token.
        assertTrue(http("GET", "likes/out?token=" + ME.getToken(), null).contains("\"eva\""));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED));
        pump(1000);
        // A drag 250 dp left from the card's centre swipes it away, the same as a nope.
        drag(activity.findViewById(R.id.vDating), 0, 0, -C.dp(250), 0, 0);     // clara swiped away
        // the last card gone, new people are fetched: nobody left
        assertTrue(until(() -> dialog() != null));
        // The dialog's message view is read directly and compared with the no-one-around string.
        assertEquals(C.S(R.string.no_one_around), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the settings screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();     // settings
        assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS));
    }

    @Test
    @Config(instrumentedPackages = "find.speed2")
    public void speedLikeWithoutMatch() throws Exception {
        startLoggedIn("eva", "eva123");
        M.leftMenuSelectItem(4);
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED));
        pump(1500);
        // A drag 250 dp right from the card's centre is a like.
        drag(activity.findViewById(R.id.vDating), 0, 0, C.dp(250), 0, 0);      // david, who doesn't like eva
        // The like reaches the server, but the screen stays on speed dating because there is no
        // match.
        assertTrue(until(() -> http("GET", "likes/out?token=" + ME.getToken(), null).contains("\"david\"")));
        pump(1000);
        assertEquals(VC.ID.SPEED, C.topVC());
        tap(R.id.btNope);                                            // frank, the last card
        assertTrue(until(() -> dialog() != null));
        // A nope must not be recorded as an outgoing like.
        assertFalse(http("GET", "likes/out?token=" + ME.getToken(), null).contains("\"frank\""));
    }

    @Test
    @Config(instrumentedPackages = "find.search")
    public void advancedSearchFiltersPagesAndViews() throws Exception {
        startLoggedIn("ben", "ben123");
        // Item 5 of the left menu opens the advanced search.
        M.leftMenuSelectItem(5);
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        pump(1000);
        tap(R.id.btSearch);
        // Only one of list or gallery shows at a time; count returns 0 for the absent one, so the
        // sum is the number of results.
        assertTrue(until(() -> count(R.id.list) + count(R.id.gallery) == 3));
        // The more button loads the next page and is expected to disappear once nothing more is
        // left to fetch.
        top(R.id.btMore).performClick();
        assertTrue(until(() -> top(R.id.btMore) == null));
        // A username containing a space is refused with a dialog, and the search is not run.
        type(R.id.tfUsername, "e v");
        tap(R.id.btSearch);
        assertTrue(until(() -> dialog() != null));
        dialog().dismiss();
        type(R.id.tfUsername, "eva");
        tap(R.id.btSearch);
        assertTrue(until(() -> count(R.id.list) + count(R.id.gallery) == 1));
        // Switches to the gallery and back to the list, checking that each view can be found on
        // the top screen.
        top(R.id.btGallery).performClick();
        assertNotNull(top(R.id.gallery));
        top(R.id.btList).performClick();
        AdapterView<?> list = (AdapterView<?>) top(R.id.list);
        // An item click at position 0 with no view opens the first result's profile.
        list.performItemClick(null, 0, 0);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        assertEquals("eva", profileName());
    }

    // the scroll listener that the search screen puts on the window goes with the screen
    @Test
    @Config(instrumentedPackages = "find.searchclose")
    public void closedSearchLeavesNoScrollListener() throws Exception {
        startLoggedIn("ben", "ben123");
        // Baseline, since other screens may already have scroll listeners on the same window.
        int before = scrollListeners();
        M.leftMenuSelectItem(5);
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH && top(R.id.btSearch) != null));
        // Opening the search adds exactly one listener.
        assertEquals(before + 1, scrollListeners());
        // Item 3 returns to the radar, which closes the search screen.
        M.leftMenuSelectItem(3);                                     // the radar again
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && top(R.id.btSearch) == null));
        // The count must fall back to the baseline, so closing the search removed its listener.
        assertEquals(before, scrollListeners());
    }

    @Test
    @Config(instrumentedPackages = "find.city")
    public void cityPickedFromSuggestionsSearchesThere() throws Exception {
        startLoggedIn("ben", "ben123");
        M.leftMenuSelectItem(5);
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        pump(1000);
        tap(R.id.btLocation);
        assertTrue(until(() -> C.topVC() == VC.ID.CITY));
        // Two letters only bring up the hint asking for more input.
        type(R.id.tfSearch, "Be");
        assertTrue(until(() -> shown(C.S(R.string.city_enter_more)) != null));
        type(R.id.tfSearch, "Pots");
        assertTrue(until(() -> shown("Potsdam") != null));
        tap(shown("Potsdam"));
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        assertEquals("Potsdam", ((TextView) activity.findViewById(R.id.btLocation)).getText().toString());
        ((Slider) activity.findViewById(R.id.sliderDistance)).setVal1(10);
        tap(R.id.btSearch);                                          // within 10 km of Potsdam: clara alone
        // With a 10 km radius around the picked city, exactly one person is found.
        assertTrue(until(() -> count(R.id.list) + count(R.id.gallery) == 1));
    }

    @Test
    @Config(instrumentedPackages = "find.listings")
    public void listingsLockedForNonVipAndMemoryAlert() throws Exception {
        startLoggedIn("ben", "ben123");
        // Item 7 of the left menu opens the visits listing, which is locked for this user.
        M.leftMenuSelectItem(7);                                     // visits: locked
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && count(R.id.list) + count(R.id.gallery) == 2));
        // The VIP-only overlay is present on the top screen.
        assertNotNull(top(R.id.vipOnly));
        ((AdapterView<?>) top(R.id.list)).performItemClick(null, 0, 0);
        pump(500);
        assertEquals(VC.ID.LISTINGS, C.topVC());
        M.leftMenuSelectItem(9);                                     // you like: open
        // The listing type is compared by identity with the enum constant, which tells the
        // you-like listing apart from the other listings screens.
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && C.topVcParams() == M.LISTING_TYPE.YOU_LIKE
                && count(R.id.list) + count(R.id.gallery) == 1));
        assertNull(top(R.id.vipOnly));
        ((AdapterView<?>) top(R.id.list)).performItemClick(null, 0, 0);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        assertEquals("anna", profileName());
        activity.onBackPressed();
        M.leftMenuSelectItem(10);                                    // matches: five gallery taps, too few for Memory
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && C.topVcParams() == M.LISTING_TYPE.MATCHES));
        pump(1000);
        // Five gallery taps, 300 ms apart, each on the button currently on the top screen.
        for (int i = 0; i < 5; i++) {
            tap(top(R.id.btGallery));
            pump(300);
        }
        assertTrue(until(() -> dialog() != null));
        // Only the start of the message is checked.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("Match with 10 people"));
    }

    @Test
    @Config(instrumentedPackages = "find.vip")
    public void listingsOpenForVip() throws Exception {
        startLoggedIn("anna", "anna123");
        // A precondition: this account has to be VIP for the listing to open.
        assertTrue(ME.isVip());
        M.leftMenuSelectItem(10);
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && count(R.id.list) + count(R.id.gallery) == 1));
        assertNull(top(R.id.vipOnly));
    }

    // ===================================================================

    private Intent next() throws Exception {
        // A one-element array lets the lambda in until hand the intent back out.
        Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // intent started.
        assertTrue(until(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return found[0];
    }

    // people in the shown list or gallery of the top screen
    private int count(int id) {
        AdapterView<?> v = (AdapterView<?>) top(id);
        // Returns 0 when the view is not on the top screen or has no adapter yet, so callers can
        // poll before results arrive.
        return v != null && v.getAdapter() != null ? v.getAdapter().getCount() : 0;
    }

    // the scroll listeners on the window's view tree
    private int scrollListeners() throws Exception {
        // Reads the private field of ViewTreeObserver by reflection; if the framework has no field
        // of that name this throws NoSuchFieldException.
        Field f = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        f.setAccessible(true);
        Object listeners = f.get(activity.getWindow().getDecorView().getViewTreeObserver());
        // The field stays null until some listener is added, which counts as zero.
        if (listeners == null) return 0;
        // size is called by reflection so the collection's class does not have to be known here.
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private String profileName() {
        return ((TextView) top(R.id.profileTxName)).getText().toString();
    }

    private void pump(long ms) throws Exception {
        // Wall-clock time, not the looper's clock: pump() is repeated until ms real milliseconds
        // have passed, so pump(0) does nothing.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) pump();
    }

    // as the display does, draws the screen (views compute parts of their state in onDraw)
    private void draw() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; the decor must already be laid out, as
        // Bitmap.createBitmap rejects a zero width or height.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // a tap on the partner's dot, where the radar draws it at that distance (its touches come in screen coordinates less the bars)
    private void tapDot(RadarView radar, Partner p, int distance) throws Exception {
        // Index 0 is the partner's distance and index 1 the direction, in radians, as used by sin
        // and cos below.
        float[] dd = p.getDistanceAndDirectionFromMe();
        // One radar unit is 0.96 times the shorter side divided by 50; a dot sits 5 units out at
        // distance 0 and 25 units out at the given radius. With a 700 px side and a partner at
        // 12.5 km inside a 25 km radius: 13.44 px per unit, times 15 units, gives 201.6 px.
        float r = Math.min(radar.getWidth(), radar.getHeight()) * 0.96f / 50 * (5 + dd[0] * 20 / distance);
        int[] at = new int[2];
        radar.getLocationInWindow(at);
        // A direction of 0 points up, so y takes minus cos. Subtracting at[1] cancels the view top
        // that drag adds back, which leaves barHeight, plus half the view height, minus r times
        // cos.
        drag(radar, r * (float) Math.sin(dd[1]), C.barHeight() - at[1] - r * (float) Math.cos(dd[1]), 0, 0, 0);
    }

    // a finger down at (x, y) from the view's centre, moved by (dx, dy) in ten steps, held ms, lifted
    private void drag(View v, float x, float y, float dx, float dy, long ms) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The offsets are taken from the view's centre in window coordinates, which is where
        // dispatchTouchEvent expects them.
        x += at[0] + v.getWidth() / 2f;
        y += at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Advances the main looper by one 16 ms frame before each move, so handlers see
            // realistic timing between events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The hold before lifting; with ms 0 the finger lifts right after the last move.
        pump(ms);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
