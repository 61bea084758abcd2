/*
 * Chat screen with the one Partner passed as params. While the screen is resumed, a Timer polls
 * the server for the whole conversation every five seconds and replaces the local messages with
 * the sorted answer; each poll carries the timer that started it so stale answers are ignored.
 * Sending, deleting and reporting go through their own SiteIT requests, and send and delete stop
 * polling while in flight so a poll cannot overwrite the local change. A server answer of
 * ANSWER_NO to a poll or a send marks the partner as blocked by me, removes them from the chat
 * partner list and closes the screen.
 */
package com.jaltanor.appyou.vc.main;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.ChatEntry;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.lists.MessageAdapter;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;

import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MessageVC extends VC
{
	/**
	 * Given to the adapter and only changed in place in this class.
	 */
	List<ChatEntry> messages = new List<>();
	private EditText input;
	private ListView list;
	private Partner partner;
	private MessageAdapter adapter;
	private Timer refreshTimer;
	/**
	 * Non-null while a report or delete request runs; refreshChat leaves the loading indicator up
	 * during that time.
	 */
	private SiteIT actionSi;
	/**
	 * firstSend makes the chat-list reordering and the send statistic happen once per screen;
	 * paused tells request callbacks whether they may restart polling.
	 */
	private boolean firstSend = true, vipLock, paused;

	@Override
	public void willOpen()
	{
		partner = (Partner)params;

		bckg(R.drawable.bckg_profile);
		
		input = tf(R.id.tfInput);

		input.setOnEditorActionListener(new TextView.OnEditorActionListener(){ public boolean onEditorAction(TextView view, int actionId, KeyEvent key)
		{
			touchSend();
			// Returning false lets the editor's default handling run after the send.
			return false;
		}});

		t(R.id.btSend).setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			touchSend();
		}});

		adapter = new MessageAdapter(messages, new View.OnClickListener(){ public void onClick(View view)
		{
			openProfile();
		}});

		list = (ListView)view(R.id.list);
		list.setAdapter(adapter);

		list.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
			    // When the list gets shorter, keeps the newest message in view.
			    if(bottom < oldBottom)
			    	list.smoothScrollToPosition(messages.size() - 1);
			}
		});

		// Non-VIP users can read the chat, but touchSend blocks sending.
		vipLock = !ME.isVip();
		
		StatsIT.reportProcess("Messaging", "Read");
	}

	@Override
	public void didBecomeActive()
	{
		C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() { @Override protected void onClick()
		{
			C.keyboardDismiss();
			C.close(MessageVC.this);
		}});

		C.navButtonRight(R.drawable.nav_button_4, new C.NavButtonHandler() { @Override protected void onClick()
		{
			navTouchMore();
		}});
	}

	@Override
	public void resume()
	{
		// The loading indicator only shows on an empty chat; the first finished poll of the
		// current timer hides it.
		if(messages.size() == 0)
			showLoading();
		
		paused = false;

		stopRefreshing();
		startRefreshing();
	}

	@Override
	public void pause()
	{
		// A send or delete that finishes while paused leaves polling to resume().
		paused = true;
		stopRefreshing();
	}

	@Override
	public void didClose()
	{
		stopRefreshing();
	}

	@Override
	public boolean back()
	{
		C.keyboardDismiss();
		C.close(this);
		return true;
	}
	
	public Partner getPartner()
	{
		return partner;
	}

	private void stopRefreshing()
	{
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void startRefreshing()
	{
		if(refreshTimer != null)
			refreshTimer.cancel();

		refreshTimer = new Timer();
		final Timer timer = refreshTimer;

		// The first poll runs at once, then every 5000 ms on the Timer's own thread.
		refreshTimer.schedule(new TimerTask() { public void run()
		{
			// Tags each request with the timer that scheduled it. Answers that arrive after a
			// stop or restart no longer match and are dropped.
			refreshChat(timer);
		}}, 0, 5000);
	}

	private void refreshChat(final Timer timer)
	{
		new SiteIT(SiteIT.ACTION.GET_CHAT, partner)
		{
			@Override protected void finished(Status status)
			{
				// Only the current timer's polls hide the indicator, and not while a report or
				// delete is showing its own.
				if(timer == refreshTimer && actionSi == null)
					hideLoading();

				// Marks the partner as blocked by me, removes the entry with the same dbid from
				// the chat partner list and closes the screen.
				if(status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO))
				{
					partner.setBlockedByMe(true);

					Partner p = partner.findByDbid(ME.getChatPartners());

					if(p != null)
					{
						ME.getChatPartners().remove(p);
						M.rightMenuRefreshList();
					}

					C.keyboardDismiss();
					C.close(MessageVC.this);
				}
			}

			@SuppressWarnings("unchecked")
			@Override protected void answer(Object obj)
			{
				if(timer != refreshTimer)
					return;

				List<ChatEntry> list = (List<ChatEntry>)obj;

				if(list.size() == 0)
					return;

				// Oldest first by whole seconds; entries within the same second keep their order,
				// since Collections.sort is stable.
				Collections.sort(list, new Comparator<ChatEntry>(){ public int compare(ChatEntry d1, ChatEntry d2)
				{
					return d1.getDate().secondsSince1970() < d2.getDate().secondsSince1970() ? -1 : d1.getDate().secondsSince1970() > d2.getDate().secondsSince1970() ? 1 : 0;
				}});

				// Scrolls only when nothing was shown or the newest entry changed, so polls that
				// bring nothing new leave the scroll position alone.
				boolean scroll = messages.size() == 0 || !messages.getLast().equals(list.getLast());

				messages.clear();

				for(ChatEntry ce : list)
					messages.add(ce);

				adapter.notifyDataSetChanged();

				if(scroll)
					MessageVC.this.list.smoothScrollToPosition(messages.size() - 1);

				// Resets the unread count once the chat has loaded and tells M.updateChat only
				// when it was non-zero.
				if(partner.getUnseen().messages != 0)
				{
					partner.getUnseen().messages = 0;
					M.updateChat();
				}
			}
		};
	}

	private void touchSend()
	{
		// Button 1 is the become-VIP choice; it closes the chat before switching the menu.
		if(vipLock)
		{
			Alert.custom(C.S(R.string.info), C.S(R.string.vip_only_text),
						 new String[] {C.S(R.string.cancel), C.S(R.string.become_vip_now)}, new Alert.ButtonHandler()
			{
				@Override public void action(int button)
				{
					if(button == 1)
					{
						C.keyboardDismiss();
						C.close(MessageVC.this);
						M.leftMenuSelectItem(13);		//	BECOME VIP OPTION IN THE MENU
					}
				}
			});

			return;
		}


		// Runs on the first tap even when the input is empty. The old entry is found by dbid so a
		// different Partner object for the same person is removed, then this partner goes in at
		// index 0.
		if(firstSend)
		{
			Partner p = partner.findByDbid(ME.getChatPartners());

			if(p == null)
				p = partner;

			ME.getChatPartners().remove(p);
			ME.getChatPartners().add(0, partner);		//	MOVE CHATMATE TO THE TOP OF THE RIGHT MENU LIST

			M.rightMenuRefreshList();

			StatsIT.reportProcess("Messaging", "Send");
			firstSend = false;
		}

		String txt = input.getText().toString();

		if(txt.length() > 0)
		{
			// Polling pauses so that a poll answer cannot replace the list and drop the local
			// entry before the server has stored it. Polling restarts once the send finishes,
			// unless the partner has blocked or the screen has paused meanwhile.
			stopRefreshing();

			// Shown at once with the current time; the first poll after the send replaces the
			// whole list with the server's copy.
			messages.add(new ChatEntry(txt, new DateTime(), true, ME.getProfilePic()));
			adapter.notifyDataSetChanged();
			list.smoothScrollToPosition(messages.size() - 1);

			input.setText("");

			new SiteIT(SiteIT.ACTION.SEND_CHAT, partner, txt)
			{
				@Override protected void finished(Status status)
				{
					// Same blocked handling as in refreshChat; otherwise polling resumes unless
					// the screen has paused.
					if(status.isCustomError(Status.CUSTOM_ERROR.ANSWER_NO))
					{
						partner.setBlockedByMe(true);

						Partner p = partner.findByDbid(ME.getChatPartners());

						if(p != null)
						{
							ME.getChatPartners().remove(p);
							M.rightMenuRefreshList();
						}

						C.keyboardDismiss();
						C.close(MessageVC.this);
					}
					else if(!paused)
						startRefreshing();
				}
			};
		}
	}

	private void navTouchMore()
	{
		// Buttons are indexed in array order, so 0 is cancel and 1 to 3 map to the cases below.
		Alert.custom(C.S(R.string.select), "", new String[]
		{
			C.S(R.string.cancel),
			C.S(R.string.view_profile),
			C.S(R.string.report_user),
			C.S(R.string.delete_messages),
		}, new Alert.ButtonHandler()
		{
			@Override public void action(int button)
			{
				switch(button)
				{
					case 1: openProfile(); break;
					case 2: reportUser(); break;
					case 3: deleteMessages(); break;
				}
			}
		});
	}

	private void openProfile()
	{
		C.keyboardDismiss();

		if(C.vcIsOpen(ID.PROFILE))		//	PARTNER PROFILE WAS OPENED FROM THE MESSAGE, SO WE JUST GO BACK
			C.close(this);
		else
		{
			C.open(ID.PROFILE, this.partner, new VC.Conf()
			{
				@Override public void configure(VC vc)
				{
					vc.requiresNavBar = true;
				}
			});
		}
	}
	
	private void reportUser()
	{
		Alert.custom(C.S(R.string.report_user), C.SF(C.S(R.string.report_complaint), partner.getName()),
					 new String[] { C.S(R.string.cancel), C.S(R.string.ok) }, Alert.STYLE.TEXT, new String[] { "" },
					 new Alert.ComplexHandler()
		{
			@Override public void action(int button, String[] options)
			{
				switch(button)
				{
					case 1:		//	OK
						// options[0] holds the text typed into the single input field and is sent
						// with the report.
						showLoading();
						actionSi = new SiteIT(SiteIT.ACTION.REPORT_USER, partner, options[0])
						{
							@Override protected void finished(Status status)
							{
								hideLoading();
								actionSi = null;

								// Only success is announced; nothing is shown here on failure.
								if(status.isOk())
									Alert.info(C.S(R.string.report_complete));
							}
						};
						break;
				}
			}
		});
	}
	
	private void deleteMessages()
	{
		Alert.custom(C.S(R.string.delete_messages), C.S(R.string.delete_messages_confirm),
					 new String[] { C.S(R.string.no), C.S(R.string.yes) }, new Alert.ButtonHandler()
		{
			@Override public void action(int button)
			{
				if(button == 1)
				{
					// Polling stops so that no poll answer refills the list during the delete. It
					// restarts whatever the outcome, unless the screen has paused meanwhile.
					stopRefreshing();
					showLoading();
					
					actionSi = new SiteIT(SiteIT.ACTION.DELETE_ALL_MESSAGES, partner)
					{
						@Override protected void finished(Status status)
						{
							hideLoading();
							if(!paused)
								startRefreshing();

							actionSi = null;

							// On success the local list is cleared right away rather than waiting
							// for the next poll.
							if(status.isOk())
							{
								messages.clear();
								adapter.notifyDataSetChanged();
								Alert.info(C.S(R.string.delete_messages_ready));
							}
						}
					};
				}
			}
		});
	}
}
