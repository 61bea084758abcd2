/*
 * Lists the chat partners from ME, filters them by name from a search field, and opens a message
 * screen for the chosen partner. list holds one RightMenuItem per shown partner and is handed to
 * the adapter once, so every change to it is followed by notifyDataSetChanged. selectedItem
 * indexes list, and −1 means none. Search and refreshList rebuild list from ME's partners. A click
 * or chat marks a row and calls openSelected, whose close handler clears the mark.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.lists.RightMenuAdapter;
import com.jaltanor.appyou.lists.RightMenuItem;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.utils.Anim;

import java.util.ArrayList;

public class MenuRightView extends LC implements AdapterView.OnItemClickListener {

   private ArrayList<RightMenuItem> list = new ArrayList<>();
   private int selectedItem = -1;

   private ListView         listView;
   private RightMenuAdapter adapter;
   private EditText         searchField;

   public VC childVC;

   public MenuRightView() {
      super(R.layout.view_right_menu);
      searchField = tf(R.id.search);

      searchField.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {}

         @Override
         public void afterTextChanged(Editable s) {
            if (!Me.isLoggedIn())
               return;

            // The selection is dropped before rebuilding because the old index would point at
            // another row afterwards.
            if (selectedItem != -1) {
               list.get(selectedItem).setSelected(false);
               selectedItem = -1;
            }

            // Uses a case-insensitive prefix test on the partner's name. An empty query lists
            // every partner.
            String query = searchField.getText().toString().toLowerCase();
            list.clear();

            if (query.length() == 0)
               for (Partner partner : ME.getChatPartners())
                  list.add(new RightMenuItem(60, partner));
            else
               for (Partner partner : ME.getChatPartners())
                  if (partner.getName().toLowerCase().startsWith(query))
                     list.add(new RightMenuItem(60, partner));
            adapter.notifyDataSetChanged();
         }
      });

      for (Partner partner : ME.getChatPartners())
         list.add(new RightMenuItem(60, partner));

      adapter = new RightMenuAdapter(list);
      listView = (ListView) view(R.id.list);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
   }

   public void pan(float alpha, int msec) {
      new Anim(layout.getAlpha(), alpha, msec, Anim.Ease.INOUT) {
         @Override
         protected void update(float val) {
            pan(val);
         }
      };
   }

   public void pan(float alpha) {
      layout.setAlpha(alpha);
      // Shifts the list horizontally by C.dp((1 − alpha)·140): 140 at alpha 0 and 0 at alpha 1.
      V.l(listView, V.HORIZONTAL, C.dp((1 - alpha) * 140));
   }

   public void closed() {
      if (selectedItem != -1) {
         list.get(selectedItem).setSelected(false);
         adapter.notifyDataSetChanged();
         selectedItem = -1;
      }

      // Focus moves from the search field to the list before the keyboard is dismissed and the
      // layout hidden.
      searchField.clearFocus();
      listView.requestFocus();
      C.keyboardDismiss();
      layout.setVisibility(View.GONE);
   }

   public void refreshList() {
      // Changing the text notifies the TextWatcher. The rebuild below runs even when the user is
      // not logged in.
      searchField.setText("");
      if (selectedItem != -1) {
         list.get(selectedItem).setSelected(false);
         selectedItem = -1;
      }

      list.clear();
      for (Partner partner : ME.getChatPartners())
         list.add(new RightMenuItem(60, partner));
      adapter.notifyDataSetChanged();
   }

   @Override
   public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
      // Position 0 has no partner, so the list index is position − 1.
      if (!M.rightMenuIsActive() || position == 0)
         return;

      C.keyboardDismiss();
      searchField.clearFocus();
      listView.requestFocus();

      selectedItem = position - 1;
      list.get(selectedItem).setSelected(true);
      this.adapter.notifyDataSetChanged();
      openSelected();
   }

   public void chat(Partner partner) {
      // Matches by dbid. If the partner is not in the current, possibly filtered list, refreshList
      // clears the search, and the partner is looked up among ME's partners; the method returns if
      // it is still absent.
      Partner foundPartner = null;
      for (RightMenuItem item : list)
         if (partner.getDbid().equals(item.getPartner().getDbid()))
            foundPartner = item.getPartner();

      if (foundPartner == null) {
         refreshList();
         foundPartner = partner.findByDbid(ME.getChatPartners());
         if (foundPartner == null)
            return;
      }

      // The row is found by identity with the Partner object each item returns.
      for (int i = 0; i < list.size(); i++)
         if (list.get(i).getPartner() == foundPartner)
            selectedItem = i;
      list.get(selectedItem).setSelected(true);
      adapter.notifyDataSetChanged();
      openSelected();
   }

   private void openSelected() {
      C.open(VC.ID.MESSAGE, list.get(selectedItem).getPartner(), new VC.Conf() {
         @Override
         public void configure(VC vc) {
            vc.requiresNavBar = true;

            // offset is the scroll in pixels: rows above the first visible one at C.dp(60) each,
            // plus the part of that row hidden above the top. y is then the centre of row
            // selectedItem + 1. Example with C.dp(60)=60 and C.dp(30)=30: first visible position
            // 1, top −20 and selectedItem 2 give offset 80 and y = 30 + 180 − 80 = 130.
            int offset = -listView.getChildAt(0).getTop() + listView.getFirstVisiblePosition() * C.dp(60);
            vc.openLine = new Line(C.winWidth() - C.dp(140), C.dp(30) + (selectedItem + 1) * C.dp(60) - offset, C.dp(280));

            childVC = vc;
            parentSet = true;
            // When the message screen closes, the row mark and childVC are cleared.
            vc.closedHandler = new VC.Handler() {
               @Override
               public void action(VC viewController) {
                  if (selectedItem != -1) {
                     list.get(selectedItem).setSelected(false);
                     selectedItem = -1;
                  }

                  adapter.notifyDataSetChanged();
                  childVC = null;
               }
            };
         }
      });
   }
}
