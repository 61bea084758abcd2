/*
 * Draws a circular radar of partners around the user's profile picture, and returns the partners
 * in the ring slice under a given point. The view has three states. It shows a spinning search
 * pattern while no list is set, plays a timed transition after setPeople(), and then shows pink
 * dots placed by positionOfPerson(). Those dots are scaled by the value from setDistance() and
 * turned by the compass heading. Each entry in dots is a triple of radius in pixels, angle in
 * radians and visibility; moveDots() blends these triples toward new targets, and pastDots holds
 * positions already placed so later dots can be pushed off them. All geometry is measured in
 * radarUnit, which is 96% of the shorter side divided by 50, so the 25-unit outer ring nearly
 * fills the view.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.Compass;
import com.jaltanor.appyou.utils.List;

/**
 * The fields cx, cy, w and h and the method getCanvas(), used throughout, come from V; every
 * drawing helper below treats cx and cy as the radar centre.
 */
public class RadarView extends V {
	/**
	 * SEARCHING draws the rotating arcs and zone rings, TRANSITION draws both layers with the
	 * slice rings scaled by transition, and DISPLAYING draws the slices, the dots and any opened
	 * slice.
	 */
	private enum State {
		SEARCHING, TRANSITION, DISPLAYING
	}

	private State state = State.SEARCHING;

	/**
	 * transition runs from 0 to 1 while the slice rings grow in, and back to 0 while they shrink.
	 * distance is the real range mapped onto the 25-unit outer ring and stays 0 until
	 * setDistance() changes it.
	 */
	private float transition, distance;

	/**
	 * Both arrays are indexed like people; pastDots holds {radius, angle} pairs in entries 0 to
	 * pastCount − 1.
	 */
	private float[][] dots, pastDots;

	private float radarUnit; // unit size of radar; the outer ring has a radius of 25 units
	private int rotation; // used for searching animation

	private int pastCount; // a 'past position' is a position involved in decollision
	private List<Partner> people;

	/**
	 * These paints are shared, and several methods change their alpha, style or stroke width for a
	 * while, so each change is undone or set again before the next use that depends on it.
	 */
	private Paint green100 = new Paint(), green25 = new Paint(), pink100 = new Paint(),
			pink50 = new Paint(), pink25 = new Paint();

	/**
	 * The heading is in degrees. It is added to every angle when drawing, so the radar turns with
	 * the device, and it is subtracted again in openSlice().
	 */
	private float heading;
	private Compass compass;

	private boolean dtPending, dtOngoing; // for moveDots()

	private Img circleShadow;

	/**
	 * animSearching drives rotation. animTransition drives transition and is kept so that
	 * setPeople() can stop it.
	 */
	private Anim animSearching, animTransition;

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		green100.setColor(C.GREEN);
		green100.setStyle(Paint.Style.STROKE);
		green100.setStrokeWidth(C.dp(2f));

		green25.setColor(Color.argb(64, Color.red(C.GREEN), Color.green(C.GREEN),
				Color.blue(C.GREEN)));
		green25.setStyle(Paint.Style.FILL);

		pink100.setColor(C.PINK);
		pink100.setStyle(Paint.Style.FILL);

		pink50.setColor(Color.argb(128, Color.red(C.PINK), Color.green(C.PINK),
				Color.blue(C.PINK)));
		pink50.setStyle(Paint.Style.STROKE);
		pink50.setStrokeWidth(C.dp(2f));

		pink25.setColor(Color.argb(64, Color.red(C.PINK), Color.green(C.PINK),
				Color.blue(C.PINK)));
		pink25.setStyle(Paint.Style.FILL);

		// In layout previews the view stops here, without images, compass or animation, which is
		// why the SEARCHING case checks isInEditMode() before drawing images.
		if (isInEditMode()) {
			return;
		}

		circleShadow = Img.create(R.drawable.circle).attach(this);
		ME.getProfilePic().attach(this);

		searchingAnimation();

