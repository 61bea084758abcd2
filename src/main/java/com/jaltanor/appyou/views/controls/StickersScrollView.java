/*
 * Shows a horizontal carousel of up to seven partner stickers in fixed slots, with slot 3 in the
 * middle and drawn last, on top. setPeople fills the slots and animates them in or out. A drag
 * moves the stickers continuously through moveToLocation, which rotates the slot list by one
 * whenever the middle sticker passes half a gap, loading the next partner from people. Releasing
 * animates everything back to rest, and a short tap near the middle opens that partner's profile.
 * Each sticker is composed in its own offscreen bitmap and then drawn scaled and faded, while
 * active blocks touches during animations.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Text;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.views.segments.Sticker;

import java.util.ArrayList;

public class StickersScrollView extends V {

	/**
	 * Static, so every instance shares these; drawSticker sets the string right before each draw.
	 */
	private static Text name = new Text(null, C.PINK, C.dp(14), true).setAlign(Paint.Align.LEFT);
	private static Text data = new Text(null, C.GRAY, C.dp(12), false).setAlign(Paint.Align.LEFT);

	private static Paint paintAlpha = new Paint();

	private List<Partner> people;

	/**
	 * Seven slots with index 3 in the middle; a slot whose partner is null is skipped when
	 * drawing.
	 */
	private List<Sticker> stickers;
	private boolean moving;
	private boolean active;
	/**
	 * Index into people, wrapped by arrayGetLooped, of the partner in slot 3; setPeople sets it
	 * and every slot shift in moveToLocation moves it by one.
	 */
	private int current;
	private Point touchPoint, lastTouchPoint;
	/**
	 * Largest finger displacement in pixels since down, starting at 0 for touches near the center
	 * and at 10 elsewhere; up opens a profile only while it is below 8, so touches outside the
	 * center never open one.
	 */
	private float touchShift = 10;
	/**
	 * Pixel sizes set in sizeIsSet from unitSize: gl is the center-to-neighbor distance, gs the
	 * spacing further out, gc is twice gs and scales the drag mapping, sw and sh are the sticker
	 * size at scale 1.
	 */
	private class Sizes {
		float gs, gl, gc;
		float sw, sh;
	}
	private Sizes sizes = new Sizes();
	private RectF rect = new RectF();
	/**
	 * Non-null only while drawSticker composes a sticker, and getCanvas returns it then.
	 */
	private Canvas tempCanvas;

	float unitSize;

	// resources
	private Img frame;
	private Img online, offline;
	private Img photos, location;
	private Img info;

	/**
	 * One 160 by 200 dp bitmap with its canvas per slot index, reused every frame.
	 */
	private Bitmap[] tempImages;
	private Canvas[] tempCanvases;

	public StickersScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) return;

		stickers = new List<>(7);
		for (int i = 0; i < 7; i++) stickers.add(new Sticker());

		// images
		frame = Img.create(R.drawable.sticker).attach(this);
		online = Img.create(R.drawable.ac_online).attach(this);
		offline = Img.create(R.drawable.ac_offline).attach(this);
		photos = Img.create(R.drawable.icon_photos).attach(this);
		location = Img.create(R.drawable.icon_location_small).attach(this);
		info = Img.create(R.drawable.cb_info).attach(this);
		tempImages = new Bitmap[7];
		tempCanvases = new Canvas[7];
		for (int i = 0; i < 7; i++) {
			tempImages[i] = Bitmap.createBitmap(
					C.dp(160), C.dp(200), Bitmap.Config.ARGB_8888);
			tempCanvases[i] = new Canvas(tempImages[i]);
		}

		initTouchHandler();
	}

	@Override
    protected void onDetach() {
		frame.detach(this); frame = null;
		online.detach(this); online = null;
		offline.detach(this); offline = null;
		photos.detach(this); photos = null;
		location.detach(this); location = null;
		info.detach(this); info = null;

		// Nulling stickers also makes running Anim callbacks return early instead of touching the
		// released stickers.
		if (stickers != null) {
			tempCanvases = null;
			for (int i = 0; i < 7; i++) tempImages[i].recycle();
			tempImages = null;
			for (int i = 0; i < 7; i++) {
				Partner p = stickers.get(i).getPartner();
				if (p != null)
					p.getProfilePic().detach(this);
			}
			stickers = null;
		}
		super.onDetach();
	}

	public void setPeople(final List<Partner> people) {
		this.people = people;
		if (people != null) {
			// create stickers
			if (people.size() > 4) {
				for (int i = 0; i < 7; i++) {
					Partner p = C.arrayGetLooped(people, i-1);
					p.getProfilePic().attach(this);
					stickers.get(i).setPartner(p);
				}
				current = 2;
			} else if (people.size() > 2) {
				for (int i = 0; i < people.size(); i++) {
					Partner p = people.get(i);
					p.getProfilePic().attach(this);
					stickers.get(i+2).setPartner(p);
				}
				current = 1;
			} else {
				for (int i = 0; i < people.size(); i++) {
					Partner p = people.get(i);
					p.getProfilePic().attach(this);
					stickers.get(i+3).setPartner(p);
				}
				current = 0;
			}
			stickers.get(3).setInfoLevel(1.0f);
			// Rest scale is 1-(1-cos((i-3)/3))*1.5, about 1 for slot 3, 0.92 for slots 2 and 4,
			// and 0.31 for slots 0 and 6. Rest x is cx plus or minus 4.2 units for slots 2 and 4,
			// 7.2 for slots 1 and 5, and 10.8 for slots 0 and 6. Only slots 1 to 5 with a partner
			// get their opacity raised.
			new Anim(0f, 1f, 500, Anim.Ease.OUT) {
				@Override
				protected void update(float val) {
					// stickers is null after onDetach.
					if (stickers == null) return;
					for (int i = 0; i < 7; i++) {
						Sticker sticker = stickers.get(i);
						if (i > 0 && i < 6 && sticker.getPartner() != null)
							sticker.setOpacity(val);
						sticker.setScale(val * (1-(1-(float)Math.cos((i-3)/3f))*1.5f));
						sticker.setLocation(cx+(i-3)*(Math.abs(i-3)<=1 ? sizes.gl : sizes.gs)*val, cy);
					}
					invalidate();
				}

				@Override
				protected void finished() {
					active = true;
				}
			};
		} else {
			// The exit animation blocks touches, and active stays false until a later setPeople's
			// entrance finishes; finished then releases the pictures and leaves seven empty
			// stickers.
			active = false;
			new Anim(1f, 0f, 300) {
				@Override
				protected void update(float val) {
					if (stickers == null) return;
					for (int i = 0; i < 7; i++) {
						Sticker sticker = stickers.get(i);
						if (i > 0 && i < 6 && sticker.getPartner() != null)
							sticker.setOpacity(val);
						sticker.setScale(val * (1-(1-(float)Math.cos((i-3)/3f))*1.5f));
						sticker.setLocation(cx+(i-3)*(Math.abs(i-3)<=1 ? sizes.gl : sizes.gs)*val, cy);
					}
					invalidate();
				}

				@Override
				protected void finished() {
					if (stickers == null) return;
					for (int i = 0; i < 7; i++) {
						Partner p = stickers.get(i).getPartner();
						if (p != null)
							p.getProfilePic().detach(StickersScrollView.this);
					}
					stickers = new List<>(7);
					for (int i = 0; i < 7; i++) stickers.add(new Sticker());
				}
			};
		}
	}

	/**
	 * Sends a synthetic ACTION_CANCEL through the normal dispatch, so the handler's up path brings the
	 * stickers back to rest without opening a profile.
	 */
	public void cancelDragging() {
		dispatchTouchEvent(MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis() + 100,
				MotionEvent.ACTION_CANCEL, 0, 0, 0));
	}

	private void initTouchHandler() {
		setTouchHandler(new TouchHandler() {
			@Override
			public boolean down(float x, float y) {
				// A new down is ignored while inactive or while a drag is still settling.
				if (!active) return true;
				if (moving) return true;
				touchPoint = new Point((int)x, (int)y);
				lastTouchPoint = new Point((int)x, (int)y);
				if (x > cx-4*unitSize && x < cx+4*unitSize) // touch in the central area may open a profile
					touchShift = 0;
				else // touch outside the central area only scrolls
					touchShift = 10;
				moving = true;
				return true;
			}

			@Override
			public boolean move(float x, float y) {
				if (!active || !moving) return true;

				// Example with unitSize 10: a 100 px jump gives ceil(100/24) = 5 steps at 0, 20,
				// 40, 60 and 80 px before the final point. Each step stays under gs, since
				// moveToLocation shifts at most one slot per call.
				if (Math.abs(x - lastTouchPoint.x) > unitSize*2.4f) { // large jump, interpolate intermediate points
					Point startPoint = new Point(lastTouchPoint.x, lastTouchPoint.y);
					Point currPoint = new Point(lastTouchPoint.x, lastTouchPoint.y);
					Point diffPoint = new Point((int)x - lastTouchPoint.x, (int)y - lastTouchPoint.y);
					int numSegments = (int)Math.ceil(Math.abs(diffPoint.x) / (unitSize*2.4f));
					for (int i = 0; i < numSegments; i++) {
						currPoint.x = startPoint.x + diffPoint.x * i / numSegments;
						currPoint.y = startPoint.y + diffPoint.y * i / numSegments;
						moveToLocation(currPoint);
					}
				}

				Point p = new Point((int)x, (int)y);
				moveToLocation(p);

				return true;
			}

			@Override
			public boolean up(final boolean cancel, float x, float y) {
				if (!active || !moving) return true;

				// animate from the current stickers to their resting positions
				final ArrayList<Sticker> from = new ArrayList<>(7);
				final ArrayList<Sticker> to = new ArrayList<>(7);
				// from snapshots the current state; to holds each slot's rest state: full opacity
				// only for slots 1 to 5 with a partner, info only on slot 3, and the rest scale
				// and x.
				for (int i = 0; i < 7; i++) {
					from.add(stickers.get(i).copy());
					Sticker c = stickers.get(i).copy();
					c.setOpacity(i > 0 && i < 6 && c.getPartner() != null ? 1 : 0);
					c.setInfoLevel(i == 3 ? 1 : 0);
					c.setScale(1-(1-(float)Math.cos((i-3)/3f))*1.5f);
					c.setLocation(cx+(i-3)*(Math.abs(i-3)<=1 ? sizes.gl : sizes.gs), cy);
					to.add(c);
				}

				// Both active being false and moving being true block new touches until the 300 ms
				// settle ends.
				active = false;
				new Anim(0f, 1f, 300, Anim.Ease.OUT) {
					@Override
					protected void update(float val) {
						if (stickers == null) return;
						for (int i = 0; i < 7; i++) {
							Sticker f = from.get(i), t = to.get(i), a = stickers.get(i);
							a.setOpacity(f.getOpacity() * (1-val) + t.getOpacity() * val);
							a.setInfoLevel(f.getInfoLevel() * (1-val) + t.getInfoLevel() * val);
							a.setScale(f.getScale() * (1-val) + t.getScale() * val);
							a.setLocation(f.getLocation().x * (1-val) + t.getLocation().x * val, cy);
						}
						invalidate();
					}
					@Override
					protected void finished() {
						moving = false;
						active = true;
					}
				};

				// view person
				if (!cancel && touchShift < 8 && people != null && people.size() > 0) {
					// Resetting to 10 keeps the tap test false until a later down in the central
					// area sets it to 0.
					touchShift = 10;
					C.open(VC.ID.PROFILE, C.arrayGetLooped(people, current),
							new VC.Conf() {
								@Override
								public void configure(VC v) {
									v.openLine = new Line(C.winWidth()/2, C.winHeight()-C.dp(95), 0);
									v.requiresNavBar = true;
								}
							});
				}

				return true;
			}
		});
	}

	private void moveToLocation(Point p) {
		// p is turned in place into the offset from touchPoint; lastTouchPoint keeps the absolute
		// point for move's jump check.
		if (people == null) return;

		lastTouchPoint = new Point(p.x, p.y);
		p.x -= touchPoint.x;
		p.y -= touchPoint.y;

		touchShift = Math.max(Math.max(touchShift, Math.abs(p.x)), Math.abs(p.y));

		// block movement towards empty positions at the side
		if (stickers.get(2).getPartner() == null)
			p.x = Math.min(p.x, 0);
		if (stickers.get(4).getPartner() == null)
			p.x = Math.max(p.x, 0);

		float xRel; // position relative to sticker slots

		// position the middle sticker
		xRel = 3+p.x/sizes.gs;
		// Converts the drag from slot units (p.x/gs) to the middle sticker's pixel offset,
		// piecewise linear and continuous. With unitSize 10, an 18 px drag is 0.5 slot and moves
		// it 36 px; a 36 px drag is 1 slot and moves it 42 px (gl).
		float absXRel = Math.abs(xRel - 3);
		if (absXRel < 0.5f) {
			absXRel = absXRel * sizes.gc;
		} else if (absXRel < 1f) {
			absXRel = sizes.gc/2 + (absXRel - .5f) * (sizes.gl*2 - sizes.gc);
		} else {
			absXRel = sizes.gl + (absXRel - 1f) * (sizes.gs*2 - sizes.gl);
		}
		if (xRel < 3) absXRel *= -1;
		stickers.get(3).setLocation(cx+absXRel, cy);
		// From here p.x is the middle sticker's real offset; the loop inverts the same mapping to
		// get how far each sticker has moved in slots.
		p.x = Math.round(absXRel);

		// move surrounding stickers accordingly
		for (int i = 0; i < 7; i++) {
			Sticker sticker = stickers.get(i);
			float absPos = Math.abs(p.x);
			if (absPos < sizes.gc/2) {
				absPos = (absPos / sizes.gc);
			} else if (absPos < sizes.gl) {
				absPos = .5f + (absPos - sizes.gc/2) / (sizes.gl*2 - sizes.gc);
			} else {
				absPos = 1 + (absPos - sizes.gl) / (sizes.gs*2 - sizes.gl);
			}

			if (p.x < 0) absPos *= -1; // signed, left to right
			float pos = i + absPos;

			// Scale and info follow the fractional slot, so a sticker sliding into slot 3 grows to
			// 1 as its info fades in.
			sticker.setScale(1-(1-(float)Math.cos((pos-3)/3f))*1.5f);
			sticker.setInfoLevel(Math.max(0, 1 - Math.abs(pos - 3)));
			if (i == 3) continue;

			float distToCenter = Math.abs(pos - 3);
			if (distToCenter < 0.5f) {
				distToCenter = distToCenter * sizes.gc;
			} else if (distToCenter < 1f) {
				distToCenter = sizes.gc/2 + (distToCenter - .5f) * (sizes.gl*2 - sizes.gc);
			} else {
				distToCenter = sizes.gl + (distToCenter - 1f) * (sizes.gs*2 - sizes.gl);
			}

			if (pos < 3) distToCenter *= -1;
			sticker.setLocation(cx+distToCenter, cy);
		}

		// The edge slots crossfade by |offset|/gc as stickers enter or leave.
		if (p.x < 0) {
			// dragged to the left
			stickers.get(0).setOpacity(0);
			stickers.get(1).setOpacity(1 - Math.abs(p.x) / sizes.gc);
			stickers.get(5).setOpacity(1);
			stickers.get(6).setOpacity(Math.abs(p.x) / sizes.gc);
		} else {
			// dragged to the right or not at all
			stickers.get(0).setOpacity(Math.abs(p.x) / sizes.gc);
			stickers.get(1).setOpacity(1);
			stickers.get(5).setOpacity(1 - Math.abs(p.x) / sizes.gc);
			stickers.get(6).setOpacity(0);
		}

		// With unitSize 10, this happens past 36 px. Dragging right gives dir -1. touchPoint moves
		// right by gs, so the offset restarts one slot lower. Every sticker moves one slot right,
		// the old slot 6 wraps into slot 0 and is replaced by a fresh sticker holding
		// people[current-4], and current drops by one.
		if (Math.abs(p.x) > sizes.gc/2) {
			// shift the stickers by one slot and create the incoming one
			int dir = -p.x/Math.abs(p.x);
			touchPoint.x -= dir * sizes.gs;
			List<Sticker> old = stickers;
			stickers = new List<>(7);
			for (int i = 0; i < 7; i++) stickers.add(C.arrayGetLooped(old, i+dir));
			Sticker stickerNew = new Sticker();
			stickerNew.setLocation(dir == 1 ? w : 0, cy);
			// With 4 or fewer people the incoming sticker stays empty, so the slot 2 and 4 checks
			// above stop the carousel at its ends.
			if (people.size() > 4) {
				Partner p0 = C.arrayGetLooped(people, current + dir * 4);
				p0.getProfilePic().attach(this);
				stickerNew.setPartner(p0);
			}
			// The fresh sticker starts transparent at the edge, and the opacity code on the next
			// call fades it in.
			stickerNew.setOpacity(0);
			if (dir == 1) {
				Partner p0 = stickers.get(6).getPartner();
				if (p0 != null)
					p0.getProfilePic().detach(this);
				stickers.set(6, stickerNew);
			} else {
				Partner p0 = stickers.get(0).getPartner();
				if (p0 != null)
					p0.getProfilePic().detach(this);
				stickers.set(0, stickerNew);
			}
			current += dir;
		}

		invalidate();
	}

	@Override
    protected void sizeIsSet() {
		// The sticker is 8 by 10 units, so at scale 1 it fills the view's height with the same 4:5
		// shape as its 160 by 200 dp bitmap.
		unitSize = h/10.0f;
		sizes = new Sizes();
		sizes.sw = unitSize*8.0f;
		sizes.sh = unitSize*10.0f;
		sizes.gl = unitSize*4.2f;
		sizes.gs = unitSize*3.6f;
		sizes.gc = unitSize*7.2f;
	}

	@Override
    protected void onDraw() {
		// Draws the left slots first, then the right ones from the outside in, so slot 3 is
		// painted last.
		for (int i = 0; i <= 2; i++)
			drawSticker(i);
		for (int i = 6; i >= 3; i--)
			drawSticker(i);
	}

	@Override
	public Canvas getCanvas() {
		return tempCanvas != null ? tempCanvas : super.getCanvas();
	}

	private void drawSticker(int index) {
		Sticker sticker = stickers.get(index);
		tempCanvas = tempCanvases[index];
		if (sticker.getPartner() == null) return;

		// The bitmap is reused, so the previous frame is cleared first; coordinates are dp inside
		// the 160 by 200 bitmap.
		tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		sticker.getPartner().getProfilePic().draw(this, 12.5f, 9.5f, 136f, 136f, Img.STYLE_LEFT_TOP | Img.STYLE_DP);
		frame.draw(this, 0, 0, 160f, 200f, Img.STYLE_LEFT_TOP | Img.STYLE_DP);
		(sticker.getPartner().isOnline() ? online : offline).draw(this, 13f, 154f-6f, 8f, 8f, Img.STYLE_LEFT_TOP | Img.STYLE_DP);
		photos.draw(this, 30f-2f, 149f-1f, 18f, 18f, Img.STYLE_LEFT_TOP | Img.STYLE_DP);
		location.draw(this, 60f-2f, 149f-1f, 18f, 18f, Img.STYLE_LEFT_TOP | Img.STYLE_DP);

		name.setString(sticker.getPartner().getNameWithAge()).draw(this, C.dp(13), C.dp(175), C.dp(134));
		data.setString(Integer.toString(sticker.getPartner().getPics().size())).draw(this, C.dp(50-2), C.dp(158-1));
		data.setString(C.SF("%d km", Math.round(sticker.getPartner().getDistanceFromMe()))).draw(this, C.dp(80-2), C.dp(158-1));

		info.draw(this, 131f-2f, 149f-1f, 18f, 18f, Img.STYLE_LEFT_TOP | Img.STYLE_DP, sticker.getInfoLevel());

		// The bitmap is stretched into a box centered on the sticker's location and scaled by its
		// scale.
		rect.left = sticker.getLocation().x - sizes.sw/2 * sticker.getScale();
		rect.right = sticker.getLocation().x + sizes.sw/2 * sticker.getScale();
		rect.top = sticker.getLocation().y - sizes.sh/2 * sticker.getScale();
		rect.bottom = sticker.getLocation().y + sizes.sh/2 * sticker.getScale();

		paintAlpha.setAlpha((int)(sticker.getOpacity() * 255));
		// Clearing tempCanvas makes getCanvas return the view's own canvas for the final
		// composite.
		tempCanvas = null;
		getCanvas().drawBitmap(tempImages[index], null, rect, paintAlpha);
	}
}
