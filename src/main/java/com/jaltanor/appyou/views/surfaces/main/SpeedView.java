package com.jaltanor.appyou.views.surfaces.main;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Text;
import com.jaltanor.appyou.interfaces.LocationIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.Status;

import java.util.ArrayList;

public class SpeedView extends V {
	private enum State {NONE, ZOOM_IN, ROTATE, TRANSFORM, PLAY};
	
	private static Text name = new Text(null, C.PINK, true).setAlign(Paint.Align.LEFT),
			data = new Text(null, C.GRAY, false).setAlign(Paint.Align.LEFT);

	private ArrayList<Partner> people,
			pastPeople = new ArrayList<Partner>();
	private Img frame, online, offline, location, camera, like, nope;
	private State state = State.NONE;
	private int rotation;
	private boolean loadingOn, loadingPending, active, moving;
	private float touchX=-1, drag, touchShift, stickerSize, transform;
	private final float aspectRatio=1.25f;
	private VC vc;
	
	public SpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()) return;
		frame = Img.create(R.drawable.sticker);
		online = Img.create(R.drawable.ac_online);
		offline = Img.create(R.drawable.ac_offline);
		location = Img.create(R.drawable.icon_location_small);
		camera = Img.create(R.drawable.icon_photos);
		like = Img.create(R.drawable.thumb_up_big);
		nope = Img.create(R.drawable.thumb_down_big);
		initTouchHandler();
	}
	
	public void setVC(VC vc) {
		this.vc=vc;
	}
	
	@Override
	protected void onDetach() {
		frame.detach(this);
		frame=null;
		online.detach(this);
		online=null;
		offline.detach(this);
		offline=null;
		location.detach(this);
		location=null;
		camera.detach(this);
		camera=null;
		like.detach(this);
		like=null;
		nope.detach(this);
		nope=null;
		if(people!=null) {
			// Only the first two profile pictures are ever attached, so only those are detached.
			if(people.size()>=1) people.get(0).getProfilePic().detach(this);
			if(people.size()>=2) people.get(1).getProfilePic().detach(this);
		}
		if(anim!=null) {
			anim.stop();
			anim=null;
		}
		super.onDetach();
	}
	
	public void resume() {
		// A search starts only when the user has at least one picture and no list or request
		// exists yet.
		if(people==null && searchSi==null && ME.getPics().size()>0)
			searchPartners(); // start searching for potential partners when activity is resumed
		
		// if there are some people, check if the top profile has been already liked/disliked
		if(people!=null && people.size()>0) {
			if(people.get(0).getLikedByMe()!=Partner.LikeState.UNKNOWN) {
				setLiked(people.get(0).getLikedByMe()==Partner.LikeState.LIKED, false);
			} else if(people.get(0).isBlockedByMe()) {
				setLiked(false, false);
			}
		}
	}
	
	public void pause() {
		// Cancelling leaves people null when nothing has arrived, so the next resume starts the
		// search again.
		if(searchSi!=null) {
			searchSi.cancel();
			searchSi=null;
		}
	}
	
	private SiteIT searchSi;
	private void searchPartners() {
		loadingAnimation(true);
		
		searchSi = new SiteIT(SiteIT.ACTION.GET_PARTNERS, 20, 1000, true, 0) {
			protected void finished(Status status) {
				searchSi=null;
			}
			protected void answer(Object answer) {
				people = (ArrayList<Partner>) answer;
				if(people.size()>0) {
					if(people.size()>=1) people.get(0).getProfilePic().attach(SpeedView.this);
					if(people.size()>=2) people.get(1).getProfilePic().attach(SpeedView.this);
					loadingAnimation(false);
				} else {
					noMorePeople();
				}
			}
		};
		
		// report search
		int gender = AppSettings.getInt("searchGender", ME.getGenderSearch().ordinal());
		// The reported gender swaps values 0 and 1 and maps every other value to 2.
		StatsIT.reportProcess("Search/Speed", C.SF("G:%d/A:%d-%d", 
				(gender==0 ? 1 : (gender==1 ? 0 : 2)), AppSettings.getInt("searchAgeFrom", 18), AppSettings.getInt("searchAgeTo", 50)));
	}
	
	// after the user liked or disliked someone this is called to download new people for search
	private void newSearchIfNeeded() {
		// Refills only when 10 or fewer people remain, and never runs two requests at once.
		if(people.size()>10 || searchSi!=null) return; // we have enough people or we are searching now already
		
		searchSi = new SiteIT(SiteIT.ACTION.GET_PARTNERS, 20, 1000, true, 0) {
			protected void finished(Status status) {
				searchSi=null;
			}
			protected void answer(Object answer) {
				for(Partner p : (ArrayList<Partner>) answer) // go through the new people and check if we already have them 
					if(p.findByDbid(people)==null && p.findByDbid(pastPeople)==null) // not in pending and not in already liked
						people.add(p);
				// pastPeople is only needed to filter this one response, so it is cleared once the
				// merge is done.
				pastPeople.clear();
				
				if(people.size()>0) {
					if(people.size()>=1) people.get(0).getProfilePic().attach(SpeedView.this);
					if(people.size()>=2) people.get(1).getProfilePic().attach(SpeedView.this);
					invalidate();
					loadingAnimation(false);
				} else {
					noMorePeople();
				}
			}
		};
	}
	
	private LocationIT locIt;
	
	// user reached the end of available people
	private void noMorePeople() {
		Alert.custom(C.S(R.string.info), C.S(R.string.no_one_around),
				new String[]{ C.S(R.string.cancel), C.S(R.string.refresh_location),
					C.S(R.string.goto_settings) }, new Alert.ButtonHandler() {
					@Override
					public void action(int button) {
						// Button 0 (cancel) needs no action.
						switch(button) {
						case 1:
							// refresh location
							vc.showLoading();
							vc.captionLoading(C.S(R.string.refresh_location_prog));
							locIt = new LocationIT();
							locIt.getLocation(new LocationIT.Handler() {
								@Override
								public void location(double lati, double longi, boolean fresh) {
									ME.setLocation(lati, longi);
									new SiteIT(SiteIT.ACTION.UPDATE_USER_LOCATION) {
										@Override
										protected void finished(Status status) {
											vc.hideLoading();
											if(status.isOk()) {
												// A successful location update starts a fresh
												// search, and its answer replaces the whole people
												// list.
												searchPartners();
											}
										}
									};
									locIt=null;
								}
								@Override
								public void error() {
									vc.hideLoading();
									Alert.info(C.S(R.string.check_gps));
									locIt=null;
								}
							});
							break;
						case 2:
							// goto settings
							M.leftMenuSelectItem(14);
							break;
						}
					};
				});
	}
	
	private Anim anim;
	
	// show / hide the animation shown when view is loading
	private void loadingAnimation(final boolean show) {
		if(loadingOn!=show) { // change only if the status really changed
			loadingOn=show;
			if(show) {
				active=false;
				loadingPending=false;
				
				state=State.ZOOM_IN;
				// Rotation runs 0..120 here, and 120 is a multiple of 60, so the last ZOOM_IN
				// frame has angle 0, exactly like the first ROTATE frame.
				anim = new Anim(0, 120, 2000) {
					@Override
					protected void update(float value) {
						rotation = Math.round(value);
						invalidate();
					}
					@Override
					protected void finished() {
						// Anim is nulled by onDetach and loadingTransform, so a finish that fires
						// after either of them must not start the rotate loop.
						if(anim==null) return; // already stopped
						// A hide request that arrived during ZOOM_IN is held in loadingPending and
						// applied here, so the zoom always finishes before the transform starts.
						if(!loadingPending) {
							state=State.ROTATE;
							anim = new Anim(0, 360, 6000, true) {
								@Override
								protected void update(float value) {
									rotation = Math.round(value);
									invalidate();
								}
							};
						} else {
							loadingTransform();
						}
					}
				};
			} else {
				if(state==State.ROTATE) {
					loadingTransform();
				} else {
					// The loop is only interrupted in ROTATE; in ZOOM_IN the request is left for
					// the zoom's finished callback.
					loadingPending=true;
				}
			}
		}
	}
	
	private void loadingTransform() {
		if(anim!=null) {
			anim.stop();
			anim=null;
		}
		
		new Anim(0, 1, 1000) {
			@Override
			protected void update(float value) {
				transform = value;
				invalidate();
			}
			@Override
			protected void finished() {
				state=State.PLAY;
				active=true;
			}
		};
		state = State.TRANSFORM;
	}
	
	@Override
	protected void sizeIsSet() {
		// try to fit in the sticker within available width/height according to aspect ratio
		if(w>h/aspectRatio) {
			stickerSize = h/aspectRatio;
		} else {
			stickerSize = w;
		}
	}
	
	@Override
	protected void onDraw() {
		if(isInEditMode()) return;
		
		int angle;
		float r, alpha, zoom;
		
		switch(state) {
		case ZOOM_IN:
			zoom = rotation / 120f; // scale sticker size
			angle=rotation;
			while(angle>30) angle-=60; // rotation must start from lowest sticker
			r = stickerSize / 2 * 0.7f * zoom;
			alpha = 0.4f * zoom;
			// The top sticker (angle+180) is drawn first and the bottom one (angle) last, so the
			// lowest sticker overlaps the others.
			loadSticker(angle+180, r, alpha);
			loadSticker(angle-120, stickerSize / 2 * 0.7f * zoom, alpha);
			loadSticker(angle+120, stickerSize / 2 * 0.7f * zoom, alpha);
			loadSticker(angle-60, stickerSize / 2 * 0.7f * zoom, alpha);
			loadSticker(angle+60, stickerSize / 2 * 0.7f * zoom, alpha);
			loadSticker(angle, stickerSize / 2 * 0.7f * zoom, alpha);
			break;
			
		case ROTATE:
			angle=rotation;
			while(angle>30) angle-=60; // rotation must start from lowest sticker
			loadSticker(angle+180, stickerSize / 2 * 0.7f, 0.4f);
			loadSticker(angle-120, stickerSize / 2 * 0.7f, 0.4f);
			loadSticker(angle+120, stickerSize / 2 * 0.7f, 0.4f);
			loadSticker(angle-60, stickerSize / 2 * 0.7f, 0.4f);
			loadSticker(angle+60, stickerSize / 2 * 0.7f, 0.4f);
			loadSticker(angle, stickerSize / 2 * 0.7f, 0.4f);
			break;
			
		case TRANSFORM:
			angle=rotation;
			while(angle>30) angle-=60; // rotation must start from lowest sticker
			// Radius shrinks to 0 while scale grows from 0.4 to 1.0, so all six stickers end
			// stacked at the centre at the PLAY size of stickerSize*0.9.
			loadSticker(angle+180, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			loadSticker(angle-120, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			loadSticker(angle+120, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			loadSticker(angle-60, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			loadSticker(angle+60, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			loadSticker(angle, stickerSize / 2 * 0.7f * (1-transform), transform*0.6f+0.4f);
			break;
			
		case PLAY:
			if(people.size()==0) break;
			if(drag==0) {
				sticker(cx, cy, stickerSize*0.9f, people.get(0), 0);
			} else {
				// the size of second sticker complements the closing of top sticker
				if(people.size()>=2)
					sticker(cx, cy, stickerSize*0.9f * (Math.min(15, Math.abs(drag)) / 15), people.get(1), 0);
				
				getCanvas().save();
				// Rotating about a pivot 300dp above the view makes the card swing like a pendulum
				// rather than spin in place.
				getCanvas().rotate(-drag, cx, -C.dp(300));
				sticker(cx + (C.winLarge() ? drag*C.dp(10) : 0),
						cy, stickerSize*0.9f, people.get(0), Math.min(15, Math.max(-15, drag)) / 15);
				getCanvas().restore();
			}
			break;
		}
	}
	
	// draw a loading sticker on a ring around the center of the view
	private void loadSticker(int angle, float r, float size) {
		// sin for x and cos for y put angle 0 straight below the centre, since screen y grows
		// downward.
		float dstX = (float) Math.sin(angle*(float)Math.PI/180);
		float dstY = (float) Math.cos(angle*(float)Math.PI/180);
		// The 0.7 factor on y squeezes the ring into an ellipse; size is a scale factor on the
		// sticker, not a pixel size.
		sticker(cx+dstX*r, cy+dstY*r * 0.7f, stickerSize*0.9f * size, null, 0);
	}
	
	// draw a sticker
	private void sticker(float centerX, float centerY, float size, Partner partner, float like) {
		// Layout offsets are given for a 160-wide sticker; e.g. size 320 doubles every offset.
		float ratio = size/160f; // all the parameters on the picture are related to a sticker size of 160
		float left = centerX - size/2, top = centerY - size*aspectRatio/2;
		if(partner!=null) {
			// profile picture
			partner.getProfilePic().draw(this, centerX, top + 77.5f*ratio, 136*ratio, 136*ratio);
			// frame of sticker
			frame.draw(this, centerX, centerY, size, size*aspectRatio);
			// online / offline status
			(partner.isOnline() ? online : offline).draw(this, left+17*ratio, top+157*ratio, 8*ratio, 8*ratio);
			// photo number
			camera.draw(this, left+37*ratio, top+157*ratio, 18*ratio, 18*ratio);
			// location
			location.draw(this, left+67*ratio, top+157*ratio, 18*ratio, 18*ratio);
			// name
			name.setString(partner.getNameWithAge()).setSize(size/16).draw(this, left+13*ratio, top+175*ratio, size-26*ratio);
			// pic number text
			data.setString(Integer.toString(partner.getPics().size())).setSize(size/18).draw(this, left+48*ratio, top+157*ratio);
			// distance text
			int dist = Math.round(partner.getDistanceFromMe());
			data.setString(partner.getCountry()!=null ? C.SF("%d km (%s)",
					dist, partner.getCountry()) : C.SF("%d km", dist))
					.setSize(size/18).draw(this, left+78*ratio, top+157*ratio);
			// like thumbs
			if(like>0) {
				this.like.draw(this, left+40*ratio, top+38*ratio, 48*ratio, 48*ratio, Math.abs(like));
			} else if(like<0) {
				nope.draw(this, left+120*ratio, top+38*ratio, 48*ratio, 48*ratio, Math.abs(like));
			}
		} else {
			// draw loader / empty sticker
			Img.loader(getCanvas(), left+12*ratio, top+9.5f*ratio, 136*ratio, 136*ratio,
					false, 1);
			frame.draw(this, centerX, centerY, size, size*aspectRatio);
		}
	}
	
	private void initTouchHandler() {
		setTouchHandler(new V.TouchHandler() {
			@Override
			public boolean down(float touchX, float touchY) {
				if(!active) return true;
				moving=true;
				SpeedView.this.touchX=touchX;
				touchShift=0;
				return true;
			}
			@Override
			public boolean move(float touchX, float touchY) {
				if(!moving) return true;
				if(SpeedView.this.touchX>=0) {
					float shift = touchX-SpeedView.this.touchX; // local shift
					// touchShift keeps the largest distance reached during the gesture, so moving
					// away and back still does not count as a tap.
					touchShift = Math.max(touchShift, Math.abs(shift));
					// cx is half the width, so dragging across half the width gives drag 25; the
					// swipe threshold of 15 is reached at 60% of that.
					drag = shift * 25 / cx;
					invalidate();
				}
				return true;
			}
			@Override
			public boolean up(boolean cancel, float touchX, float touchY) {
				if(!moving) return true;
				moving=false;
				SpeedView.this.touchX=-1;
				// Drags of 15 or less spring back; active stays false until the spring animation
				// finishes, so no new gesture starts mid-way.
				if(Math.abs(drag)>15) {
					// user wants to like / reject this profile
					setLiked(drag>0, true);
				} else {
					// return profile back to center
					active=false;
					new Anim(drag, 0, 300, Anim.Ease.OUT) {
						@Override
						protected void update(float value) {
							drag = value;
							invalidate();
						}
						@Override
						protected void finished() {
							active=true;
						}
					};
					
					// single tap was made on the top profile = switch to profile detail
					if(touchShift<8 && people!=null && people.size()>0)
						C.open(VC.ID.PROFILE, people.get(0), new VC.Conf() {
							@Override
							public void configure(VC vc) {
								vc.openLine = new Line(C.winWidth()/2, SpeedView.this.getHeight()/2, 0);
								vc.requiresNavBar=true;
							}
						});
				}
				return true;
			}
		});
	}
	
	private void setLiked(final boolean like, final boolean send) {
		if(people.size()==0) return; // no-one to display here
		
		active=false; // prevent user from interaction while animation is running
		
		// Animating to ±60 carries the card well past the threshold of 15, off to the side.
		final float dst = like ? 60 : -60;
		new Anim(drag, dst, 500) {
			@Override
			protected void update(float value) {
				drag = value;
				invalidate();
			}
			@Override
			protected void finished() {
				// The list may have changed during the 500 ms animation, so its size is checked
				// again.
				if(people.size()==0) {
					newSearchIfNeeded();
					return; // no-one to display here
				}
				final Partner liked = people.get(0);
				liked.getProfilePic().detach(SpeedView.this);
				// Handled people go to pastPeople so the next fetch does not add them back.
				pastPeople.add(people.get(0));
				people.remove(0);
				// attach the profile pic of the new second person
				if(people.size()>=2) people.get(1).getProfilePic().attach(SpeedView.this);
				
				drag = 0;
				if(people.size()==0) loadingAnimation(true); // show loading sticker
				
				if(send) {
					// inform the server about like / nope
					new SiteIT(SiteIT.ACTION.SET_LIKE, liked, like) {
						@Override
					    protected void finished(Status status) {
							newSearchIfNeeded(); // handle new search (if needed)
						}
					};
					if(like) {
						// send report if user liked
						if(liked.getLikesMe()==Partner.LikeState.LIKED) {
							// open match screen (it is known that we perform a match here)
							C.open(VC.ID.MATCH, liked, new VC.Conf() {
								@Override
								public void configure(VC vc) {
									vc.openLine = new Line(C.winWidth()/2, SpeedView.this.getHeight()/2, 0);
									vc.requiresNavBar=true;
								}
							});
							StatsIT.reportProcess("SpeedDating", "Match");
						} else {
							StatsIT.reportProcess("SpeedDating", "Like");
						}
					} else {
						// send report if user did nope
						StatsIT.reportProcess("SpeedDating", "Dislike");
					}
				} else {
					newSearchIfNeeded(); // handle new search (if needed)
				}
				
				// While loading, the transform to the new people gives interaction back.
				if(!loadingOn) active=true;
			}
		};
	}
	
	// when user touches the nope button
	public void touchNope() {
		if(active) setLiked(false, true);
	}
	
	// when user touches the like button
	public void touchLike() {
		if(active) setLiked(true, true);
	}
	
	// when user touches the info button
	public void touchInfo() {
		if(active && people.size()>0)
			C.open(VC.ID.PROFILE, people.get(0), new VC.Conf() {
				@Override
				public void configure(VC vc) {
					vc.openLine = new Line(C.winWidth()/2, SpeedView.this.getHeight()/2, 0);
					vc.requiresNavBar=true;
				}
			});
	}
	
}
