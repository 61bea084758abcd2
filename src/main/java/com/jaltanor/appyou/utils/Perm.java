/*
 * Runs Android runtime permission requests behind three request codes, which names maps to one or
 * two manifest permissions. request answers at once when every permission is already held, or
 * false for an unknown code. Otherwise it queues the handler in requests and asks the system.
 * processResult takes the code and the grant array, then calls and removes every queued handler
 * with that code.
 */
package com.jaltanor.appyou.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jaltanor.appyou.base.C;

public class Perm {
	public static final int LOCATION = 15401;
	public static final int PHONE_STATE = 15402;
	public static final int STORAGE = 15403;
	
	// Pending permission request
	private static class Req {
		private int permission;
		private Handler handler;
		public Req(int permission, Handler handler) {
			this.permission = permission;
			this.handler = handler;
		}
	}
	
	public interface Handler {
		void result(boolean success);
	}
	/**
	 * Several requests for one code can wait together, and all of them get the same answer.
	 */
	public static List<Req> requests = new List<>();
	
	public static boolean check(int permission) {
		String[] permissions = names(permission);
		if(permissions == null)return false;
		return check(permissions);
	}
	/**
	 * True only when no listed permission is denied.
	 */
	private static boolean check(String[] permissions) {
		boolean ok = true;
		for(String permission : permissions) {
			if(ContextCompat.checkSelfPermission(C.activity(), permission) == PackageManager.PERMISSION_DENIED) {
				ok = false;
			}
		}
		return ok;
	}
	
	public static void request(int permission, Handler result) {
		String[] permissions = names(permission);
		if(permissions == null) {
			result.result(false);
			return;
		}
		
		if(check(permissions)) {
			result.result(true);
		}
		else {
			requests.add(new Req(permission, result));
			ActivityCompat.requestPermissions(C.activity(), permissions, permission);
		}
	}
	public static void processResult(int permission, int[] grants) {
		boolean allGranted = grants.length > 0;
		// Granted only if no entry is DENIED. An empty grants array (a cancelled request) counts as denied.
		for(int g : grants) {
			if(g == PackageManager.PERMISSION_DENIED)allGranted = false;
		}
		for(int i = 0; i < requests.size(); i++) {
			if(requests.get(i).permission != permission)continue;
			requests.get(i).handler.result(allGranted);
			// The i-- keeps the loop on the element that shifted into the removed slot.
			requests.remove(i--);
		}
	}
	
	private static String[] names(int permission) {
		switch(permission) {
			case LOCATION: return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
			case PHONE_STATE: return new String[]{ Manifest.permission.READ_PHONE_STATE };
			case STORAGE:
				// From Jelly Bean on, storage asks for both read and write.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					return new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
				}
				else{
					return new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
				}
		}
		return null;
	}
}
