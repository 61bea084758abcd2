/*
 * Decides whether the installed app version is below a required minimum fetched from the stats API
 * route android/get/version. Creating a Check subclass starts the request. When the request fails,
 * the last saved required version is used, or "0". check compares the dot-separated parts, saves a
 * higher requirement as the fallback, sets progress and calls handler.
 */
package com.jaltanor.appyou.utils;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.interfaces.WebIT;

import java.util.regex.Pattern;

public class MandatoryVersion {
	// 0 - Nezistene, 1 - V poriadku, 2 - Treba updatovat
	private static int progress;
	public static int getProgress() {
		return progress;
	}
	private static String value;
	public static String getValue() {
		return value;
	}
	
	/**
	 * Clears only the saved fallback; progress and value keep their current values.
	 */
	public static void reset() {
		AppSettings.clear("mandatoryVersion");
	}
	
	public static abstract class Check {
		public Check(){
			WebIT web = new WebIT(C.statsApiUrl());
			web.routeV("android/get/version");
			web.connect(new WebIT.JsonHandler() {
				public void action(Status status, Object r) {
					if(status.isOk()){
						value = ((Dict)r).getString("version");
					}
					else {
						value = AppSettings.getString("mandatoryVersion", "0");
					}
					check();
				}
			});
		}
		
		private void check() {
			String[] valueSplit = value.split(Pattern.quote("."));
			String[] appVerSplit = C.appVerNumber().split(Pattern.quote("."));
			
			boolean isValueHigher = false;
			// Missing parts count as 0 and the first differing part decides. Required 2.10 against
			// app 2.9 compares 10 > 9 and forces an update; 2.1 against 2.1.0 is equal and does
			// not.
			for(int i = 0; i < Math.max(valueSplit.length, appVerSplit.length); i++) {
				float val = i < valueSplit.length ? Integer.parseInt(valueSplit[i]) : 0;
				float ver = i < appVerSplit.length ? Integer.parseInt(appVerSplit[i]) : 0;
				
				if(val > ver) {
					isValueHigher = true;
					break;
				}
				if(val < ver)break;
			}
			
			if(isValueHigher) {
				AppSettings.set("mandatoryVersion", value);
				progress = 2;
				handler(true);
			}
			else {
				progress = 1;
				handler(false);
			}
		}
		
		protected abstract void handler(boolean force);
	}
}
