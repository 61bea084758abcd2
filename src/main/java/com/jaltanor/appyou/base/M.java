package com.jaltanor.appyou.base;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.PushAlert;
import com.jaltanor.appyou.interfaces.GcmIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.others.Rect;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.InAppNotification;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.surfaces.main.MenuLeftView;
import com.jaltanor.appyou.views.surfaces.main.MenuRightView;

/**
 * Main screen. The left menu (screens) and the right menu (chats) lie in this layout under the
 * content screen, which is a controller of its own on the stack and this one's childVC. A menu
 * shows while the content slides aside by the 280 dp of its column; on large screens the left
 * menu always shows beside the content. The static members do nothing while no main screen is open.
 */
public class M extends VC {

	public enum LISTING_TYPE { VISITS, LIKES, YOU_LIKE, MATCHES, BLACKLIST }

	// Screen of each left menu index (see MenuLeftView); null marks headers and one-shot items.
	private static final ID[] SCREENS = { null, ID.PROFILE, null, ID.RADAR, ID.SPEED, ID.SEARCH, null,
			ID.LISTINGS, ID.LISTINGS, ID.LISTINGS, ID.LISTINGS, ID.LISTINGS, null, ID.VIP, ID.SETTINGS, null };

	private static M instance;

	private MenuLeftView menuLeft;
	private MenuRightView menuRight;
	private int open;                   // menu shown: 1 left, -1 right, 0 none
	private boolean busy;               // a slide or a screen switch is running
	private V shield;                   // over the content while a menu shows, a touch closes it
	private float dragX;
	private String param;               // params of the screen the next selected item opens
	private String chatName;            // chat of a tapped push, opened once the chats are fresh
	private SiteIT chatRequest;

	// ===================================================================
	// Static interface

	public static void defaultNavButtons() {
		if (instance == null) return;

		if (C.winLarge()) C.navButtonLeftNone();
		else C.navButtonLeft(R.drawable.nav_button_1, new C.NavButtonHandler() {
			@Override protected void onClick() { toggle(1); }
		});
		C.navButtonRight(R.drawable.nav_button_2, new C.NavButtonHandler() {
			@Override protected void onClick() { toggle(-1); }
		});
		C.navButtonRightMessageNum(ME.getUnseens().messages);
	}

	public static void leftMenuSelectItem(int index) {
		leftMenuSelectItem(index, null);
	}

	public static void leftMenuSelectItem(int index, String param) {
		if (instance == null) return;

		instance.param = param;
		instance.menuLeft.selectIndex(index, true);
	}

	public static void leftMenuItemSelected(int index, Point pos) {
		if (instance == null) return;

		Object params = index >= 7 && index <= 11 ? LISTING_TYPE.values()[index - 7] : instance.param;
		instance.param = null;

		switch (index) {
			case 0: C.gotoPlayStore(); break;
			case 12: instance.menu(0, -1); break;
			case 15: C.share(C.S(R.string.invite_text)); break;
			case 13:
				// A VIP sees the state of the subscription; others go on to the VIP screen.
				if (ME.isVip()) {
					popup(ID.VIP_INFO, null, new Line(pos.x, pos.y, 0));
					break;
				}
			default: instance.show(SCREENS[index], params, pos);
		}
	}

	public static boolean leftMenuIsActive() {
		return instance != null && !instance.busy && instance.open == (C.winLarge() ? 0 : 1);
	}

	public static boolean rightMenuIsActive() {
		return instance != null && !instance.busy && instance.open == -1;
	}

	public static void rightMenuRefreshList() {
		if (instance != null) instance.menuRight.refreshList();
	}

	public static void leftMenuRefreshProfilePic() {
		if (instance != null) instance.menuLeft.refreshProfilePic();
	}

	public static void updateConNums(Dict d) {
		if (instance == null || d == null) return;

		ME.setUnseens(d);
		instance.menuLeft.refreshConNums();
	}

