/*
 * Drives a radar screen that fetches nearby partners, plots them on the radar, and lets the user
 * narrow the shown radius with a distance slider and plus and minus buttons. A tap on the radar
 * opens a slice whose partners appear as stickers, while a vertical drag slides the radar and
 * shows hint texts: a long enough downward pull starts a new search, and holding the radar at its
 * upper limit starts a countdown timer. The integer sliceOpen is the shared state that touch, back
 * and animation code all check: 0 closed, 1 a slice open, -1 while an animation, search or
 * location update runs. Searches start from resume, are cancelled in pause, and start again after
 * a refresh fade or a location update.
 */
package com.jaltanor.appyou.vc.main;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.interfaces.LocationIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.controls.Slider;
import com.jaltanor.appyou.views.controls.StickersScrollView;
import com.jaltanor.appyou.views.surfaces.main.RadarView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Slider.Delegate so sliderChanged and sliderDragEnded receive events from
 * sliderDistance, which registers this object in willOpen.
 */
public class RadarVC extends VC implements Slider.Delegate
{
	@Override
	public void willOpen()
	{
		// resume, the touch handler and the slider callbacks read these fields without null
		// checks, so they rely on willOpen having run first.
		bckg(R.drawable.bckg_radar);
		radar = (RadarView) v(R.id.radar);
		stickers = (StickersScrollView) v(R.id.stickers);
		viewSearching = view(R.id.vSearching);
		viewDistance = view(R.id.vDistance);

		t(R.id.btInvite).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				C.share(C.S(R.string.invite_text));
			}
		});

		sliderDistance = (Slider) v(R.id.sliderDistance);
		sliderDistance.setDelegate(this);
		txPeople = tx(R.id.txPeople);

		v(R.id.btMinus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Steps the chosen radius, shown in km by sliderChanged, by one.
				sliderDistance.setVal1(sliderDistance.getVal1() - 1);
			}
		});
		v(R.id.btPlus).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sliderDistance.setVal1(sliderDistance.getVal1() + 1);
			}
		});

		hintUpper = tx(R.id.hintUpper);
		hintLower = tx(R.id.hintLower);
	}

	/**
	 * The handler reads people and sliceOpen, which stay null and -1 until a search answers, so
	 * touches are ignored until then.
	 */
	@Override
	public void didOpen()
	{
		initRadarTouchHandler();
	}

	@Override
	public void didBecomeActive()
	{
		M.defaultNavButtons();
	}

	@Override
	public boolean back()
	{
		// Back is consumed only while a slice is open; renewStickers closes it and then tries to
		// open a slice at (0,0), and when that returns null the distance view fades back in.
		if(sliceOpen == 1)
		{
			touchPoint = new Point();
			renewStickers();
			return true;
		}
		return false;
	}

	@Override
	public void resume()
	{
		// A search starts only if no result is held and none is pending, so returning to the
		// screen does not repeat a finished search.
		if(people == null && searchSi == null)
			searchPartners();

		// When results are held but the radar shows none, the distance view is restored at once,
		// without the fade that searchPartners uses.
		if(people != null && radar.getPeople() == null)
		{
			//show radar with distance
			viewSearching.setVisibility(View.GONE);
			viewSearching.setAlpha(0);
			viewDistance.setVisibility(View.VISIBLE);
			viewDistance.setAlpha(1);

			int maxDistance = maxDistance();
			radar.setDistance(maxDistance);
			radar.setPeople(people);

			sliderDistance.setMaxWithVal1(maxDistance, maxDistance);

			// sliceOpen becomes 0 after the same 1000 ms that the fade in searchPartners takes,
			// keeping touches blocked until then.
			C.runDelayed(1000, new Runnable()
			{
				@Override
				public void run()
				{
					sliceOpen = 0;
				}
			});

		}
	}

	@Override
	public void pause()
	{
		//cancel search if pending
		if(searchSi != null)
		{
			// Clearing searchSi lets the next resume start a fresh search, since resume checks
			// searchSi == null.
			searchSi.cancel();
			searchSi = null;
		}
	}


	//
	//
	// partner search
	//
	//
	private void searchPartners()
	{
		searchSi = new SiteIT(SiteIT.ACTION.GET_PARTNERS, 100,80, false, 1)
		{
			@Override
			protected void finished(Status status)
			{
				searchSi = null;
			}

			@Override
			protected void answer(Object data)
			{
				// people is non-null from here on, which maxDistance needs because it iterates the
				// list.
				people = (List<Partner>) data;

				//partner found
				int maxDistance = maxDistance();
				radar.setDistance(maxDistance);
				radar.setPeople(people);

				sliderDistance.setMaxWithVal1(maxDistance, maxDistance);

				// An empty list gives a maximum distance of 0 and shows the alert offering a
				// location refresh or settings.
				if(people.size() == 0)
					emptyRadar();

				//show radar with distance
				viewDistance.setVisibility(View.VISIBLE);

				new Anim(0, 1, 1000)
				{
					@Override
					protected void update(float value)
					{
						viewSearching.setAlpha(1 - value);
						viewDistance.setAlpha(value);
					}

					@Override
					protected void finished()
					{
						viewSearching.setVisibility(View.GONE);
						sliceOpen = 0;
					}
				};
			}
		};

		//report stats
		int genderType = AppSettings.getInt("searchGender", ME.getGenderSearch().ordinal());
		// The saved gender value, defaulting to the user's gender-search ordinal, is remapped 0 to
		// 1, 1 to 0 and any other value to 2; for example value 1 with the default ages reports
		// "G:0/A:18-50".
		StatsIT.reportProcess("Search/Radar",
				C.SF("G:%d/A:%d-%d", genderType == 0 ? 1 : genderType == 1 ? 0 : 2, AppSettings.getInt("searchAgeFrom", 18), AppSettings.getInt("searchAgeTo", 50)));
	}



	//
	//
	// radar touch handling
	//
	//
	private void initRadarTouchHandler()
	{
		radar.setTouchHandler(new V.TouchHandler(-(!C.winLarge() ? 0 : C.dp(280)), -C.barHeight())
		{
			@Override
			public boolean down(float x, float y)
			{
				// Touches are taken only when results exist and no animation or search is running;
				// the sticker and slider drags are cancelled so one gesture does not drive two
				// controls.
				if(people != null && sliceOpen != -1)
				{
					moving = true;
					touchPoint = new Point((int) x, (int) y);
					touchShift = 0;

					stickers.cancelDragging();
					sliderDistance.cancelDragging();
					return true;
				}
				return false;
			}

			@Override
			public boolean move(float x, float y)
			{
				if(moving)
				{
					// Until the finger has travelled 8 in either axis, touchShift keeps the
					// largest offset from the down point; for example moving 5 in x and 9 in y
					// sets it to 9, and the next move switches to dragging.
					if(touchShift < 8)
						touchShift = Math.max(Math.max(touchShift, Math.abs(x - touchPoint.x)), Math.abs(y - touchPoint.y));
					else
					{
						//
						// moving radar up and down, make bottom part follow finger
						//
						if(touchShift != 2000)
						{
							//once touchshift is above 8, it stays at 2000
							touchShift = 2000;
							//touch point changes so sliceShift doesnt jump
							touchPoint = new Point((int) x, (int) y);
							if(radarAnim != null)
							{
								// A still-running return animation is stopped, and the radar's
								// current top offset is subtracted from the anchor so the drag
								// continues from where the animation left the radar instead of
								// jumping.
								radarAnim.stop();
								radarAnim = null;
								touchPoint.y -= radar.l(V.TOP);
							}
						}
						// The vertical drag offset is clamped to the range C.dp(-60) to C.dp(60).
						float sliceShift = Math.max(C.dp(-60), Math.min(C.dp(60), y - touchPoint.y));
						radar.l(V.TOP, sliceShift, V.BOTTOM, C.dp(190) - sliceShift);

						//position hint too
						V.l(hintUpper, V.TOP, radar.l(V.TOP) - C.dp(20));

						//set hint alphas
						if(sliceShift > 0)
						{
							// Hint opacity grows linearly with the pull and is full at C.dp(30);
							// for example a pull of C.dp(15) gives 0.5. Only the hint on the
							// pulled side is visible.
							hintUpper.setAlpha(Math.min(1, sliceShift / C.dp(30)));
							hintLower.setAlpha(0);
						}
						else
						{
							hintUpper.setAlpha(0);
							hintLower.setAlpha(Math.min(1, -sliceShift / C.dp(30)));
						}

						//set hint texts
						if(Math.abs(sliceShift) <= C.dp(30))
						{
							// Texts depend on whether the pull has passed C.dp(30), the same
							// threshold up uses to refresh or close, and on whether a slice is
							// open.
							if(sliceOpen == 0)
							{
								hintUpper.setText(C.S(R.string.radar_refresh_1));
								hintLower.setText("");
							}
							else
							{
								hintUpper.setText(C.S(R.string.radar_close_1a));
								hintLower.setText(C.S(R.string.radar_close_1b));
							}
						}
						else
						{
							if(sliceOpen == 0)
							{
								hintUpper.setText(C.S(R.string.radar_refresh_2));
								// While the countdown runs, the lower hint keeps its number
								// instead of being cleared.
								if(tetrisTimer == null)
									hintLower.setText("");
							}
							else
							{
								hintUpper.setText(C.S(R.string.radar_close_2));
								hintLower.setText(C.S(R.string.radar_close_2));
							}
						}


						//tetris logic
						if(sliceOpen == 0 && sliceShift == C.dp(-60))
						{
							// The countdown starts only with no slice open and the radar held at
							// its upper limit; only one timer is kept, so further moves at the
							// limit do not start another.
							if(tetrisTimer == null)
							{
								tetrisCounter = 5;
								tetrisTimer = new Timer();
								// The first tick comes after 1000 ms and then one per second: the
								// counter goes 5 to 4 without text, shows 3, 2 and 1, and at 0
								// sets the surprise text and calls M.openTetris, about five
								// seconds after the limit was reached.
								tetrisTimer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										tetrisCounter--;
										// TimerTask.run executes on the Timer's own background
										// thread, not the thread that handles touches.
										if(tetrisCounter <= 3)
											C.runOnMain(new Runnable()
											{
												@Override
												public void run()
												{
													if(tetrisCounter > 0)
														hintLower.setText(C.SF("%d", tetrisCounter));
													else
													{
														hintLower.setText(C.SF("SURPRISE!"));
														M.openTetris();
														//stop timer
														if(tetrisTimer != null)
														{
															tetrisTimer.cancel();
															tetrisTimer = null;
														}
													}
												}
											});
									}
								}, 1000, 1000);
							}
						}
						else
						{
							// Moving away from the limit, or having a slice open, cancels the
							// countdown.
							if(tetrisTimer != null)
							{
								tetrisTimer.cancel();
								tetrisTimer = null;
							}
						}
					}
					return true;
				}
				return false;
			}

			@Override
			public boolean up(boolean cancel, float x, float y)
			{
				if(moving)
				{
					moving = false;
					// Travel under C.dp(8) counts as a tap; touchShift returns to its initial 10.
					if(touchShift < C.dp(8))
					{
						//no slide, normal tap
						touchShift = 10;
						//get sticker under this point
						if(sliceOpen == 0)
							showStickers();
						else if(sliceOpen == 1)
							renewStickers();
					}
					else
					{
						//if more shift, then animate to orig place or refresh
						float sliceShift = Math.max(C.dp(-60), Math.min(C.dp(60), y - touchPoint.y));
						// The radar animates from the released offset back to 0 over 300 ms;
						// radarAnim is kept so a new drag can stop it midway.
						radarAnim = new Anim(sliceShift, 0, 300, Anim.Ease.OUT)
						{
							@Override
							protected void update(float value)
							{
								radar.l(V.TOP, value, V.BOTTOM, C.dp(190) - value);
								//change hint pos too
								V.l(hintUpper, V.TOP, radar.l(V.TOP) - C.dp(20));

								// Only the hint on the side of the current value fades; the other
								// keeps the alpha it had at release until the value reaches 0.
								if(value > 0)
								{
									float hintAlpha = Math.min(C.dp(30), value);
									hintUpper.setAlpha(hintAlpha / C.dp(30));
								}
								else if(value < 0)
								{
									float hintAlpha = Math.min(C.dp(30), -value);
									hintLower.setAlpha(hintAlpha / C.dp(30));
								}
								else
								{
									hintUpper.setAlpha(0);
									hintLower.setAlpha(0);
								}
							}

							@Override
							protected void finished()
							{
								radarAnim = null;
							}
						};

						// Past C.dp(30), a downward pull with no slice open refreshes, and with a
						// slice open a pull either way closes it by way of a (0,0) touch point; an
						// upward pull with no slice open only animates back.
						if(Math.abs(sliceShift) > C.dp(30))
						{
							//refresh radar
							if(sliceOpen == 0)
							{
								if(sliceShift > 0)
									refreshRadar();
							}
							else if(sliceOpen == 1)
							{
								//close slices
								touchPoint = new Point();
								renewStickers();
							}
						}
					}
				}

				// Both branches return true; a cancel also clears moving, and a normal release
				// stops any running countdown.
				if(cancel)
				{
					moving = false;
					return true;
				}
				else
				{
					//tetris
					if(tetrisTimer != null)
					{
						tetrisTimer.cancel();
						tetrisTimer = null;
					}
					return true;
				}
			}
		});
	}


	//
	// moving radar up
	private void refreshRadar()
	{
		// Dropping the old list keeps resume from restoring it; the new search starts only after
		// the 500 ms fade to the searching view.
		sliceOpen = -1;
		people = null;
		radar.setPeople(null);

		//reset radar
		viewSearching.setVisibility(View.VISIBLE);
		new Anim(0, 1, 500)
		{
			@Override
			protected void update(float value)
			{
				viewDistance.setAlpha(1 - value);
				viewSearching.setAlpha(value);
			}

			@Override
			protected void finished()
			{
				viewDistance.setVisibility(View.GONE);
				searchPartners();
			}
		};
	}


	//
	// nobody found around, offer location refresh or settings
	private void emptyRadar()
	{
		Alert.custom(C.S(R.string.info), C.S(R.string.no_one_around), new String[] {C.S(R.string.cancel), C.S(R.string.refresh_location), C.S(R.string.goto_settings)}, new Alert.ButtonHandler()
		{
			@Override
			public void action(int actionId)
			{
				switch(actionId)
				{
					case 0: //cancel
						break;
					case 1: //refresh location
						// Touches stay blocked while the location is fetched and sent; sliceOpen
						// goes back to 0 only on failure, because a successful update goes through
						// refreshRadar.
						sliceOpen = -1;
						showLoading();
						captionLoading(C.S(R.string.refresh_location_prog));
						locIt = new LocationIT();
						locIt.getLocation(new LocationIT. Handler()
						{
							@Override
							public void location(double lat, double lon, boolean precise)
							{
								//update location, ask for new radar search
								ME.setLocation(lat, lon);

								new SiteIT(SiteIT.ACTION.UPDATE_USER_LOCATION)
								{
									@Override
									protected void finished(Status st)
									{
										hideLoading();
										if(st.isOk())
											refreshRadar();
										else
											sliceOpen = 0;
									}

									@Override
									protected void answer(Object data)
									{
										//then refresh radar
										refreshRadar();

									}
								};
								// locIt holds the location request only until one of its callbacks
								// runs.
								locIt = null;
							}

							@Override
							public void error()
							{
								sliceOpen = 0;
								hideLoading();
								Alert.info(C.S(R.string.check_gps));
								locIt = null;
							}
						});
						break;
					case 2: //open settings location
						M.leftMenuSelectItem(14);
						break;
				}
			}
		});
	}



	//
	// distance slider delegate
	//
	@Override
	public void sliderChanged(Slider slider)
	{
		// Ignored until a search has answered.
		if(people == null)
			return;

		//update people number
		int radius = sliderDistance.getVal1();
		// Counts partners within the radius, inclusive; for example distances 2.5, 7 and 12 with
		// radius 7 give 2 people.
		int count = 0;
		for(Partner p : people)
			if(p.getDistanceFromMe() <= radius)
				count++;
		txPeople.setText(String.format("%d people in %d km", count, radius));

		//update radar
		radar.setDistance(radius);
	}

	@Override
	public void sliderDragEnded(Slider slider)
	{
		// Saves the radius under searchDistance once a drag ends instead of on every change.
		AppSettings.set("searchDistance", sliderDistance.getVal1());
	}




	//
	//
	// stickers
	//
	//


	private void showStickers()
	{
		List<Partner> sectorPeople = radar.openSlice(touchPoint);
		// A null result from openSlice leaves the screen unchanged.
		if(sectorPeople == null)
			return;

		sliceOpen = -1;
		// The tap point is kept in sliceTouchPoint because later touches replace touchPoint, while
		// renewStickers needs this point to run the motion in reverse.
		sliceTouchPoint = touchPoint;

		stickers.setVisibility(View.VISIBLE);
		stickers.setPeople(sectorPeople);

		// tX and tY are the tap's offsets from the radar's horizontal centre and from C.dp(90)
		// below its height; as value goes from 1 to 0, the terms added to the final bottom
		// C.dp(10) and horizontal 0 shrink from the full offsets to nothing.
		final float tX = sliceTouchPoint.x - radar.getWidth() / 2;
		final float tY = sliceTouchPoint.y - radar.getHeight() - C.dp(90);

		new Anim(1, 0, 500, Anim.Ease.OUT)
		{
			@Override
			protected void update(float value)
			{
				viewDistance.setAlpha(value);
				stickers.l(V.BOTTOM, C.dp(10) - tY * value, V.HORIZONTAL, tX * value);
			}

			@Override
			protected void finished()
			{
				viewDistance.setVisibility(View.GONE);
				sliceOpen = 1;
			}
		};
	}

	private void renewStickers()
	{
		// Runs the opening motion in reverse over 300 ms, then closes the slice and tries the one
		// at the current touchPoint, so a tap on another slice switches straight to it.
		sliceOpen = -1;
		stickers.setPeople(null);

		final float tX = sliceTouchPoint.x - radar.getWidth() / 2;
		final float tY = sliceTouchPoint.y - radar.getHeight() - C.dp(90);

		new Anim(0, 1, 300)
		{
			@Override
			protected void update(float value)
			{
				stickers.l(V.BOTTOM, C.dp(10) - tY * value, V.HORIZONTAL, tX * value);
			}

			@Override
			protected void finished()
			{
				radar.closeSlice();

				//open next sector
				final List<Partner> sectorPeople = radar.openSlice(touchPoint);

				if(sectorPeople == null)
				{
					//missed all stickers
					stickers.setVisibility(View.GONE);
					viewDistance.setVisibility(View.VISIBLE);

					new Anim(0, 1, 500)
					{
						@Override
						protected void update(float value)
						{
							viewDistance.setAlpha(value);
						}

						@Override
						protected void finished()
						{
							sliceOpen = 0;
						}
					};
				}
				else
				{
					sliceOpen = -1;
					sliceTouchPoint = touchPoint;

					stickers.setPeople(sectorPeople);

					// Offsets are recomputed for the new point; these locals shadow the outer tX
					// and tY.
					final float tX = sliceTouchPoint.x - radar.getWidth() / 2;
					final float tY = sliceTouchPoint.y - radar.getHeight() - C.dp(90);

					new Anim(1, 0, 500, Anim.Ease.OUT)
					{
						@Override
						protected void update(float value)
						{
							stickers.l(V.BOTTOM, C.dp(10) - tY * value, V.HORIZONTAL, tX * value);
						}

						@Override
						protected void finished()
						{
							sliceOpen = 1;
						}
					};
				}
			}
		};
	}







	//
	//
	// private vars & helpers
	//
	//
	//
	private boolean moving;
	private Point touchPoint;
	private Point sliceTouchPoint;
	/**
	 * Starts at 10, the same value a tap resets it to, which is already past the 8 threshold used
	 * while dragging.
	 */
	private float touchShift = 10;
	private int sliceOpen = -1; // 0 - closed, 1 - open; -1 opening or closing

	private RadarView radar;
	private StickersScrollView stickers;
	private View viewSearching, viewDistance;
	private Slider sliderDistance;
	private TextView txPeople;

	private TextView hintUpper, hintLower;

	/**
	 * Null until a search answers and again during a refresh; the touch, slider and resume code
	 * test it to know whether results exist.
	 */
	private List<Partner> people;

	private SiteIT searchSi;
	private LocationIT locIt;

	/**
	 * Non-null only while the release animation runs.
	 */
	private Anim radarAnim;

	private Timer tetrisTimer;
	/**
	 * Decremented on the timer thread and read inside the Runnable handed to C.runOnMain.
	 */
	private int tetrisCounter;

	//
	// calculating maximal distance
	private int maxDistance()
	{
		// Rounds the farthest partner's distance up, for example 3.2 and 7.1 give 8; an empty list
		// gives 0, and people must be non-null.
		float maxDistance = 0;
		for(Partner p : people)
		{
			maxDistance = Math.max(maxDistance, p.getDistanceFromMe());
		}
		return (int) Math.ceil(maxDistance);
	}

}
