/*
 * A search screen that collects filters (a gender segment, an age range, a country, a city picked
 * on another screen, a distance and an optional username) and sends them as one paged SiteIT
 * request, showing the returned partners as a list or as a grid. willOpen wires every control and
 * restores the saved view style. Changing gender, either slider, the username or opening the city
 * picker calls searchReset, which cancels any pending request and hides the results. Search starts
 * at page 1 and More moves to the next page. The shared people list backs both adapters, and a
 * scroll listener grows the visible list or grid as the outer scroll view moves down.
 */
package com.jaltanor.appyou.vc.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.lists.PersonGalleryAdapter;
import com.jaltanor.appyou.lists.PersonListAdapter;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.PickerDialog;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.views.controls.IconButton;
import com.jaltanor.appyou.views.controls.SegmentedControl;
import com.jaltanor.appyou.views.controls.Slider;
import com.jaltanor.appyou.views.controls.VerticalScrollView;

import java.util.ArrayList;

public class SearchVC extends VC implements SegmentedControl.Delegate, Slider.Delegate, AdapterView.OnItemClickListener
{
    
    private enum VIEW_STYLE { LIST, GALLERY };
    /**
     * Grid column count: 2 on small windows and 4 on large ones. The cell-width divisors in
     * willOpen and onItemClick use the same choice.
     */
    private static final int GCOLS = !C.winLarge() ? 2 : 4;
    
    private SegmentedControl segGender;
    private TextView txAge;
    private Slider sliderAge;
    private T btCountry;
    private T btLocation;
    private TextView txDistance;
    private Slider sliderDistance;
    private EditText tfUsername;
    private TextView txResults;
    private T btMore;
    
    private IconButton btList;
    private IconButton btGallery;
    
    private ListView list;
    private GridView gallery;
    private View viewPeople;
    private View viewFooter;
    
    private PersonListAdapter listAdapter;
    private PersonGalleryAdapter galleryAdapter;
    
    private View viewResult;
    
    private VerticalScrollView scrollView;
    
