package com.jaltanor.appyou.vc.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.lists.PersonGalleryAdapter;
import com.jaltanor.appyou.lists.PersonListAdapter;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.views.controls.IconButton;

import java.util.ArrayList;

public class ListingsVC extends VC implements AdapterView.OnItemClickListener
{
	/**
	 * Its ordinal is what gets saved under "listingViewStyle", so LIST (0) is the default and
	 * reordering the constants changes what saved values mean.
	 */
	private enum VIEW_STYLE { LIST, GALLERY };

	/**
	 * Passed to both adapters, filled in place by loadListing and trimmed by didBecomeActive, each
	 * time followed by notifyDataSetChanged.
	 */
	private ArrayList<Partner> people = new ArrayList<>();

	private IconButton btList, btGallery;
	private ListView listView;
	private GridView galleryView;
	private PersonGalleryAdapter galleryAdapter;
	private PersonListAdapter listAdapter;

	private SiteIT searchSi;
	private M.LISTING_TYPE listingType;
	private VIEW_STYLE listingStyle;
	/**
	 * True for a non-VIP user on visits, likes or matches; the adapters get it too, and
	 * onItemClick ignores taps while it is set.
	 */
	private boolean vipLock;

	/**
	 * Counts taps on the gallery button for memoryOpen.
	 */
	private int memoryOpen;
	/**
	 * The person whose profile was last opened from here, checked and then cleared by
	 * didBecomeActive.
	 */
	private Partner selectedPartner;

