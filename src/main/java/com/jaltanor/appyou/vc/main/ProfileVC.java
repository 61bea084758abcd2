/*
 * Shows a profile screen for either the signed-in user or a Partner passed in as params, building
 * a picture header and a list of characteristic rows, plus a floating action menu when a partner
 * is shown. willOpen picks the person, builds the layout and, for a partner, wires the action
 * buttons, records their resting offsets once layout is done and reports a visit to the site.
 * didBecomeActive rebuilds the list on every activation after the first and sets the nav buttons.
 * onClick moves the menu through CLOSED, TRANSITION and OPEN via actionMenuToggle. Menu actions
 * change local partner state first, then send site requests; an ANSWER_NO reply marks the partner
 * blocked and drops them from the chat partner list.
 */
package com.jaltanor.appyou.vc.main;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.controls.PageScrollView;
import com.jaltanor.appyou.views.surfaces.profile.ProfileCharCategory;
import com.jaltanor.appyou.views.surfaces.profile.ProfileCharData;
import com.jaltanor.appyou.views.surfaces.profile.ProfileMain;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class ProfileVC extends VC implements PageScrollView.Delegate, View.OnClickListener {

	/**
	 * The profile being shown: the Partner taken from params, or Me.it(). It is compared by
	 * identity with Me.it() to decide whether this is the user's own profile.
	 */
	private Person person;
	// null when the own profile is shown
	private Partner partner;

	private LinearLayout listLayout;
	private LinearLayout listLayoutExt;
	private ProfileMain main;
	/**
	 * Stays true until the first didBecomeActive, so that call does not rebuild the list willOpen
	 * has just built.
	 */
	private boolean mainIsNew = true;

	private V btAction;
	private V btActionClose;
	private V btBlock;
	private V btKiss;
	private V btLike;
	private V btMessage;
	private V btNope;

	/**
	 * Resting offsets of the five action buttons, in the order block, nope, like, kiss, message.
	 * They are filled by the layout handler in willOpen and scaled by the animation ratio in
	 * actionMenuToggle.
	 */
	private Point[] actionBtMargins = new Point[5];

	private enum MenuState {
		OPEN, CLOSED, TRANSITION
	}

	/**
	 * While the animation runs the state is TRANSITION, so onClick ignores taps on the menu
	 * buttons and on the action buttons, which only act in OPEN.
	 */
	private MenuState actionMenuState = MenuState.CLOSED;

	// ========== Lifecycle (overriden) ==========

	@Override
	public void willOpen() {
		bckg(R.drawable.bckg_profile);

		// update content...
		if (params instanceof Partner) {
			// params is cleared once consumed; didOpen reads params only for the "PICS_UPLOAD"
			// string.
			person = (Partner) params;
			partner = (Partner) person;
			params = null;
		} else {
			person = Me.it();
		}

		// create profile main & pics
		listLayout = (LinearLayout) view(R.id.list);
		// On large windows the header takes 2/5 of the frame width and the characteristics take
		// the other 3/5 in the separate listChar layout. For example, a width of 1000 gives 400
		// and 600.
		main = new ProfileMain(!C.winLarge() ? frame.width : frame.width * 2 / 5).setPerson(person).setImageScrollDelegate(this);
		main.layoutAddTo(listLayout);

		// create profile char.
		if (!C.winLarge()) {
			generateProfileCharacteristics(person, listLayout, frame.width);
		} else {
			listLayoutExt = (LinearLayout) view(R.id.listChar);
			generateProfileCharacteristics(person, listLayoutExt, frame.width * 3 / 5);
		}

		// update page count (if any)
		updatePagination(0);

		// person differs from Me.it() only when it came from params as a Partner, so partner is
		// non-null in this block.
		if (person != Me.it()) {
			btAction = v(R.id.btAction);
			btAction.setBckg(Img.create(R.drawable.cb_action));
			btAction.setOnClickListener(this);

			btBlock = v(R.id.btBlock);
			btBlock.setBckg(!partner.isBlockedByMe() ? Img.create(R.drawable.cb_block) : Img.create(R.drawable.cb_unblock));
			btBlock.setOnClickListener(this);

			btNope = v(R.id.btNope);
			btNope.setBckg(Img.create(R.drawable.cb_nope));
			btNope.setOnClickListener(this);

			btLike = v(R.id.btLike);
			btLike.setBckg(Img.create(R.drawable.cb_liked));
			btLike.setOnClickListener(this);

			btKiss = v(R.id.btKiss);
			btKiss.setBckg(Img.create(R.drawable.cb_kiss));
			btKiss.setOnClickListener(this);

			btMessage = v(R.id.btMessage);
			btMessage.setBckg(Img.create(R.drawable.cb_message));
			btMessage.setOnClickListener(this);

			btActionClose = v(R.id.btActionClose);
			btActionClose.setOnClickListener(this);

			// prepare action menu
			V.onLayout(view(R.id.vActions), new V.OnLayoutHandler() {
				@Override
				public void action() {
					actionBtMargins[0] = new Point(btBlock.l(new double[] { V.RIGHT }), btBlock.l(new double[] { V.BOTTOM }));
					actionBtMargins[1] = new Point(btNope.l(new double[] { V.RIGHT }), btNope.l(new double[] { V.BOTTOM }));
					actionBtMargins[2] = new Point(btLike.l(new double[] { V.RIGHT }), btLike.l(new double[] { V.BOTTOM }));
					actionBtMargins[3] = new Point(btKiss.l(new double[] { V.RIGHT }), btKiss.l(new double[] { V.BOTTOM }));
					actionBtMargins[4] = new Point(btMessage.l(new double[] { V.RIGHT }), btMessage.l(new double[] { V.BOTTOM }));

					btBlock.l(new double[] { V.RIGHT, 0, V.BOTTOM, 0 });
					btNope.l(new double[] { V.RIGHT, 0, V.BOTTOM, 0 });
					btLike.l(new double[] { V.RIGHT, 0, V.BOTTOM, 0 });
					btKiss.l(new double[] { V.RIGHT, 0, V.BOTTOM, 0 });
					btMessage.l(new double[] { V.RIGHT, 0, V.BOTTOM, 0 });
				}
			});

			// No visit is sent to a partner the user has blocked.
			if (partner.isBlockedByMe()) {
				btBlock.setBckg(Img.create(R.drawable.cb_unblock));
			} else {
				// Site communication: set visits
				new SiteIT(SiteIT.ACTION.SET_VISIT, partner) {
					@Override
					protected void finished(Status status) {
						// if profile is not available, back to previous screen
						if (status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO)) {
							ProfileVC.this.partner.setBlockedByMe(true);
							Partner chatPartner = ProfileVC.this.partner.findByDbid(ME.getChatPartners());
							if (chatPartner != null) {
								ME.getChatPartners().remove(chatPartner);
								M.rightMenuRefreshList();
							}
							C.close(ProfileVC.this);
						}
					}

					@Override
					protected void answer(Object data) {
						// update contact numbers
						M.updateConNums((Dict) data);
					}
				};
			}

			// The visit is reported to stats whether or not the partner is blocked.
			StatsIT.reportProcess("ViewProfile", "Visit");
		}
	}

	@Override
	public void didOpen() {
		// open the pics upload page if requested
		if (params != null && params instanceof String && params.equals("PICS_UPLOAD")) {
			params = null;

			C.navTitle().setNone();
			C.open(VC.ID.PROFILE_EDIT, "PICS_UPLOAD", new VC.Conf() {
				@Override
				public void configure(VC vc) {
					vc.openLine = new Line(C.winWidth() - C.dp(40), 0, 0);
					vc.requiresNavBar = true;
					vc.closedHandler = new VC.Handler() {
						@Override
						public void action(VC vc) {
							M.leftMenuRefreshProfilePic();
						}
					};
				}
			});
		}
	}

	@Override
	public void didBecomeActive() {
		// refresh list if mainIsNew = false
		if (!mainIsNew) {
			listLayout.removeAllViews();
			main = new ProfileMain(!C.winLarge() ? frame.width : frame.width * 2 / 5).setPerson(person).setImageScrollDelegate(this);
			main.layoutAddTo(listLayout);

			if (!C.winLarge()) {
				generateProfileCharacteristics(person, listLayout, frame.width);
			} else {
				listLayoutExt.removeAllViews();
				generateProfileCharacteristics(person, listLayoutExt, frame.width * 3 / 5);
			}
		}

		mainIsNew = false;

		// update page count (if any)
		updatePagination(0);

		// The own profile gets an Edit button that opens the editor and refreshes the left-menu
		// picture when the editor closes. A partner profile gets a back button and no right
		// button.
		if (person == Me.it()) {
			// default nav. buttons
			M.defaultNavButtons();

			C.navButtonRight(C.S(R.string.edit), new C.NavButtonHandler() {
				@Override
				protected void onClick() {
					C.navTitle().setNone();
					C.open(VC.ID.PROFILE_EDIT, new VC.Conf() {
						@Override
						public void configure(VC vc) {
							vc.openLine = new Line(C.winWidth() - C.dp(40), 0, 0);
							vc.requiresNavBar = true;
							vc.closedHandler = new VC.Handler() {
								@Override
								public void action(VC vc) {
									M.leftMenuRefreshProfilePic();
								}
							};
						}
					});
				}
			});

			M.leftMenuRefreshProfilePic();
		} else {
			// back nav. button
			C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
				@Override
				protected void onClick() {
					C.close(ProfileVC.this);
				}
			});

			C.navButtonRightNone();
		}
	}

	@Override
	public void didClose() {
		// hide nav. title
		C.navTitle().setNone();
	}

	/**
	 * @return boolean whether this back event has been handled
	 */
	@Override
	public boolean back() {
		// A partner profile closes itself and reports the back event as handled. The own profile
		// returns false, leaving handling to the caller.
		if (partner != null) {
			C.close(this);
			return true;
		}

		return false;
	}

	// ========== Pagination ==========

	@Override
	public void updatePagination(int page) {
		// The page count is the number of pictures of person, and page is the current index.
		C.navTitle().setPaging(person.getPics().size(), page);
	}

	// ========== Utils ==========

	public void generateProfileCharacteristics(Person person, LinearLayout layout, int maxWidth) {
		// personal data
		new ProfileCharCategory(R.drawable.icon_personal_data, C.S(R.string.personal_data)).layoutAddTo(layout);

		// The gender row shows "female" only for FEMALE; any other value, null included, shows
		// "male".
		new ProfileCharData(C.S(R.string.gender_search), C.S(person.getGenderSearch() == Person.Gender.FEMALE ? R.string.female : R.string.male)).layoutAddTo(layout, maxWidth);
		new ProfileCharData(C.S(R.string.city), person.getCity() == null ? C.S(R.string.not_given) : person.getCity()).layoutAddTo(layout, maxWidth);
		// The country is checked with getCountry but displayed with getCountryLong.
		new ProfileCharData(C.S(R.string.country), person.getCountry() == null ? C.S(R.string.not_given) : person.getCountryLong()).layoutAddTo(layout, maxWidth);
		// String.format uses the default locale; for example, 180 becomes "180 cm".
		new ProfileCharData(C.S(R.string.height), String.format("%d cm", person.getTallness())).layoutAddTo(layout, maxWidth);
		new ProfileCharData(C.S(R.string.weight), String.format("%d kg", person.getWeight())).layoutAddTo(layout, maxWidth);

		// i counts categories in the iteration order of C.chars(). Only the first three get an
		// icon; later categories get iconId 0.
		int i = 0;
		for (Map.Entry<String, Object> category : C.chars().entrySet()) {
			int iconId = 0;

			switch (i++) {
			case 0: // look_like_me
				iconId = R.drawable.icon_look_like;
				break;

			case 1: // children
				iconId = R.drawable.icon_children;
				break;

			case 2: // miscellaneous
				iconId = R.drawable.icon_miscellaneous;
				break;

			default:
				break;
			}

			new ProfileCharCategory(iconId, category.getKey()).layoutAddTo(layout);

			for (Map.Entry<String, Object> item : ((Dict) category.getValue()).entrySet()) {
				// The item's option Dict is matched against the person's characteristics to get
				// the matching keys. Items with no match are skipped, and several matches are
				// joined, so ["A","B"] becomes "A, B".
				ArrayList<String> choice = ((Dict) item.getValue()).getKeysForValues(person.getChars());

				if (choice.size() == 0)
					continue;

				String value = TextUtils.join(", ", choice);
				new ProfileCharData(item.getKey(), value).layoutAddTo(layout, maxWidth);
			}
		}

		// add a spacing to last
		V v = new V(C.activity());
		// A 10dp spacer ends the list.
		layout.addView(v);

		v.l(new double[] { V.WIDTH, V.MATCH_PARENT, V.HEIGHT, C.dp(10) });
	}

	// ========== Action methods ==========

	// OnClickListener
	@Override
	public void onClick(View v) {
		// The menu button and the close overlay both toggle the menu. During TRANSITION the tap is
		// dropped.
		if (v == btAction || v == btActionClose) {
			switch (actionMenuState) {
			case CLOSED:
				actionMenuToggle(true);
				break;

			case OPEN:
				actionMenuToggle(false);
				break;

			default:
				break;
			}
		} else if (actionMenuState == MenuState.OPEN) {
			// Any other button acts only while the menu is fully open.
			if (v == btNope) {
				// dislike
				partner.setLikedByMe(Partner.LikeState.DISLIKED);
				main.refresh();

				Partner chatPartner = partner.findByDbid(ME.getChatPartners());
				if (chatPartner != null)
					chatPartner.setLikedByMe(Partner.LikeState.DISLIKED);

				new SiteIT(SiteIT.ACTION.SET_LIKE, partner, false) {
					@Override
					protected void finished(Status status) {
						if (status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO)) {
							ProfileVC.this.partner.setBlockedByMe(true);
							Partner chatPartner = ProfileVC.this.partner.findByDbid(ME.getChatPartners());
							if (chatPartner != null) {
								ME.getChatPartners().remove(chatPartner);
								M.rightMenuRefreshList();
							}
						}
					}
				};

				StatsIT.reportProcess("ViewProfile", "Dislike");

				C.close(this);
			} else if (v == btLike) {
				// like
				partner.setLikedByMe(Partner.LikeState.LIKED);
				main.refresh();

				Partner chatPartner = partner.findByDbid(ME.getChatPartners());
				if (chatPartner != null)
					chatPartner.setLikedByMe(Partner.LikeState.LIKED);

				new SiteIT(SiteIT.ACTION.SET_LIKE, partner, true) {
					@Override
					protected void finished(Status status) {
						if (status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO)) {
							ProfileVC.this.partner.setBlockedByMe(true);
							Partner chatPartner = ProfileVC.this.partner.findByDbid(ME.getChatPartners());
							if (chatPartner != null) {
								ME.getChatPartners().remove(chatPartner);
								M.rightMenuRefreshList();
							}
						}
					}
				};

				// If the partner already likes the user, the like completes a match, and the MATCH
				// screen opens instead of only recording a like.
				if (partner.getLikesMe() == Partner.LikeState.LIKED) {
					C.open(VC.ID.MATCH, partner, new VC.Conf() {
						@Override
						public void configure(VC vc) {
							vc.requiresNavBar = true;
							vc.openLine = new Line(C.winWidth(), C.winHeight() - C.dp(50), 0);
						}
					});

					StatsIT.reportProcess("ViewProfile", "Match");
				} else {
					StatsIT.reportProcess("ViewProfile", "Like");
				}
			} else if (v == btKiss) {
				// without pictures, offer to go to the profile editor
				if (ME.getPics().size() > 0) {
					Alert.custom(C.S(R.string.kiss_sending), C.S(R.string.kiss_info), new String[] { C.S(R.string.cancel), C.S(R.string.cont) }, new Alert.ButtonHandler() {
						@Override
						public void action(int buttonIndex) {
							// cancel
							if (buttonIndex != 1)
								return;

							// whatever the result is...
							new SiteIT(SiteIT.ACTION.SEND_KISS, partner) {
								@Override
								protected void finished(Status status) {
									if (status.isOk()) {
										Alert.info(C.S(R.string.kiss_sent));
									} else {
										if (status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO)) {
											ProfileVC.this.partner.setBlockedByMe(true);
											Partner chatPartner = ProfileVC.this.partner.findByDbid(ME.getChatPartners());
											if (chatPartner != null) {
												ME.getChatPartners().remove(chatPartner);
												M.rightMenuRefreshList();
											}

											C.close(ProfileVC.this);
										}
									}
								}
							};

							// chat list update
							Partner chatPartner = partner.findByDbid(ME.getChatPartners());
							if (chatPartner == null)
								chatPartner = partner; // add this partner if not in list

							ME.getChatPartners().remove(chatPartner);
							ME.getChatPartners().add(0, partner);
							M.rightMenuRefreshList();

							StatsIT.reportProcess("ViewProfile", "KissSend");
						}
					});
				} else {
					// The string must contain "!\n" so that the split yields a title in info[0]
					// and a message in info[1].
					String[] info = C.S(R.string.no_pics_info).split(Pattern.quote("!\n"));
					Alert.custom(info[0], info[1], new String[] { C.S(R.string.cancel), C.S(R.string.no_pics_goto) }, new Alert.ButtonHandler() {
						@Override
						public void action(int buttonIndex) {
							// cancel
							if (buttonIndex != 1)
								return;

							C.open(VC.ID.PROFILE_EDIT, new VC.Conf() {
								@Override
								public void configure(VC vc) {
									vc.requiresNavBar = true;
									vc.openLine = new Line(C.winWidth() - C.dp(40), 0, 0);
									vc.closedHandler = new VC.Handler() {
										@Override
										public void action(VC vc) {
											M.leftMenuRefreshProfilePic();
										}
									};
								}
							});
						}
					});
				}
			} else if (v == btMessage) {
				// If a message screen is already open, this profile closes instead of opening a
				// second message screen.
				if (C.vcIsOpen(VC.ID.MESSAGE)) {
					C.close(this);
				} else {
					C.open(VC.ID.MESSAGE, partner, new VC.Conf() {
						@Override
						public void configure(VC vc) {
							vc.requiresNavBar = true;
							vc.openLine = new Line(C.winWidth(), C.winHeight() - C.dp(50), 0);
						}
					});
				}
			} else {
				// block or unblock
				boolean blocked = partner.isBlockedByMe();
				Alert.custom(C.S(blocked ? R.string.unblock_title : R.string.block_title), C.S(!blocked ? R.string.block_info : R.string.unblock_title), new String[] { C.S(R.string.cancel), C.S(R.string.cont) }, new Alert.ButtonHandler() {
					@Override
					public void action(int buttonIndex) {
						// cancel
						if (buttonIndex != 1)
							return;

						// change blocked state (isBlockedByme is negated)
						if (!partner.isBlockedByMe()) {
							// Blocking sends the request, removes the partner from the chat
							// partners and closes the screen. Unblocking only restores the block
							// icon and sends the request.
							new SiteIT(SiteIT.ACTION.SET_BLOCK, partner, true);

							// remove this profile from the chat partners
							Partner partner_ = partner.findByDbid(ME.getChatPartners());
							if (partner_ != null) {
								ME.getChatPartners().remove(partner_);
								M.rightMenuRefreshList();
							}

							C.close(ProfileVC.this);
						} else {
							btBlock.setBckg(Img.create(R.drawable.cb_block));
							new SiteIT(SiteIT.ACTION.SET_BLOCK, partner, false);
						}

						partner.setBlockedByMe(!partner.isBlockedByMe());
					}
				});
			}

			// Any action button closes the menu after its work, even when the screen has been
			// closed above.
			actionMenuToggle(false);
		}
	}

	/**
	 * Animates the action buttons between collapsed (r=0) and open (r=1) over 300 with an ease-out
	 * curve. Each frame scales every stored offset by r and sets alpha to r; for example, r=0.5
	 * and an offset of (120,200) gives (60,100).
	 */
	private void actionMenuToggle(final boolean open) {
		// change CB background resource if opening
		if (open) {
			btAction.setBckg(Img.create(R.drawable.cb_action_h));
			btActionClose.setVisibility(View.VISIBLE);
		}

		actionMenuState = MenuState.TRANSITION;
		// The menu icon is also set through the background resource, matching the target state.
		btAction.setBackgroundResource(!open ? R.drawable.cb_action : R.drawable.cb_action_h);

		// animate the action buttons
		new Anim(!open ? 1 : 0, open ? 1 : 0, 300, Anim.Ease.OUT) {
			@Override
			protected void update(float r) {
				btBlock.l(new double[] { V.RIGHT, actionBtMargins[0].x * r, V.BOTTOM, actionBtMargins[0].y * r });
				btBlock.setAlpha(r);

				// Nope is not shown when the partner is already disliked, and Like is not shown
				// when already liked. Those buttons keep their current position and alpha.
				if (partner.getLikedByMe() != Partner.LikeState.DISLIKED) {
					btNope.l(new double[] { V.RIGHT, actionBtMargins[1].x * r, V.BOTTOM, actionBtMargins[1].y * r });
					btNope.setAlpha(r);
				}

				if (partner.getLikedByMe() != Partner.LikeState.LIKED) {
					btLike.l(new double[] { V.RIGHT, actionBtMargins[2].x * r, V.BOTTOM, actionBtMargins[2].y * r });
					btLike.setAlpha(r);
				}

				btKiss.l(new double[] { V.RIGHT, actionBtMargins[3].x * r, V.BOTTOM, actionBtMargins[3].y * r });
				btKiss.setAlpha(r);

				btMessage.l(new double[] { V.RIGHT, actionBtMargins[4].x * r, V.BOTTOM, actionBtMargins[4].y * r });
				btMessage.setAlpha(r);

				btActionClose.setAlpha(r);
			}

			@Override
			protected void finished() {
				// The state leaves TRANSITION only when the animation ends. Closing hides the
				// overlay and forces Nope and Like to alpha 0, so a skipped button stays hidden.
				actionMenuState = open ? MenuState.OPEN : MenuState.CLOSED;

				if (!open) {
					btAction.setBckg(Img.create(R.drawable.cb_action));
					btActionClose.setVisibility(View.GONE);

					btNope.setAlpha(0);
					btLike.setAlpha(0);
				}
			}
		};
	}

}
