/*
 * Lets the user pick a city by typing into a search field whose text drives the list below it.
 * Each text change cancels any pending SiteIT lookup. Three or more characters show a searching
 * row and start a GET_TOWNS lookup for the text and the country from Params; its answer replaces
 * that row with the found cities or a not-found row. Shorter text shows an enter-more row. With
 * includeActual a current-location row stays first, and a chosen row's text goes to the delegate
 * before the screen closes.
 */
package com.jaltanor.appyou.vc.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.lists.SimpleListAdapter;
import com.jaltanor.appyou.utils.List;

public class CityVC extends VC implements AdapterView.OnItemClickListener {

    public static class Params {
        private boolean includeActual;
        private String country;
        private Delegate delegate;

        public Params(boolean includeActual, String countryCode, Delegate delegate) {
            this.includeActual = includeActual;
            this.country = countryCode;
            this.delegate = delegate;
        }
    }

    public interface Delegate {
        void citySelected(String city);
    }

    private EditText tfSearch;
    private List<String> cities = new List<>();
    private SimpleListAdapter listAdapter;
    /**
     * Pending town lookup, kept so that the next keystroke or didClose can cancel it; null when
     * none is pending.
     */
    private SiteIT searchSi;
    /**
     * Number of cities in the latest lookup answer. It is zero while a placeholder row (searching,
     * enter more, not found) fills the list, and that makes onItemClick ignore taps on those rows.
     */
    private int foundCityCount;

    @Override
    public void willOpen() {
        bckg(R.drawable.bckg_loading);

        tfSearch = tf(R.id.tfSearch);
        tfSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Cancel the lookup started for earlier text before starting a new one or showing
                // the enter-more row.
                if (searchSi != null) {
                    searchSi.cancel();
                    searchSi = null;
                }

                foundCityCount = 0;

                // Example: "Pa" rebuilds the list with the enter-more row and starts nothing,
                // while "Par" shows the searching row and starts a lookup for "Par" in the given
                // country.
                if (tfSearch.getText().toString().length() >= 3) { // minimum 3 chars
                    cities.clear();
                    if (((Params) params).includeActual) cities.add(C.S(R.string.current_loc));
                    cities.add(C.S(R.string.city_search));
                    listAdapter.notifyDataSetChanged();

                    searchSi = new SiteIT(SiteIT.ACTION.GET_TOWNS, tfSearch.getText().toString(), ((Params) params).country) {
                        @Override
                        protected void answer(Object obj) {
                            // The answer rebuilds the list from scratch, which drops the searching
                            // row and keeps the current-location row first.
                            cities.clear();
                            if (((Params) params).includeActual)
                                cities.add(C.S(R.string.current_loc));

                            List<String> found = (List<String>) obj;
                            foundCityCount = found.size();

                            if (foundCityCount > 0) {
                                for (String city : found) cities.add(city);
                            } else {
                                cities.add(C.S(R.string.city_not_found));
                            }

                            listAdapter.notifyDataSetChanged();
                        }
                    };
                } else {
                    cities.clear();
                    if (((Params) params).includeActual) cities.add(C.S(R.string.current_loc));
                    cities.add(C.S(R.string.city_enter_more));
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The first rows match the short-input state of afterTextChanged, so the screen opens on
        // the enter-more prompt.
        if (((Params) params).includeActual) cities.add(C.S(R.string.current_loc));
        cities.add(C.S(R.string.city_enter_more));

        listAdapter = new SimpleListAdapter(C.activity(), cities);

        ListView list = (ListView) view(R.id.list);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void didBecomeActive() {
        C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() {
            @Override
            protected void onClick() {
                C.keyboardDismiss();
                C.close(CityVC.this);
            }
        });

        C.navButtonRightNone();
    }

    @Override
    public boolean back() {
        C.keyboardDismiss();
        C.close(CityVC.this);
        return true;
    }

    @Override
    public void didClose() {
        if (searchSi != null) {
            searchSi.cancel();
            searchSi = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With includeActual, row 0 is the localized current-location label and is passed on as it
        // is. Other rows count only after a lookup has found cities. Example: two results give
        // [current, A, B], and a tap on position 2 hands B to the delegate.
        if ((((Params) params).includeActual) && (position == 0)) {
            ((Params) params).delegate.citySelected(cities.get(position));
            C.keyboardDismiss();
            C.close(CityVC.this);
        } else {
            if (foundCityCount > 0) {
                ((Params) params).delegate.citySelected(cities.get(position));
                C.keyboardDismiss();
                C.close(CityVC.this);
            }
        }
    }

}
