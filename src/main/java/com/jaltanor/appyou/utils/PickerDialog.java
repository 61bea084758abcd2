/*
 * Shows a date picker, a single-choice list and a multi-choice list as DialogFragments, each
 * reporting through its own handler interface. Settings are set on fields before show, not passed
 * as fragment arguments. A fragment the system recreates therefore starts with field defaults, for
 * example no handler and an empty item list.
 */
package com.jaltanor.appyou.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class PickerDialog {
	public static void date(DateTime date, DateHandler handler) {
		DatePicker dp = new DatePicker();
		dp.date = date;
		dp.handler = handler;
		dp.show(C.activity().getFragmentManager(), "datePicker");
	}
	public static void date(DateTime date, DateTime min, DateTime max, DateHandler handler) {
		DatePicker dp = new DatePicker();
		dp.date = date;
		dp.minDate = min;
		dp.maxDate = max;
		dp.handler = handler;
		dp.show(C.activity().getFragmentManager(), "datePicker");
	}
	
	public static void single(String title, String[] items, String checked, SingleListHandler handler) {
		SingleListPicker slp = new SingleListPicker();
		slp.title = title;
		slp.items = items;
		slp.checked = checked;
		slp.handler = handler;
		slp.show(C.activity().getFragmentManager(), "singleListPicker");
	}
	
	public static void multi(String title, String[] items, String[] checked, MultiListHandler handler) {
		MultiListPicker mlp = new MultiListPicker();
		mlp.title = title;
		mlp.items = items;
		Collections.addAll(mlp.checked, checked);
		mlp.handler = handler;
		mlp.show(C.activity().getFragmentManager(), "multiListPicker");
	}
	
	public static class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * The caller's DateTime is changed in place by overwrite. done() takes no value, so the
		 * caller reads the picked date from the object it passed in.
		 */
		private DateTime date = new DateTime();
		private DateTime minDate;
		private DateTime maxDate;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Calendar c = Calendar.getInstance();
			c.setTime(date.getDate());
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);
			// Bounds are set in milliseconds since the epoch; a null bound leaves that side open.
			if(minDate != null)picker.getDatePicker().setMinDate(minDate.millisecondsSince1970());
			if(maxDate != null)picker.getDatePicker().setMaxDate(maxDate.millisecondsSince1970());
			return picker;
		}
		
		public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time fields, so the stored date is local midnight of the picked
			// day. month is 0-based, so 15 March arrives as 2.
			c.clear();
			c.set(year, month, day);
			date.overwrite(new Date(c.getTimeInMillis()));
		}
		
		private DateHandler handler;
		/**
		 * done fires on every dismissal, whether a date was set or the dialog was cancelled.
		 */
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// A picker the system recreated (default constructor) has no handler.
			if(handler != null)handler.done();
		}
	}
	public interface DateHandler {
		void done();
	}
	
	public static class SingleListPicker extends DialogFragment {
		private String title;
		private String[] items;
		private String checked;
		
		public Dialog onCreateDialog(Bundle instanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(title);
			
			// -1 means no row is preselected, and only the first item equal to checked is marked.
			int check = -1;
			if(checked != null) {
				for(int i = 0; i < items.length; i++) {
					if(items[i].equals(checked)) {
						check = i;
						break;
					}
				}
			}
			
			b.setSingleChoiceItems(items, check, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// A tap only records the choice. The handler runs on the Set button, and it is
					// skipped if nothing was ever chosen.
					checked = items[which];
				}
			});
			
			b.setNegativeButton(C.S(R.string.cancel), null);
			
			b.setPositiveButton(C.S(R.string.set), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(checked == null)return;
					handler.done(checked);
				}
			});
			
			return b.create();
		}
		
		private SingleListHandler handler;
	}
	public interface SingleListHandler {
		void done(String s);
	}
	
	public static class MultiListPicker extends DialogFragment {
		private String title;
		private String[] items;
		/**
		 * Starts from the caller's values. A value missing from items can't be unticked, so it
		 * stays in the result.
		 */
		private List<String> checked = new List<>();
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(title);
			
			boolean[] checks = new boolean[items.length];
			if(checked.size() > 0) {
				for(int i = 0; i < items.length; i++) {
					if(checked.contains(items[i])) {
						checks[i] = true;
					}
				}
			}
			b.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if(isChecked) {
						// Items with the same text toggle one shared entry, since remove drops the
						// first equal string.
						checked.add(items[which]);
					}
					else {
						checked.remove(items[which]);
					}
				}
			});
			
			b.setNegativeButton(C.S(R.string.cancel), null);
			b.setPositiveButton(C.S(R.string.set), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Preselected values come first in the order given, then values in the order
					// they were ticked.
					handler.done(checked.toArray(new String[checked.size()]));
				}
			});
			
			return b.create();
		}
		private MultiListHandler handler;
	}
	public interface MultiListHandler {
		void done(String[] checked);
	}
	
}