	// Callers run on timer threads too.
	public static void updateChat() {
		C.runOnMain(new Runnable() {
			@Override public void run() {
				if (instance != null) instance.refreshChat();
			}
		});
	}

	public static void openTetris() {
		if (instance != null) popup(ID.TETRIS, null, null);
	}

	/**
	 * A sideways drag in the content (VerticalScrollView forwards it in its own coordinates, the
	 * down once the finger has gone 16 dp aside) opens the menu it uncovers after 8 dp more.
	 * The content is not moved with the finger: leaving full size takes it out of its parent,
	 * which cancels the gesture.
	 */
	public static boolean touchEvent(MotionEvent ev) {
		if (instance == null || instance.busy || instance.open != 0 || instance.childVC == null || C.topVC() != instance.childVC.id)
			return false;

		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) instance.dragX = ev.getX();
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - instance.dragX) >= C.dp(8)) {
			if (ev.getX() < instance.dragX) instance.menu(-1, 0);
			else if (!C.winLarge()) instance.menu(1, 0);
		}
		return true;
	}

	// ===================================================================
	// Lifecycle

	@Override
	public void willOpen() {
		instance = this;
		bckg(R.drawable.bckg_profile);

		menuLeft = new MenuLeftView();
		menuLeft.layoutAddTo(vg(R.id.menuLeft));
		menuRight = new MenuRightView();
		menuRight.layoutAddTo(vg(R.id.menuRight));
		menusClosed();
	}

	@Override
	public void didOpen() {
		GcmIT.register();

		// A tapped match notification opens the matches instead (see resume).
		PushAlert alert = C.actionNotification();
		if (alert == null || alert.type != PushAlert.Type.MATCH)
			menuLeft.selectIndex(C.INITIAL_MENU, true);
	}

	@Override
	public void didBecomeActive() {
		defaultNavButtons();
	}

	// Also runs right after didOpen.
	@Override
	public void resume() {
		new SiteIT(SiteIT.ACTION.GET_CONNECTION_NUMBERS) {
			@Override protected void answer(Object answer) {
				updateConNums(answer instanceof Dict ? (Dict) answer : null);
			}
		};

		// the push notification the app was opened from
		PushAlert alert = C.actionNotification();
		C.setActionNotification(null);
		if (alert != null && alert.type == PushAlert.Type.MATCH) menuLeft.selectIndex(10, true);
		else if (alert != null) chatName = alert.getName();

		refreshChat();
	}

	@Override
	public boolean back() {
		if (open == 0) C.quit();
		else menu(0, 0);
		return true;
	}

	@Override
	public void didClose() {
		if (chatRequest != null) chatRequest.cancel();
		if (shield != null) C.layout().removeView(shield);
		instance = null;
	}

	// ===================================================================
	// Screens and menus

	/**
	 * Replaces the content with a new screen growing from the menu item at pos. The new screen
	 * opens only once the old one has left the stack; opened earlier, it would become the old
	 * one's child and close with it.
	 */
	private void show(final ID id, final Object params, final Point pos) {
		busy = true;

		final Conf conf = new Conf() {
			@Override public void configure(VC vc) {
				vc.requiresNavBar = true;
				// Leaves taps beside the content to the menus.
				vc.noOverlay = true;
				vc.openLine = new Line(pos.x, pos.y, 0);
				if (C.winLarge()) vc.frame = new Rect(C.dp(280), 0, C.winWidth() - C.dp(280), vc.frame.height);
				vc.openedHandler = new Handler() {
					@Override public void action(VC vc) { menusClosed(); }
				};
			}
		};

		if (childVC == null) C.open(id, params, conf);
		else {
			childVC.closedHandler = new Handler() {
				@Override public void action(VC vc) { C.open(id, params, conf); }
			};
			C.close(childVC);
		}
	}

	private static void toggle(int side) {
		if (instance != null) instance.menu(instance.open == 0 ? side : 0, 0);
	}

	// Slides the content to show the menu of side (1 left, -1 right, 0 none), then that of next.
	private void menu(final int side, final int next) {
		if (busy || childVC == null) return;
		busy = true;

		if (side != 0) {
			menuLeft.layout.setVisibility(side == 1 || C.winLarge() ? View.VISIBLE : View.GONE);
			menuRight.layout.setVisibility(side == -1 ? View.VISIBLE : View.GONE);
		}
		if (side == 1 || open == 1) menuLeft.pan(side == 1 ? 1 : 0, 500);
		if (side == -1 || open == -1) menuRight.pan(side == -1 ? 1 : 0, 500);

		childVC.pan((C.winLarge() ? C.dp(280) : 0) + side * C.dp(280), 500, new Handler() {
			@Override public void action(VC vc) {
				if (side == 0) menusClosed();
				else {
					busy = false;
					open = side;
					shield = new V(C.activity());
					shield.setTouchHandler(new V.TouchHandler() {
						@Override public boolean down(float x, float y) { menu(0, 0); return true; }
					});
					C.layout().addView(shield);
					shield.l(V.SIZE, V.MATCH_PARENT, side == 1 ? V.LEFT : V.RIGHT, C.dp(280), V.TOP, C.navBarHeight());
				}
				if (next != 0) menu(next, 0);
			}
		});
	}

	// Both menus hidden and reset, the content in place.
	private void menusClosed() {
		busy = false;
		open = 0;
		if (shield != null) C.layout().removeView(shield);
		shield = null;

		if (!C.winLarge()) menuLeft.pan(0);
		menuRight.pan(0);
		menuLeft.closed();
		menuRight.closed();
	}

	private static void popup(ID id, Object params, final Line openLine) {
		C.open(id, params, new Conf() {
			@Override public void configure(VC vc) {
				vc.requiresNavBar = true;
				if (openLine != null) vc.openLine = openLine;
			}
		});
	}

	// ===================================================================
	// Chats

	private void refreshChat() {
		if (chatRequest != null) chatRequest.cancel();

		chatRequest = new SiteIT(SiteIT.ACTION.GET_UNREAD_CHAT_PARTNERS) {
			@Override protected void finished(Status status) {
				// No answer follows a failure or the offline mode.
				if (!status.isOk() || C.OFFLINE_MODE) chatsUpdated(null);
			}

			@SuppressWarnings("unchecked")
			@Override protected void answer(Object answer) {
				chatsUpdated((List<Partner>) answer);
			}
		};
	}

	/**
	 * Takes the unread counts of the partners with unread messages (null: unknown), then shows the
	 * queued message pushes and opens the chat of a tapped one.
	 */
	private void chatsUpdated(List<Partner> unread) {
		if (unread != null) {
			int sum = 0;
			for (Partner p : ME.getChatPartners()) p.getUnseen().messages = 0;
			for (Partner u : unread) {
				Partner p = u.findByDbid(ME.getChatPartners());
				if (p == null) ME.getChatPartners().add(0, p = u);
				p.getUnseen().messages = u.getUnseen().messages;
				sum += p.getUnseen().messages;
			}
			ME.getUnseens().messages = sum;

			menuLeft.refreshChatNum();
			C.navButtonRightMessageNum(sum);
			menuRight.refreshList();
		}

		for (final PushAlert alert : C.pendingNotifications()) {
			if (chatShown(alert.getName())) continue;
			new InAppNotification(alert.alert) {
				@Override protected void action() {
					if (instance != null) openChat(alert.getName());
					hide();
				}
			};
		}
		C.pendingNotifications().clear();

		if (chatName != null && !chatShown(chatName)) openChat(chatName);
		chatName = null;
	}

	private static boolean chatShown(String name) {
		return C.topVC() == ID.MESSAGE && C.topVcParams() instanceof Partner && name.equals(((Partner) C.topVcParams()).getName());
	}

	private static void openChat(String name) {
		Partner partner = new Partner(name).findByName(ME.getChatPartners());
		if (partner != null) popup(ID.MESSAGE, partner, new Line(C.winWidth() / 2, 0, C.winWidth()));
	}
}