	@Override
	public void willOpen()
	{
		bckg(R.drawable.bckg_profile);

		GridView gallery = (GridView)view(R.id.gallery);
		// Four columns on large windows, two otherwise; the same split sizes the gallery cells and
		// the position math in onItemClick.
		gallery.setNumColumns(C.winLarge() ? 4 : 2);

		listingType = (M.LISTING_TYPE)params;
		listingStyle = VIEW_STYLE.values()[AppSettings.getInt("listingViewStyle", 0)];
		btList = ((IconButton)v(R.id.btList)).setIcon(R.drawable.ls_list, 30);
		btGallery = ((IconButton)v(R.id.btGallery)).setIcon(R.drawable.ls_gallery, 30);
		listView = (ListView)view(R.id.list);
		galleryView = (GridView)view(R.id.gallery);
		View vipOnly = view(R.id.vipOnly);
		v(R.id.imExmark).setBckg(Img.create(R.drawable.exclamation));

		T btBecome = t(R.id.btBecomeVip);

		showLoading();

		if((!ME.isVip()) && (listingType == M.LISTING_TYPE.VISITS || listingType == M.LISTING_TYPE.LIKES ||
				listingType == M.LISTING_TYPE.MATCHES))
		{
			vipLock = true;
		}

		// Only visits, likes and matches have an unseen type; YOU_LIKE and BLACKLIST keep NONE.
		Partner.UnseenType utype = Partner.UnseenType.NONE;

		switch(listingType)
		{
			case VISITS: utype = Partner.UnseenType.VISIT; break;
			case LIKES: utype = Partner.UnseenType.LIKE; break;
			case MATCHES: utype = Partner.UnseenType.MATCH; break;
		}

		listAdapter = new PersonListAdapter(people, utype, vipLock);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// Cell width is the frame width divided by the column count, e.g. 720 / 2 = 360.
		galleryAdapter = new PersonGalleryAdapter(people, frame.width / (C.winLarge() ? 4 : 2), utype, vipLock);
		galleryView.setAdapter(galleryAdapter);
		galleryView.setOnItemClickListener(this);

		btBecome.setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			M.leftMenuSelectItem(13);
		}});

		if(vipLock)
			vipOnly.setVisibility(View.VISIBLE);
		
		loadListing();
		
		// Shows the saved style's view and highlights its button.
		updateStyleBtSelection();

		btList.setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			listingStyle = VIEW_STYLE.LIST;
			AppSettings.set("listingViewStyle", listingStyle.ordinal());
			updateStyleBtSelection();
		}});

		btGallery.setOnClickListener(new View.OnClickListener() { public void onClick(View v)
		{
			listingStyle = VIEW_STYLE.GALLERY;
			AppSettings.set("listingViewStyle", listingStyle.ordinal());
			updateStyleBtSelection();
			// Only the gallery button feeds the counter in memoryOpen.
			memoryOpen();
		}});
	}
	
	@Override
	public void didBecomeActive()
	{
		M.defaultNavButtons();

		// Non-null only after onItemClick opened a profile from this screen.
		if(selectedPartner != null)
		{
			boolean zap = false;

			// Drops the person when the visit moved them out of this listing: a dislike from
			// matches or my likes, a like given back from incoming likes, or an unblock from the
			// block list.
			switch(listingType)
			{
				case MATCHES:
				case YOU_LIKE:
					zap = selectedPartner.getLikedByMe() == Partner.LikeState.DISLIKED;
					break;
				case LIKES:
					zap = selectedPartner.getLikedByMe() == Partner.LikeState.LIKED;
					break;
				case BLACKLIST:
					zap = !selectedPartner.isBlockedByMe();
					break;
			}

			if(zap)
			{
				people.remove(selectedPartner);

				// Only the adapter on screen is refreshed; the other one catches up when
				// updateStyleBtSelection switches to it.
				if(listingStyle == VIEW_STYLE.LIST)
					listAdapter.notifyDataSetChanged();
				else
					galleryAdapter.notifyDataSetChanged();
			}

			selectedPartner = null;
		}
	}

	@Override
	public void didClose()
	{
		// Cancels the listing request kept by loadListing.
		if(searchSi != null)
		{
			searchSi.cancel();
			searchSi = null;
		}
	}

	private void loadListing()
	{
		SiteIT.ACTION action = null;

		switch(listingType)
		{
			case VISITS: action = SiteIT.ACTION.GET_VISITS; break;
			case LIKES: action = SiteIT.ACTION.GET_LIKES_IN; break;
			case MATCHES: action = SiteIT.ACTION.GET_MATCHES; break;
			case YOU_LIKE: action = SiteIT.ACTION.GET_LIKES_OUT; break;
			case BLACKLIST: action = SiteIT.ACTION.GET_BLOCKS; break;
		}

		// Stored in searchSi so didClose can cancel it.
		searchSi = new SiteIT(action)
		{
			@SuppressWarnings("unchecked")
			@Override protected void answer(Object obj)
			{
				// Clears and refills rather than replacing the list, since the adapters were built
				// over this instance.
				ListingsVC.this.people.clear();

				for(Partner other : (ArrayList<Partner>)obj)
					ListingsVC.this.people.add(other);

				switch(listingStyle)
				{
					case LIST:
						listAdapter.notifyDataSetChanged();
						listView.setVisibility(View.VISIBLE);
						break;
					case GALLERY:
						galleryAdapter.notifyDataSetChanged();
						galleryView.setVisibility(View.VISIBLE);
						break;
				}

				hideLoading();
			}
		};
	}

	private void updateStyleBtSelection()
	{
		switch(listingStyle)
		{
			case LIST:
				btList.setIcon(R.drawable.ls_list_h, 30).setTextColor(C.PINK);
				btGallery.setIcon(R.drawable.ls_gallery, 30).setTextColor(C.GRAY);
				listView.setVisibility(View.VISIBLE);
				galleryView.setVisibility(View.GONE);
				if(listAdapter != null)
					listAdapter.notifyDataSetChanged();
				break;
			case GALLERY:
				btList.setIcon(R.drawable.ls_list, 30).setTextColor(C.GRAY);
				btGallery.setIcon(R.drawable.ls_gallery_h, 30).setTextColor(C.PINK);
				listView.setVisibility(View.GONE);
				galleryView.setVisibility(View.VISIBLE);
				if(galleryAdapter != null)
					galleryAdapter.notifyDataSetChanged();
				break;
		}
	}

	// EASTER EGG
	private void memoryOpen()
	{
		// Every fifth gallery tap on the matches listing resets the count and either opens the
		// memory screen or explains how to unlock it.
		if(++memoryOpen == 5)
		{
			if(listingType == M.LISTING_TYPE.MATCHES)
			{
				memoryOpen = 0;

				List<Img> pics = new List<>();

				for(Partner p : people)
					pics.addAll(p.getPics());

				// Needs at least 10 listed people and 10 pictures across them, e.g. 12 people with
				// one picture each qualify, 9 people with many pictures do not.
				if(pics.size() >= 10 && people.size() >= 10)
				{
					C.open(VC.ID.MEMORY, pics, new VC.Conf()
					{
						@Override public void configure(VC vc)
						{
							vc.requiresNavBar = true;
						}
					});
				}
				else
				{
					Alert.info("Match with 10 people (with images) and we will have a surprise for you here!");
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		if(!vipLock)
		{
			// position is used as an index into people.
			selectedPartner = people.get(position);
	
			switch(listingType)
			{
				// Marks the matching unseen flag as seen locally, then redraws the items.
				case VISITS: selectedPartner.getUnseen().visit = false; break;
				case LIKES: selectedPartner.getUnseen().like = false; break;
				case MATCHES: selectedPartner.getUnseen().match = false; break;
			}
	
			switch(listingStyle)
			{
				case LIST: listAdapter.notifyDataSetChanged(); break;
				case GALLERY: galleryAdapter.notifyDataSetChanged(); break;
			}
	
			C.open(VC.ID.PROFILE, selectedPartner, new VC.Conf()
			{
				@Override public void configure(VC vc)
				{
					vc.requiresNavBar = true;
	
					if(listingStyle == VIEW_STYLE.LIST)
					{
						// Rows are taken as 80dp tall: offs is how far the list has scrolled, the
						// first visible row's index times 80dp plus how far that row sits above
						// the top. The item's centre y is then 90dp plus position rows minus offs.
						// For example with 1px per dp, first visible row 3 with its top at -20
						// gives offs 260, and position 5 gives y = 90 + 400 - 260 = 230.
						int offs = -listView.getChildAt(0).getTop() + listView.getFirstVisiblePosition() * C.dp(80);
						vc.openLine = new Line(frame.x + frame.width/2, C.dp(90) + position * C.dp(80) - offs, frame.width);
					}
					else
					{
						// Cells are frame.width / columns wide and 1.25 times as tall; x and y are
						// the tapped cell's centre within the grid, and offs is the scrolled
						// height in whole rows plus the first child's hidden part. For example
						// width 720 in two columns gives w 360 and h 450, so position 3 centres at
						// x 540, y 675.
						int itemsPerLine = C.winLarge() ? 4 : 2;
						int w = frame.width / itemsPerLine;
						int h = (int)(w * 1.25f);
						int x = (w/2) + ((position % itemsPerLine) * w);
						int y = (h/2) + ((position / itemsPerLine) * h);
						int offs = -galleryView.getChildAt(0).getTop() + (galleryView.getFirstVisiblePosition()/itemsPerLine) * h;
						vc.openLine = new Line(frame.x + x, C.dp(50) + y - offs, 0);
					}
				}
			});
		}
	}
}