		// compass to get user orientation
		compass = new Compass() {
			@Override
			protected void headingUpdated(float head) {
				RadarView.this.heading = head;
				RadarView.this.invalidate();
			}
		};
	}

	@Override
	protected void onDetach() {
		circleShadow.detach(this);
		ME.getProfilePic().detach(this);

		if (compass != null) {
			compass.close();
			compass = null;
		}
		if (animSearching != null) {
			animSearching.stop();
			animSearching = null;
		}

		super.onDetach();
	}

	public List<Partner> getPeople() {
		return people;
	}

	// set people to null to display search radar
	public void setPeople(List<Partner> people) {
		// A running transition is finished first, so its end can't undo this one.
		if (animTransition != null) {
			animTransition.stop();
		}
		// A non-null list always restarts the fade-in, even when a list is already shown, and the
		// fresh dots and pastDots arrays make every position be computed again.
		if (people != null) {
			this.people = people;
			dots = new float[people.size()][];
			pastDots = new float[people.size()][];

			// go from search radar to displaying people radar
			transition = 0;
			state = State.TRANSITION;
			animTransition = new Anim(0, 1, 1_000, Anim.Ease.OUT) {
				protected void update(float value) {
					RadarView.this.transition = value;
					RadarView.this.invalidate();
				};

				// The search animation keeps running under the fading arcs and is ended only here,
				// once none of it is visible.
				protected void finished() {
					if (animSearching != null) {
						animSearching.end();
						animSearching = null;
					}
					state = State.DISPLAYING;
					RadarView.this.invalidate();

					// in case setDistance() was called during the transition
					if (dtPending) {
						moveDots();
					}
				}
			};
		} else if (this.people != null) {
			// Searching restarts at once, so its arcs fade back in as transition falls.
			searchingAnimation();

			// go from displaying people radar to search radar
			transition = 1;
			state = State.TRANSITION;
			animTransition = new Anim(1, 0, 500, Anim.Ease.IN) {
				protected void update(float value) {
					RadarView.this.transition = value;
					RadarView.this.invalidate();
				};

				// people is cleared only at the end, because drawDots() reads it on every frame of
				// the fade-out.
				protected void finished() {
					state = State.SEARCHING;
					RadarView.this.invalidate();
					RadarView.this.people = null;
				}
			};
		}
	}

	/**
	 * Any change rescales every dot, since positionOfPerson() maps this value to the outer ring.
	 * Passing the current value again does nothing, and without a list the value is only stored
	 * for the next positions computed.
	 */
	public void setDistance(float distance) {
		if (this.distance == distance) {
			return;
		}
		this.distance = distance;
		if (people != null) {
			moveDots();
		}
	}

	/**
	 * Call this only while people is set, because its size is read. Dropping all positions makes
	 * drawDots() compute each one again on the next frame, without animation.
	 */
	public void peopleChanged() {
		dots = new float[people.size()][];
		pastDots = new float[people.size()][];
		invalidate();
	}

	/**
	 * Returns null when the point lies outside the outer ring or the slice holds nobody; otherwise
	 * it records the slice for drawSlice() and returns the partners in it.
	 */
	public List<Partner> openSlice(Point point) {
		// Coordinates are taken relative to the centre, with y pointing up.
		float pX = point.x - cx;
		float pY = -(point.y - cy);

		float dist = (float) Math.sqrt(pX * pX + pY * pY);
		if (dist > radarUnit * 25) {
			return null;
		}

		boolean belowCenter = pY < 0;
		pY = Math.abs(pY);
		boolean leftOfCenter = pX < 0;
		pX = Math.abs(pX);
		// alpha becomes an angle clockwise from straight up. atan gives the first-quadrant angle,
		// which is mirrored to π − alpha below the centre and to 2π − alpha on the left; a point
		// level with the centre starts at π/2.
		float alpha = (float) (pY == 0 ? Math.PI / 2 : Math.atan(pX / pY));
		if (belowCenter) {
			alpha = (float) Math.PI - alpha;
		}
		if (leftOfCenter) {
			alpha = 2 * (float) Math.PI - alpha;
		}
		// Removing the heading turns the screen angle back into the partners' frame, the reverse
		// of the + heading in drawDots().
		alpha = (float) (alpha - heading * Math.PI / 180);
		while (alpha < 0) {
			alpha += 2 * Math.PI;
		}
		// Rounding to whole degrees and taking % 360 folds 360° back to 0, and multiplying by 4
		// makes each π of the result one 45° slice. Example: pX 5, pY 10 and heading 90 give
		// 26.57° − 90° → 296.57°, rounded to 297°; times 4 that is 6.6π, so slice 6.
		alpha = (int) Math.round(alpha * 180 / Math.PI) % 360 * (float) Math.PI / 180 * 4;
		int sliceIdx = (int) Math.floor(alpha / Math.PI);
		// alpha is now the start angle of the slice, and a partner belongs to it when its
		// direction lies in (alpha, alpha + π/4].
		alpha = sliceIdx * (float) Math.PI / 4;
		List<Partner> selected = new List<Partner>();
		for (Partner p : people) {
			float[] dirAndDist = p.getDistanceAndDirectionFromMe();
			float pDist = dirAndDist[0];
			// A direction of exactly 0 would match no slice, because the lower bound is open, so
			// it is moved to just under 2π and falls in slice 7.
			float pAlpha = dirAndDist[1] == 0 ? (float) (dirAndDist[1] + 6.282185307179586)
					: dirAndDist[1];
			// A partner counts only if it is within the set distance and its unscattered radius (5
			// units plus its scaled distance) lies on the same side of the 15-unit ring as the
			// touch.
			if ((!(pDist > distance)
					&& (radarUnit * 5 + pDist * radarUnit * 20 / distance <= radarUnit * 15) == (dist <= radarUnit * 15)
					&& pAlpha > alpha && pAlpha <= alpha + Math.PI / 4)) {
				selected.add(p);
			}
		}

		if (selected.size() == 0) {
			return null;
		}
		// Slices here count clockwise from up, but canvas arcs start at 3 o'clock, so adding 6
		// turns up into 6 × 45° = 270°. Outer-ring slices add 8; for example, slice 6 becomes 4 in
		// the inner ring and 12 in the outer ring.
		openedSlice = sliceIdx + 6;
		openedSlice %= 8;
		openedSlice += dist <= radarUnit * 15 ? 0 : 8;

		invalidate();
		return selected;
	}

	public void closeSlice() {
		openedSlice = -1;
		invalidate();
	}

	/**
	 * Replaces any running search animation; rotation sweeps from 0 to 360 degrees every 14
	 * seconds.
	 */
	private void searchingAnimation() {
		if (animSearching != null) {
			animSearching.end();
			animSearching = null;
		}
		animSearching = new Anim(0, 360, 14_000, true) {
			protected void update(float value) {
				rotation = Math.round(value);
				RadarView.this.invalidate();
			};
		};
	}

	/**
	 * Animates every dot from where it is now to a freshly computed position over 500 ms. A call
	 * that arrives during a move, during a transition or before dots exists only sets dtPending;
	 * the running move or the end of the transition then runs it, so a burst of setDistance()
	 * calls collapses into few moves.
	 */
	private void moveDots() {
		if (dtOngoing || state != State.DISPLAYING || dots == null) {
			dtPending = true;
			return;
		}
		dtOngoing = true;
		// Resetting pastDots and pastCount makes collision avoidance compare the new targets only
		// with each other.
		pastDots = new float[people.size()][];
		final float[][] dotsFr = dots;
		// This array stays empty until the first update fills it, and drawDots() computes any
		// entry that is still null in the meantime.
		dots = new float[people.size()][];
		final float[][] dotsTo = new float[people.size()][];
		pastCount = 0;
		for (int i = 0; i < people.size(); ++i) {
			dotsTo[i] = positionOfPerson(people.get(i));
			// A dot not yet drawn moves from where it will end.
			if (dotsFr[i] == null) {
				dotsFr[i] = dotsTo[i];
			}
		}
		new Anim(0, 1, 500) {
			protected void update(float value) {
				for (int i = 0; i < people.size(); ++i) {
					// Radius, angle and visibility blend linearly, so a partner that crosses the
					// set distance fades in or out while it moves.
					float[] blended = new float[3];
					blended[0] = dotsFr[i][0] * (1 - value) + dotsTo[i][0] * value;
					blended[1] = dotsFr[i][1] * (1 - value) + dotsTo[i][1] * value;
					blended[2] = dotsFr[i][2] * (1 - value) + dotsTo[i][2] * value;
					dots[i] = blended;
				}
				RadarView.this.invalidate();
			}

			// A pending request starts another move from wherever the dots have stopped.
			protected void finished() {
				dtOngoing = false;
				if (dtPending) {
					dtPending = false;
					moveDots();
				}
			};
		};
	}

	@Override
	protected void sizeIsSet() {
		// Example: a 1080 × 1920 view gives 1080 × 0.96 / 50 = 20.736 px per unit, so the outer
		// ring has a radius of 518.4 px.
		radarUnit = Math.min(w, h) * 0.96f / 50;
	}

	@Override
	protected void onDraw() {
		// Each case paints from back to front, and the centre disk comes last so that dots and
		// slices never cover it.
		switch (state) {
			case SEARCHING:
				// background radar animation
				arc(radarUnit * 25, rotation * 2, 0, 7, green25);
				arc(radarUnit * 20, rotation * 3, 2, 2, pink25);
				arc(radarUnit * 15, rotation * 4, 3, 4, pink25);
				arc(radarUnit * 10, rotation * 5, 5, 6, pink25);

				// zone indicators
				circle(radarUnit * 20, green100);
				circle(radarUnit * 10, green100);
				circleHollow(radarUnit * 25, radarUnit * 15, green25);
				circle(radarUnit * 15, pink25);
				circle(radarUnit * 25, pink50);
				circle(radarUnit * 15, pink50);
				circle(radarUnit * 5, pink50);

				// center disk
				if (!isInEditMode()) {
					// circleShadow exists only outside edit mode, because the constructor returns
					// early in previews.
					ME.getProfilePic().draw(this,
							cx, cy, radarUnit * 10, radarUnit * 10, Img.STYLE_CIRCLE);
					circleShadow.draw(this,
							cx, cy, radarUnit * 10, radarUnit * 10);
				}

				break;

			case TRANSITION:
				// The search layer fades out as transition rises, and the base alphas are restored
				// before the same paints draw the fixed rings.
				green25.setAlpha((int) ((1 - transition) * 64));
				pink25.setAlpha((int) ((1 - transition) * 64));
				green100.setAlpha((int) ((1 - transition) * 255));

				// background radar animation
				arc(radarUnit * 25, rotation * 2, 0, 7, green25);
				arc(radarUnit * 20, rotation * 3, 2, 2, pink25);
				arc(radarUnit * 15, rotation * 4, 3, 4, pink25);
				arc(radarUnit * 10, rotation * 5, 5, 6, pink25);

				// zone indicators
				circle(radarUnit * 20, green100);
				circle(radarUnit * 10, green100);
				green25.setAlpha(64);
				pink25.setAlpha(64);
				green100.setAlpha(255);
				circleHollow(radarUnit * 25, radarUnit * 15, green25);
				circle(radarUnit * 15, pink25);
				circle(radarUnit * 25, pink50);
				circle(radarUnit * 15, pink50);
				circle(radarUnit * 5, pink50);

				// translates from search radar to displaying people radar
				float delta = transition * radarUnit;
				// Each 45° slice is split into bands of 25–22 and 15–12 units and bands of 22–20
				// and 12–10 units, with pink and green alternating by slice and by band to form a
				// checkerboard.
				arcHollow(25 * delta, 22 * delta, heading, 0, 1, pink25);
				arcHollow(15 * delta, 12 * delta, heading, 0, 1, pink25);
				arcHollow(25 * delta, 22 * delta, heading, 2, 1, pink25);
				arcHollow(15 * delta, 12 * delta, heading, 2, 1, pink25);
				arcHollow(25 * delta, 22 * delta, heading, 4, 1, pink25);
				arcHollow(15 * delta, 12 * delta, heading, 4, 1, pink25);
				arcHollow(25 * delta, 22 * delta, heading, 6, 1, pink25);
				arcHollow(15 * delta, 12 * delta, heading, 6, 1, pink25);

				arcHollow(22 * delta, 20 * delta, heading, 1, 1, pink25);
				arcHollow(12 * delta, 10 * delta, heading, 1, 1, pink25);
				arcHollow(22 * delta, 20 * delta, heading, 3, 1, pink25);
				arcHollow(12 * delta, 10 * delta, heading, 3, 1, pink25);
				arcHollow(22 * delta, 20 * delta, heading, 5, 1, pink25);
				arcHollow(12 * delta, 10 * delta, heading, 5, 1, pink25);
				arcHollow(22 * delta, 20 * delta, heading, 7, 1, pink25);
				arcHollow(12 * delta, 10 * delta, heading, 7, 1, pink25);

				arcHollow(25 * delta, 22 * delta, heading, 1, 1, green25);
				arcHollow(15 * delta, 12 * delta, heading, 1, 1, green25);
				arcHollow(25 * delta, 22 * delta, heading, 3, 1, green25);
				arcHollow(15 * delta, 12 * delta, heading, 3, 1, green25);
				arcHollow(25 * delta, 22 * delta, heading, 5, 1, green25);
				arcHollow(15 * delta, 12 * delta, heading, 5, 1, green25);
				arcHollow(25 * delta, 22 * delta, heading, 7, 1, green25);
				arcHollow(15 * delta, 12 * delta, heading, 7, 1, green25);

				arcHollow(22 * delta, 20 * delta, heading, 0, 1, green25);
				arcHollow(12 * delta, 10 * delta, heading, 0, 1, green25);
				arcHollow(22 * delta, 20 * delta, heading, 2, 1, green25);
				arcHollow(12 * delta, 10 * delta, heading, 2, 1, green25);
				arcHollow(22 * delta, 20 * delta, heading, 4, 1, green25);
				arcHollow(12 * delta, 10 * delta, heading, 4, 1, green25);
				arcHollow(22 * delta, 20 * delta, heading, 6, 1, green25);
				arcHollow(12 * delta, 10 * delta, heading, 6, 1, green25);

				// drawLine uses the stroke width whatever the style, and drawSlice() may have left
				// pink25 one unit wide, so the width is set every frame. The four diameters at 45°
				// steps form eight spokes.
				pink25.setStrokeWidth(C.dp(2f));
				line(25 * delta, heading, 0, pink25);
				line(25 * delta, heading, 1, pink25);
				line(25 * delta, heading, 2, pink25);
				line(25 * delta, heading, 3, pink25);

				drawDots(transition);

				// center disk
				ME.getProfilePic().draw(this,
						cx, cy, radarUnit * 10, radarUnit * 10, Img.STYLE_CIRCLE);
				circleShadow.draw(this,
						cx, cy, radarUnit * 10, radarUnit * 10);

				break;

			// Draws the same picture as the end of TRANSITION, at full scale and without the
			// search layer.
			case DISPLAYING:
				// zone indicators
				circleHollow(radarUnit * 25, radarUnit * 15, green25);
				circle(radarUnit * 15, pink25);
				circle(radarUnit * 25, pink50);
				circle(radarUnit * 15, pink50);
				circle(radarUnit * 5, pink50);

				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 0, 1, pink25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 0, 1, pink25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 2, 1, pink25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 2, 1, pink25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 4, 1, pink25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 4, 1, pink25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 6, 1, pink25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 6, 1, pink25);

				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 1, 1, pink25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 1, 1, pink25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 3, 1, pink25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 3, 1, pink25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 5, 1, pink25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 5, 1, pink25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 7, 1, pink25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 7, 1, pink25);

				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 1, 1, green25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 1, 1, green25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 3, 1, green25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 3, 1, green25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 5, 1, green25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 5, 1, green25);
				arcHollow(25 * radarUnit, 22 * radarUnit, heading, 7, 1, green25);
				arcHollow(15 * radarUnit, 12 * radarUnit, heading, 7, 1, green25);

				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 0, 1, green25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 0, 1, green25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 2, 1, green25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 2, 1, green25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 4, 1, green25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 4, 1, green25);
				arcHollow(22 * radarUnit, 20 * radarUnit, heading, 6, 1, green25);
				arcHollow(12 * radarUnit, 10 * radarUnit, heading, 6, 1, green25);

				pink25.setStrokeWidth(C.dp(2f));
				line(25 * radarUnit, heading, 0, pink25);
				line(25 * radarUnit, heading, 1, pink25);
				line(25 * radarUnit, heading, 2, pink25);
				line(25 * radarUnit, heading, 3, pink25);

				drawDots(1);

				// The opened slice is drawn over the dots.
				if (openedSlice != -1) {
					drawSlice();
				}

				// center disk
				ME.getProfilePic().draw(this,
						cx, cy, radarUnit * 10, radarUnit * 10, Img.STYLE_CIRCLE);
				circleShadow.draw(this,
						cx, cy, radarUnit * 10, radarUnit * 10);

				break;
		}
	}

	/**
	 * Positions still null are computed and cached. pastCount restarts, so these lazily placed
	 * dots avoid only each other.
	 */
	private void drawDots(float transition) {
		pastCount = 0;
		for (int i = 0; i < people.size(); ++i) {
			Partner p = people.get(i);
			float[] polarCrd = dots[i];
			if (polarCrd == null) {
				polarCrd = positionOfPerson(p);
				dots[i] = polarCrd;
			}
			// A partner outside the set distance with no fade in progress is not drawn.
			if (polarCrd[2] == 0) {
				continue;
			}

			pink25.setAlpha((int) (polarCrd[2] * 64));
			pink100.setAlpha((int) (polarCrd[2] * 255));

			// Angles run clockwise from up, so x uses sin and y subtracts cos; transition scales
			// the radius while the dots slide out.
			float derotation = heading * (float) Math.PI / 180f;
			float angle = polarCrd[1] + derotation;
			float dotX = cx + polarCrd[0] * (float) Math.sin(angle) * transition;
			float dotY = cy - polarCrd[0] * (float) Math.cos(angle) * transition;
			circle(dotX, dotY, radarUnit * 1.5f, pink25, radarUnit / 2);
			circle(dotX, dotY, radarUnit, pink100);
		}
		// The base alphas are restored because the same paints draw the rings on the next frame.
		pink25.setAlpha(64);
		pink100.setAlpha(255);
	}

	/**
	 * −1 means no slice is open. Values 0 to 7 are inner-ring slices between 5 and 15 units, and 8
	 * to 15 are outer-ring slices between 15 and 25 units, each counted in 45° steps clockwise
	 * from 3 o'clock before heading.
	 */
	private int openedSlice = -1;

	/**
	 * Fills the slice with pink50, then outlines it with a one-unit pink25 stroke. Both paints get
	 * their usual style back, but pink25 keeps that stroke width until onDraw() sets it again.
	 */
	private void drawSlice() {
		boolean innerRing = openedSlice < 8;
		int sliceIdx = openedSlice % 8;

		pink50.setStyle(Paint.Style.FILL);
		arcHollow((innerRing ? 15 : 25) * radarUnit, (innerRing ? 5 : 15) * radarUnit,
				heading, sliceIdx, 1, pink50);
		pink50.setStyle(Paint.Style.STROKE);
		pink50.setStrokeWidth(C.dp(2f));
		pink25.setStrokeWidth(radarUnit);
		pink25.setStyle(Paint.Style.STROKE);
		arcHollow((innerRing ? 15 : 25) * radarUnit, (innerRing ? 5 : 15) * radarUnit,
				heading, sliceIdx, 1, pink25);
		pink25.setStyle(Paint.Style.FILL);
	}

	/**
	 * Reused by the arc helpers to avoid allocating a rectangle on each call.
	 */
	private RectF rect = new RectF();

	/**
	 * Draws a pie wedge from the centre. Canvas angles are degrees clockwise from 3 o'clock; the
	 * wedge starts at degreesTo + orientation × 45 and sweeps 45 × amount.
	 */
	private void arc(
			float radius, int degreesTo, int orientation, int amount, Paint paint) {
		rect.left = cx - radius;
		rect.right = cx + radius;
		rect.top = cy - radius;
		rect.bottom = cy + radius;
		getCanvas().drawArc(rect, degreesTo + orientation * 45, 45 * amount, true, paint);
	}

	/**
	 * Builds an annular sector: the outer arc runs forward, the inner arc runs back over the same
	 * angles, and close() joins the two ends. With heading 0, orientation 2 covers 90° to 135°.
	 */
	private void arcHollow(float outerRadius, float innerRadius, float headingDegrees,
			int orientation, int amount, Paint paint) {
		Path path = new Path();
		rect.left = cx - outerRadius;
		rect.right = cx + outerRadius;
		rect.top = cy - outerRadius;
		rect.bottom = cy + outerRadius;
		path.arcTo(rect, headingDegrees + orientation * 45, 45 * amount);
		rect.left = cx - innerRadius;
		rect.right = cx + innerRadius;
		rect.top = cy - innerRadius;
		rect.bottom = cy + innerRadius;
		path.arcTo(rect, headingDegrees + orientation * 45 + 45 * amount, -45 * amount);
		path.close();
		getCanvas().drawPath(path, paint);
	}

	private void circle(float r, Paint paint) {
		getCanvas().drawCircle(cx, cy, r, paint);
	}

	/**
	 * Draws a ring as one stroke as wide as the band and centred on the middle radius; for
	 * example, 25 and 15 units give a 10-unit stroke at 20 units. The paint is left in FILL style
	 * afterwards.
	 */
	private void circleHollow(float outerR, float innerR, Paint paint) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outerR - innerR);
		getCanvas().drawCircle(cx, cy, (outerR + innerR) / 2, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws a diameter of length 2r through the centre at headingDegrees + 45 × oriented, so
	 * oriented values 0 to 3 cover all eight slice borders.
	 */
	private void line(float r, float headingDegrees, float oriented, Paint paint) {
		float alpha = (headingDegrees + 45 * oriented) * (float) Math.PI / 180f;
		getCanvas().drawLine(cx - r * (float) Math.cos(alpha),
				cy - r * (float) Math.sin(alpha),
				cx + r * (float) Math.cos(alpha),
				cy + r * (float) Math.sin(alpha), paint);
	}

	// input: prePos[0] - distance
	// prePos[1] - angle (rads)
	// output: postPos[0] - distance
	// postPos[1] - angle (rads)
	// postPos[2] - 1 if within the set distance, else 0
	private float[] positionOfPerson(Partner p) {
		// calculate position ignoring collisions
		float[] prePos = p.getDistanceAndDirectionFromMe();
		// Maps the real distance linearly, so 0 lands on the 5-unit circle and this.distance on
		// the 25-unit ring. Example: with distance 1000, a partner at 480 gives 5 + 9.6 = 14.6
		// units, which shiftAway() below moves to 14.5.
		float distance = radarUnit * 5 + prePos[0] * radarUnit * 20 / this.distance;
		if (distance > radarUnit * 25) {
			distance = radarUnit * 26; // places it beyond the outer border
		}
		float angle = prePos[1];

		// correct for collision
		for (int i = 0; i < pastCount; ++i) {
			float[] pastPos = pastDots[i];
			if (pastPos[0] - radarUnit / 2 < distance && distance < pastPos[0] + radarUnit / 2
					&& pastPos[1] - 0.035 < angle && angle < pastPos[1] + 0.035) {
				// The parsed id seeds the shift, so a partner scatters the same way each time.
				// getDbid() must hold a decimal int, or parseInt throws NumberFormatException.
				int prng = Integer.parseInt(p.getDbid());

				float[] distCnstraints = {5 * radarUnit, 15 * radarUnit, 25 * radarUnit};
				// Radius shifts are kept between the 5-, 15- and 25-unit borders, and angle shifts
				// are kept within the 45° slice borders.
				distance = scatter(distance, radarUnit / 2, prng, 16, 3, distCnstraints);
				float[] angCnstraints = {0, 0.7853982f, 1.5707964f, 2.3561945f, 3.1415927f,
						3.926991f, 4.712389f, 5.4977875f, 6.2831855f};
				angle = scatter(angle, 0.035f, prng, 64, 9, angCnstraints);
			}
		}

		// store position of this person for future collisions
		pastDots[pastCount++] = new float[]{distance, angle};

		// check for collisions with, and keep dot within, each of the zones
		if (distance <= radarUnit * 5.5) {
			distance = 5.5f * radarUnit;
		}
		// Dots are nudged half a unit off the ring borders and 0.035 rad off each slice border so
		// that none sits on a line. A radius of 26 units lies outside these bands and is left as
		// it is.
		distance = shiftAway(distance, 15 * radarUnit, radarUnit / 2);
		distance = shiftAway(distance, 25 * radarUnit, radarUnit / 2);
		angle = shiftAway(angle, 0, 0.035f);
		angle = shiftAway(angle, 0.7853982f, 0.035f);
		angle = shiftAway(angle, 1.5707964f, 0.035f);
		angle = shiftAway(angle, 2.3561945f, 0.035f);
		angle = shiftAway(angle, 3.1415927f, 0.035f);
		angle = shiftAway(angle, 3.926991f, 0.035f);
		angle = shiftAway(angle, 4.712389f, 0.035f);
		angle = shiftAway(angle, 5.4977875f, 0.035f);
		angle = shiftAway(angle, 6.2831855f, 0.035f);

		// The third value is 1 only when the partner is within the set distance, and drawDots()
		// uses it as alpha and to skip hidden dots.
		return new float[]{distance, angle, p.getDistanceFromMe() <= this.distance ? 1 : 0};
	}

	// SUPPORT METHODS

	// if within epsilon of the border, moves value to epsilon away from it on its own side
	private float shiftAway(float value, float dvBorder, float epsilon) {
		// The band is open, so a value exactly epsilon away is returned unchanged, and a value on
		// the border goes to the lower side. Example: border 15, epsilon 0.5 and value 15.2 give
		// 15.5.
		if (!(value > dvBorder - epsilon && value < dvBorder + epsilon)) {
			return value;
		} else if (value <= dvBorder) {
			return dvBorder - epsilon;
		} else {
			return dvBorder + epsilon;
		}
	}

	/**
	 * Moves value by between one and two steps, in a direction fixed by seed. Example: seed 37
	 * with modulus 16 gives r = (37 % 17) / 16 = 0.1875, a shift of 1.1875 steps. Only the first
	 * count constraints are checked.
	 */
	private float scatter(float value, float step, int seed, int modulus, int count,
			float[] cnstraints) {
		float r = (seed % (modulus + 1)) / (float) modulus; // randomish value in [0, 1]
		// The sign depends on seed × step × modulus, so for radii it also depends on radarUnit.
		boolean polarity = (int) (seed * step * modulus) % 2 == 1;
		float newValue = value + (polarity ? 1 : -1) * (r + 1) * step;
		// the shifted value is kept only if it crosses none of the constraints
		boolean noConflict = true;
		// A constraint conflicts when value and newValue fall on different sides of it; a value
		// equal to the constraint counts as the lower side.
		for (int i = 0; i < count; ++i) {
			if (!(value <= cnstraints[i] && newValue <= cnstraints[i]
					|| value > cnstraints[i] && newValue > cnstraints[i])) {
				noConflict = false;
				break;
			}
		}
		// If the shift would cross any of the first count constraints, the same amount is applied
		// in the other direction instead. For example, value 14.8, step 0.5 and r 0.5 give 15.55,
		// which crosses 15, so 14.05 is used.
		return noConflict ? newValue : value - (r + 1) * (polarity ? 1 : -1) * step;
	}
}