    /**
     * The request in flight, or null. Every path that starts or abandons a search cancels it
     * first.
     */
    private SiteIT searchSi;
    
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    
    /**
     * One list instance is shared by both adapters, so it is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<Partner> people = new ArrayList<>();
    
    private VIEW_STYLE viewStyle;
    /**
     * 1-based result page sent with each request: Search sets it to 1 and More increments it.
     */
    private int page;
    /**
     * Last height offset applied by the scroll listener. It is set to -1 after a layout change so
     * the next scroll event always recomputes, because a computed offset is never negative.
     */
    private int currentScroll;
    
    
    @Override
    public void willOpen()
    {
        bckg(R.drawable.bckg_radar);
        
        scrollView = (VerticalScrollView)view(R.id.scroll);
        // The listener joins the window's observer when the view is attached, so didClose removes it there.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // With no results, scrolling leaves both views alone.
                if (people.size() > 0)
                {
                    // Offset is how far the scroll has passed the top of the results area (the
                    // same dp offset onItemClick adds for gallery cells), floored at 0.
                    int scroll = Math.max(0, scrollView.getScrollY() - C.dp(!C.winLarge() ? 580 : 450));
                    
                    if (currentScroll != scroll)
                    {
                        currentScroll = scroll;
                        
                        switch (viewStyle)
                        {
                            // The list is allowed to grow to the visible frame plus that offset,
                            // but never past its full content height. Example at density 1: 30
                            // rows give 30 × 81 = 2430; with frame height 800 and offset 200 the
                            // height becomes min(2430, 1000) = 1000.
                            case LIST: V.l(list, V.HEIGHT,
                                    Math.min(people.size() * (C.dp(80) + 1), frame.height + scroll)); break;
                            // Integer ceiling gives the row count, and each row is one cell tall,
                            // a cell being frame.width / GCOLS wide and 1.25 times that high.
                            // Example: 5 people, 2 columns, width 720 gives 3 rows × 720 × 1.25 /
                            // 2 = 1350.
                            case GALLERY: int h = Math.round((people.size() + (GCOLS - 1)) / GCOLS * frame.width * 1.25f / GCOLS);
                                V.l(gallery, V.HEIGHT, Math.min(h, frame.height + scroll)); break;
                        }
                    }
                }
            }
        });
        
        segGender = (SegmentedControl)v(R.id.segGender);
        segGender.setTitles(new String[]{C.S(R.string.male), C.S(R.string.female),
                C.S(R.string.both)});
        // The segment index follows the ordinal of the user's stored gender preference, and search
        // sends that index as "gender".
        segGender.setSelected(ME.getGenderSearch().ordinal());
        segGender.setDelegate(this);
        
        txAge = tx(R.id.txAge);
        
        sliderAge = (Slider)v(R.id.sliderAge);
        sliderAge.setDelegate(this);
        // Default age range is the user's age ±10, clamped to 18–100; for age 25 this gives 18–35.
        sliderAge.setVal1WithVal2(Math.max(18, ME.getAge() - 10), Math.min(100, ME.getAge() + 10));
        
        btCountry = t(R.id.btCountry);
        btCountry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List list = C.countries().valuesToList();
                
                // Index 0 holds the "all" label, so each country value is shifted by one slot. The
                // current button text is passed in as the preselected entry.
                String[] countries = new String[list.size() + 1];
                countries[0] = C.S(R.string.all);
                
                for (int i = 0; i < list.size(); i++)
                {
                    countries[i + 1] = (String)list.get(i);
                }
                
                PickerDialog.single(C.S(R.string.country), countries, btCountry.getText().toString(),
                        new PickerDialog.SingleListHandler() {
                            @Override
                            public void done(String selValue)
                            {
                                btCountry.setText(selValue);
                            }
                        });
            }
        });
        
        btLocation = t(R.id.btLocation);
        btLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Results are cleared before leaving for the city picker, because the location
                // filter may change there.
                searchReset();
                
                // The city screen gets the country key looked up from the button's display text.
                // The chosen city is written back only as button text.
                C.open(ID.CITY, new CityVC.Params(true, C.countries().getKeyForValue(btCountry.getText().toString()), new CityVC.Delegate() {
                    @Override
                    public void citySelected(String city)
                    {
                        btLocation.setText(city);
                    }
                }), new Conf()
                {
                    @Override
                    public void configure(VC vc)
                    {
                        vc.requiresNavBar = true;
                        // The open line starts near the location button, adjusted by the current
                        // scroll. Small windows move it down 100dp; large windows shift it left by
                        // half the window width, less 140dp.
                        vc.openLine = new Line(C.winWidth() - C.dp(110), C.dp(155) - scrollView.getScrollY(),
                                C.dp(200));
                        
                        if (!C.winLarge())
                        {
                            vc.openLine.y += C.dp(100);
                        }
                        else
                        {
                            vc.openLine.x += C.dp(140) - C.winWidth() / 2;
                        }
                    }
                });
            }
        });
        
        txDistance = tx(R.id.txDistance);
        
        sliderDistance = (Slider)v(R.id.sliderDistance);
        sliderDistance.setDelegate(this);
        
        tfUsername = tf(R.id.tfUsername);
        tfUsername.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit to the username discards the shown results.
                searchReset();
            }
        });
        
        t(R.id.btSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                C.keyboardDismiss();
                
                // A fresh search always restarts from the first page.
                page = 1;
                search();
            }
        });
        
        viewResult = view(R.id.vResult);
        
        txResults = tx(R.id.txResults);
        
        btList = (IconButton)v(R.id.btList);
        btList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (viewStyle != VIEW_STYLE.LIST)
                {
                    viewStyle = VIEW_STYLE.LIST;
                    
                    // The style is persisted by ordinal and read back in the same way at the end
                    // of willOpen, so reordering VIEW_STYLE changes which style a saved value
                    // restores.
                    AppSettings.set("listingViewStyle", viewStyle.ordinal());
                    updateStyleBtSelection();
                }
            }
        });
        
        btGallery = (IconButton)v(R.id.btGallery);
        btGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (viewStyle != VIEW_STYLE.GALLERY)
                {
                    viewStyle = VIEW_STYLE.GALLERY;
                    
                    AppSettings.set("listingViewStyle", viewStyle.ordinal());
                    updateStyleBtSelection();
                }
            }
        });
        
        viewPeople = view(R.id.vPeople);
        
        listAdapter = new PersonListAdapter(people);
        
        list = (ListView)view(R.id.list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
        
        // Each gallery cell is one column wide, using the same 4-or-2 split as GCOLS.
        galleryAdapter = new PersonGalleryAdapter(people, frame.width / (C.winLarge() ? 4 : 2));
        
        gallery = (GridView)view(R.id.gallery);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener(this);
        
        btMore = t(R.id.btMore);
        btMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchReset();
                
                // searchReset leaves page untouched, so the increment continues from the last
                // page. answer clears people, so each page replaces the previous results rather
                // than appending.
                page++;
                txResults.setText(String.format(C.S(R.string.results_page), page));
                
                search();
            }
        });
        
        viewFooter = view(R.id.vFooter);
        
        // A missing setting gives 0, which is LIST.
        viewStyle = VIEW_STYLE.values()[AppSettings.getInt("listingViewStyle", 0)];
        updateStyleBtSelection();
    }
    
    
    @Override
    public void didBecomeActive()
    {
        M.defaultNavButtons();
    }
    
    
    @Override
    public void didClose()
    {
        if (searchSi != null)
        {
            searchSi.cancel(); searchSi = null;
        }
        
        C.layout().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }
    
    
    @Override
    public void resume()
    {
        // While this screen is active, the keyboard resizes the window so the scrollable filters
        // stay reachable. pause restores ADJUST_NOTHING.
        C.activity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    
    @Override
    public void pause()
    {
        C.activity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    
    
    /**
     * Applies viewStyle: it highlights the chosen button and shows only the chosen view. That view
     * is made visible and viewPeople resized only when there are results. The list and gallery
     * height formulas match those in the scroll listener and answer.
     */
    private void updateStyleBtSelection()
    {
        final int ACTIVE_COLOR_H = C.PINK;
        final int INACTIVE_COLOR_H = C.GRAY;
        
        switch (viewStyle)
        {
            case LIST:
                btList.setIcon(R.drawable.ls_list_h, 30).setTextColor(ACTIVE_COLOR_H);
                btGallery.setIcon(R.drawable.ls_gallery, 30).setTextColor(INACTIVE_COLOR_H);
                
                if (people.size() > 0)
                {
                    list.setVisibility(View.VISIBLE);
                    V.l(viewPeople, V.HEIGHT, people.size() * (C.dp(80) + 1));
                }
                
                gallery.setVisibility(View.GONE);
                
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
                break;
                
            case GALLERY:
                btList.setIcon(R.drawable.ls_list, 30).setTextColor(INACTIVE_COLOR_H);
                btGallery.setIcon(R.drawable.ls_gallery_h, 30).setTextColor(ACTIVE_COLOR_H);
                
                list.setVisibility(View.GONE);
                
                if (people.size() > 0)
                {
                    gallery.setVisibility(View.VISIBLE);
                    V.l(viewPeople, V.HEIGHT, Math.round((people.size() + (GCOLS - 1)) / GCOLS * frame.width * 1.25f / GCOLS));
                }
                
                if (galleryAdapter != null)
                {
                    galleryAdapter.notifyDataSetChanged();
                }
                break;
        }
        
        currentScroll = -1;
    }
    
    
    private void searchReset()
    {
        if (searchSi != null)
        {
            searchSi.cancel(); searchSi = null;
        }
        
        // Both adapters are notified, because they share this list.
        people.clear();
        listAdapter.notifyDataSetChanged();
        galleryAdapter.notifyDataSetChanged();
        
        hideLoading();
        
        list.setVisibility(View.GONE);
        gallery.setVisibility(View.GONE);
        
        viewResult.setVisibility(View.GONE);
    }
    
    
    private void search()
    {
        String username = tfUsername.getText().toString();
        
        // The username is optional; when present it must be 1–255 ASCII letters or digits. For
        // example, "ab_1" is rejected and no request is sent.
        if (!(username.length() == 0 || (username.length() <= 255 && username.matches("[A-Za-z0-9]+"))))
        {
            Alert.info(C.S(R.string.username_invalid));
            
            return;
        }
        
        viewResult.setVisibility(View.VISIBLE);
        btMore.setVisibility(View.VISIBLE);
        
        // Placeholder height while loading; answer replaces it with the real content height.
        V.l(viewPeople, V.HEIGHT, frame.height - C.dp(190));
        
        viewFooter.clearFocus(); viewFooter.requestFocus();
        
        showLoading();
        
        // A search still pending is cancelled, so its late answer cannot replace these results.
        if (searchSi != null)
        {
            searchSi.cancel(); searchSi = null;
        }
        
        // "gender" is the raw segment index and "country" is the key for the button's display
        // text. "distance" uses only the slider's first value.
        Dict params = new Dict()
                .add("gender", segGender.getSelected())
                .add("age_from", sliderAge.getVal1())
                .add("age_to", sliderAge.getVal2())
                .add("country", C.countries().getKeyForValue(btCountry.getText().toString()))
                .add("location", btLocation.getText().toString())
                .add("distance", sliderDistance.getVal1())
                .add("username", username).add("page", page);
        
        searchSi = new SiteIT(SiteIT.ACTION.GET_PARTNERS_ADVANCED, params)
        {
            @Override
            protected void finished(Status status)
            {
                hideLoading();
                
                // On error the screen is cleared through searchReset, so no stale partial results
                // remain.
                if (status.isError()) searchReset();
            }
            
            
            @SuppressWarnings("unchecked")
            @Override
            protected void answer(Object data)
            {
                // Results from an earlier page are dropped before the new page is copied in.
                people.clear();
                
                for (Partner p : (ArrayList<Partner>)data)
                {
                    people.add(p);
                }
                
                switch (viewStyle)
                {
                    case LIST:
                        V.l(viewPeople, V.HEIGHT, people.size() * (C.dp(80) + 1));
                        
                        list.setVisibility(View.VISIBLE);
                        listAdapter.notifyDataSetChanged();
                        break;
                    case GALLERY:
                        V.l(viewPeople, V.HEIGHT, Math.round((people.size() + (GCOLS - 1)) / GCOLS * frame.width * 1.25f / GCOLS));
                        
                        gallery.setVisibility(View.VISIBLE);
                        galleryAdapter.notifyDataSetChanged();
                        break;
                }
                
                // Forces the scroll listener to recompute on its next event, even at the same
                // offset.
                currentScroll = -1;
                
                if (people.size() == 0)
                {
                    // An empty page hides More; a non-empty page leaves it visible as search set
                    // it.
                    btMore.setVisibility(View.GONE);
                }
                
                int gsValue = segGender.getSelected();
                
                // Gender is remapped for the report: FEMALE becomes 0, MALE 1 and anything else 2.
                // Example output: "G:1/A:25-35/D:50/U:bob".
                StatsIT.reportProcess("Search/Advanced", String.format("G:%d/A:%d-%d/D:%d/U:%s",
                        gsValue == Person.Gender.FEMALE.ordinal() ? 0 : (gsValue == Person.Gender.MALE.ordinal() ? 1 : 2),
                        sliderAge.getVal1(), sliderAge.getVal2(), sliderDistance.getVal1(),
                        tfUsername.getText().toString()));
            }
        };
    }


    /// segment/slider delegate

    @Override
    public void segmentChanged(SegmentedControl sc)
    {
        searchReset();
    }


    @Override
    public void sliderChanged(Slider s)
    {
        // Any slider other than the age slider is treated as the distance slider. Labels update
        // live while dragging; results are reset only in sliderDragEnded.
        if (s == sliderAge)
        {
            txAge.setText(String.format("%d-%d", sliderAge.getVal1(), sliderAge.getVal2()));
        }
        else
        {
            txDistance.setText(String.format("%d km", sliderDistance.getVal1()));
        }
    }


    @Override
    public void sliderDragEnded(Slider s)
    {
        // Results are discarded once per drag, not on every intermediate value.
        searchReset();
    }


    /// list item click

    @Override
    public void onItemClick(final AdapterView<?> av, View view, final int position, long id)
    {
        // position indexes the shared people list directly, which holds for both the list and the
        // grid because they use the same list.
        C.open(VC.ID.PROFILE, people.get(position), new Conf() {
            @Override
            public void configure(VC vc)
            {
                vc.requiresNavBar = true;

                if (viewStyle == VIEW_STYLE.LIST)
                {
                    // The line starts at the tapped row: a fixed offset plus 80dp per row, less
                    // the current scroll, and spans the full frame width.
                    vc.openLine = new Line(frame.x + frame.width / 2,
                            C.dp(!C.winLarge() ? 620 : 490) + position * C.dp(80) - scrollView.getScrollY(),
                            frame.width);
                }
                else
                {
                    // Finds the centre of the tapped grid cell. Example: width 720, 2 columns,
                    // position 3 gives pw 360 and ph 450; the column is 1 and the row is 1, so x =
                    // 180 + 360 = 540 and y = 225 + 450 = 675.
                    int pw = frame.width / (C.winLarge() ? 4 : 2), ph = (int)(pw * 1.25f);
                    int x = pw / 2 + position % (C.winLarge() ? 4 : 2) * pw, y = ph / 2 + position / (C.winLarge() ? 4 : 2) * ph;

                    vc.openLine = new Line(frame.x + x, C.dp(!C.winLarge() ? 580 : 450) + y - scrollView.getScrollY(), 0);
                }
            }
        });
    }
    
}
