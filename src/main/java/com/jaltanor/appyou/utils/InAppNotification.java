/*
 * Shows text banners one at a time as a window added at the top of the activity, each with an
 * action and a close button, and hides each one after 5 seconds. Every new instance joins the
 * static queue instances, but only the head is displayed. Hiding the head removes it and shows the
 * next one. action() is empty here, so the action button does nothing unless a subclass overrides
 * it.
 */
package com.jaltanor.appyou.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.LC;

import java.util.ArrayList;

public class InAppNotification {
	private static ArrayList<InAppNotification> instances = new ArrayList<>();
	
	private String text;
	public Object data;
	
	private WindowManager m;
	private NotController not;
	
	public InAppNotification(String text) {
		this.text = text;
		
		instances.add(this);
		// A size of 1 means the queue was empty, so this banner shows now; otherwise it waits
		// until the earlier ones are hidden.
		if(instances.size() == 1)show();
	}
	
	private void show() {
		this.m = (WindowManager)C.activity().getSystemService(Context.WINDOW_SERVICE);
		
		not = new NotController(R.layout.view_notification);
		not.tx(R.id.notText).setText(text);
		
		not.v(R.id.notBtAction).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				action();
			}
		});
		
		not.v(R.id.notBtClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = C.navBarHeight();
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.TOP;
		// Touches outside the banner pass through to the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		
		try {
			m.addView(not.getLayout(), params);
			
			// The timer fires even after a manual close; the null check in hide then makes it a
			// no-op.
			C.runDelayed(5000L, new Runnable() {
				public void run() {
					hide();
				}
			});
		}
		catch(WindowManager.BadTokenException e) {
			// Aby nepadala appka, zachyti ten bad token.
			// The banner is dropped, so the next one in the queue is shown.
			hide();
		}
	}
	
	public final void hide() {
		// not is null before show and after hide, so repeated calls return early and never advance
		// the queue twice.
		if(not == null)return;
		
		try {
			m.removeView(not.getLayout());
		}catch(IllegalArgumentException ignore){}
		
		not = null;
		
		instances.remove(this);
		if(instances.size() > 0)instances.get(0).show();
	}
	
	/**
	 * Removes every displayed window and empties the queue without showing a next banner. Pending
	 * timers later find not null and return.
	 */
	public static void hideAll() {
		for(InAppNotification n : instances) {
			if(n.not == null)continue;
			try { n.m.removeView(n.not.getLayout()); }catch(IllegalArgumentException ignore){}
			n.not = null;
		}
		instances.clear();
	}
	
	protected void action() {
		
	}
	
	private class NotController extends LC {
		public NotController(int id) {
			super(id);
		}
		public ViewGroup getLayout() {
			return layout;
		}
	}
}
