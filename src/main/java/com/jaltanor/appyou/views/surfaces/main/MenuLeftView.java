/*
 * Builds the sixteen-item left menu and keeps two indices: activeItem, the item whose screen the
 * menu last opened, and selectedItem, the highlighted item. Clicks go to onItemClick. It either
 * swaps the search submenu (3–5) and the listings submenu (7–11) under headers 2 and 6, or reports
 * the item and its on-screen point to M.leftMenuItemSelected. closed moves the highlight back to
 * activeItem, and pan fades the layout and shifts items. The refresh methods write into fixed
 * indices, so reordering the constructor's list means changing every index used here.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.List;

public class MenuLeftView extends LC {

   private List<LeftMenuItem> list = new List<>();
   private int activeItem, selectedItem;

   public MenuLeftView() {
      super(R.layout.view_left_menu);
      LinearLayout layout = (LinearLayout) view(R.id.list);

      // items
      list.add(new LeftMenuItem(layout, 62, R.drawable.menu_rate_en));
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.profile), R.drawable.circle, R.drawable.circle_h, ME.getProfilePic()));
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.search), R.drawable.circle_search, R.drawable.circle_search_h));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.radar), R.drawable.circle_radar, R.drawable.circle_radar_h).setBckgColor(0x20B9CC53).setShadow(1));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.speed), R.drawable.circle_speed, R.drawable.circle_speed_h).setBckgColor(0x20B9CC53));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.adv_search), R.drawable.circle_search, R.drawable.circle_search_h).setBckgColor(0x20B9CC53).setShadow(2));
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.listings), R.drawable.circle_listings, R.drawable.circle_listings_h));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.visits), R.drawable.circle_visits, R.drawable.circle_visits_h).setBckgColor(0x20B9CC53).setShadow(1));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.likes), R.drawable.circle_likes, R.drawable.circle_likes_h).setBckgColor(0x20B9CC53));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.you_like), R.drawable.circle_youlike, R.drawable.circle_youlike_h).setBckgColor(0x20B9CC53));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.matches), R.drawable.circle_matches, R.drawable.circle_matches_h).setBckgColor(0x20B9CC53));
      list.add(new LeftMenuItem(layout, 45, C.S(R.string.blocks), R.drawable.circle_blocks, R.drawable.circle_blocks_h).setBckgColor(0x20B9CC53).setShadow(2));
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.messages), R.drawable.circle_messages, R.drawable.circle_messages_h));
      list.add(new LeftMenuItem(layout, 68, C.S(R.string.vip_upgrade), R.drawable.circle_vip, R.drawable.circle_vip_h).setBold());
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.settings), R.drawable.circle_settings, R.drawable.circle_settings_h));
      list.add(new LeftMenuItem(layout, 60, C.S(R.string.invite), R.drawable.circle_invite, R.drawable.circle_invite_h));

      // handlers
      for (int i = 0; i < list.size(); i++) {
         // Copied to a final local so each listener keeps its own position.
         final int index = i;
         list.get(i).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onItemClick(index);
            }
         });
      }

      // default selected item
      activeItem = 3;
      selectedItem = activeItem;
      list.get(selectedItem).setSelected(true);

      // collapse some submenu items
      list.get(7).setCollapsed(true, false);
      list.get(8).setCollapsed(true, false);
      list.get(9).setCollapsed(true, false);
      list.get(10).setCollapsed(true, false);
      list.get(11).setCollapsed(true, false);
      if (ME.isVip())
         list.get(13).setCollapsed(true, false);
   }

   public void onItemClick(int index) {
      if (!M.leftMenuIsActive())
         return;

      list.get(selectedItem).setSelected(false);
      selectedItem = index;
      list.get(selectedItem).setSelected(true);

      // Headers 2 and 6 only swap the open submenu. They neither change activeItem nor notify M,
      // so closed later returns the highlight to the previous item.
      if (index == 2) {
         searchSwitch(true, true);
         listingsSwitch(false, true);
      } else if (index == 6) {
         listingsSwitch(true, true);
         searchSwitch(false, true);
      } else if (index == 0 || index == 12 || index == 15 || index == 13 && ME.isVip()) {
         M.leftMenuItemSelected(index, posOfItem(index));

         if (C.winLarge())
            C.runDelayed(2000, new Runnable() {
               @Override
               public void run() {
                  closed();
               }
            });
      } else {
         // Any other item becomes active. Its own submenu stays open if it lies in 3–5 or 7–11,
         // and the other submenu collapses.
         searchSwitch(index >= 3 && index <= 5, true);
         listingsSwitch(index >= 7 && index <= 11, true);
         activeItem = index;

         M.leftMenuItemSelected(index, posOfItem(index));
      }
   }

   private void searchSwitch(boolean open, boolean animate) {
      list.get(3).setCollapsed(!open, animate);
      list.get(4).setCollapsed(!open, animate);
      list.get(5).setCollapsed(!open, animate);
   }

   private void listingsSwitch(boolean open, boolean animate) {
      list.get(7).setCollapsed(!open, animate);
      list.get(8).setCollapsed(!open, animate);
      list.get(9).setCollapsed(!open, animate);
      list.get(10).setCollapsed(!open, animate);
      list.get(11).setCollapsed(!open, animate);
   }

   private Point posOfItem(int index) {
      // y is the item's centre: half its own height plus the heights of the non-collapsed items
      // before it, minus the scroll. Example: items 0–2 visible with heights 100, 90 and 90, and
      // item 3 of height 70, give y = 35 + 280 = 315 before scrolling.
      int y = list.get(index).height() / 2;
      for (int i = 0; i < index; i++)
         if (!list.get(i).isCollapsed())
            y += list.get(i).height();
      return new Point(C.dp(60), y - layout.getScrollY());
   }

   public void pan(float alpha, int msec) {
      // Moves the layout alpha from its current value to alpha with INOUT easing, applying each
      // step through pan(float).
      new Anim(layout.getAlpha(), alpha, msec, Anim.Ease.INOUT) {
         @Override
         protected void update(float val) {
            pan(val);
         }
      };
   }

   public void pan(float alpha) {
      layout.setAlpha(alpha);

      // m counts the collapsed items skipped so far, so i − m is the item's place among visible
      // items, and the 40 and 20 offsets alternate down the visible list. The offset is scaled by
      // 1 − alpha: full at 0 and none at 1. Item 0 is never shifted.
      int m = 0;
      for (int i = 1; i < list.size(); i++)
         if (list.get(i).isCollapsed()) {
            m++;
            continue;
         } else
            list.get(i).l(V.LEFT, C.dp((i - m) % 2 == 0 ? 40 : 20) * (1 - alpha));
   }

   public void closed() {
      list.get(selectedItem).setSelected(false);
      // Drops a highlight left by a header or pass-through click and returns it to the active
      // item.
      selectedItem = activeItem;
      list.get(selectedItem).setSelected(true);

      // on large windows the layout stays visible
      if (!C.winLarge())
         layout.setVisibility(View.GONE);
   }

   /**
    * Sets the active item from outside, opening its submenu without animation. Unlike a click, it
    * does not check M.leftMenuIsActive.
    */
   public void selectIndex(int index, boolean openScreen) {
      list.get(selectedItem).setSelected(false);
      activeItem = index;
      selectedItem = index;
      list.get(selectedItem).setSelected(true);

      searchSwitch(activeItem >= 3 && activeItem <= 5, false);
      listingsSwitch(activeItem >= 7 && activeItem <= 11, false);

      if (openScreen)
         M.leftMenuItemSelected(index, posOfItem(index));
   }

   public void refreshProfilePic() {
      list.get(1).changeWebImage(ME.getProfilePic());
   }

   public void refreshConNums() {
      int visits = ME.getUnseens().visits;
      int likes = ME.getUnseens().likes;
      int matches = ME.getUnseens().matches;

      // The listings header shows visits plus likes plus matches. Items 9 and 11 get no count.
      list.get(6).setNumber(visits + likes + matches);
      list.get(7).setNumber(visits);
      list.get(8).setNumber(likes);
      list.get(10).setNumber(matches);
   }

   public void refreshChatNum() {
      list.get(12).setNumber(ME.getUnseens().messages);
   }
}
