/*
 * Holds the signed-in user's profile as one static instance, on top of the fields and server
 * parsing inherited from Person. login creates the instance with only a dbid, setData then fills
 * it from a server Dict, and logout drops it. backup and restore keep a second copy through
 * overwrite, so edits to the instance can be rolled back. saveData and loadData keep a user and
 * password pair in the "com.jaltanor.appyou.upstore" preferences, and deleteData wipes that file.
 * getHashId derives a SHA-1 hex string from dbid and caches it.
 */
package com.jaltanor.appyou.data;

import android.content.SharedPreferences;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class Me extends Person {
	/**
	 * isVip counts both UNAVAILABLE and NO_VIP as not VIP; setData never produces UNAVAILABLE, so
	 * only setVip can set it.
	 */
	public static enum VIP_STATUS {
		UNAVAILABLE,
		NO_VIP,
		WEBSITE_VIP,
		APPLE_VIP,
		ANDROID_VIP
	};
	public static class Unseens {
		public int visits;
		public int likes;
		public int matches;
		public int messages;
	};

	/**
	 * The current user; null until login and again after logout.
	 */
	private static Me instance;
	/**
	 * Snapshot made by backup; restore copies it back into instance and clears it.
	 */
	private static Me backup;

	private String token;
	private String pass;
	private String fbIdServer;
	private String hashId;
	private DateTime timeOfLogin;
	private boolean uploadNoticeShowed;
	private VIP_STATUS vip = VIP_STATUS.NO_VIP;
	private DateTime freeVipEndDate;
	private List<String> deviceTokens = new List<String>();

	private List<Partner> chatPartners = new List<Partner>();

	private Unseens unseens = new Unseens();


	//Static functions
	public static void login(String dbid) {
		instance = new Me(dbid);
	}
	public static boolean exists() {
		return instance != null;
	}
	/**
	 * exists and sessionExists are true as soon as login ran, even with a null dbid; this one also
	 * needs a dbid.
	 */
	public static boolean isLoggedIn() {
		return instance != null && instance.getDbid() != null;
	}
	public static boolean sessionExists() {
		return instance != null;
	}
	public static void logout() {
		instance = null;
	}
	public static String[] loadData() {
		// Returns null when no user is stored or it is the empty string; the password in the
		// returned pair may still be null.
		SharedPreferences sp = C.getSharedPreferences("com.jaltanor.appyou.upstore");
		String email = sp.getString("currect_user", null);
		String pass = sp.getString("currect_pass", null);

		if (email == null || email.equals("")) return null;

		return new String[] {email, pass};
	}
	public static void saveData() {
		// Needs instance to be set, since its name and pass are read directly; apply writes to
		// disk asynchronously.
		SharedPreferences.Editor ed = C.getSharedPreferences("com.jaltanor.appyou.upstore").edit();
		ed.putString("currect_user", instance.name);
		ed.putString("currect_pass", instance.pass);
		ed.apply();
	}
	public static void deleteData(){
		SharedPreferences.Editor ed = C.getSharedPreferences("com.jaltanor.appyou.upstore").edit();
		// Clears every key in that preferences file, not only the two written by saveData.
		ed.clear();
		ed.apply();
	}

	//Public API
	@Override public void setData(Dict dict) {
		super.setData(dict);

		// premium false gives NO_VIP whatever the other flags say; premium true gives APPLE_VIP if
		// premium_apple is set, else ANDROID_VIP if premium_android is set, else WEBSITE_VIP, so
		// with both flags set Apple wins.
		vip = dict.getBoolean("premium") ? Me.VIP_STATUS.WEBSITE_VIP : Me.VIP_STATUS.NO_VIP;
		if (vip == Me.VIP_STATUS.WEBSITE_VIP && dict.getBoolean("premium_apple")) {
			vip = Me.VIP_STATUS.APPLE_VIP;
		} else if (vip == Me.VIP_STATUS.WEBSITE_VIP && dict.getBoolean("premium_android")) {
			vip = Me.VIP_STATUS.ANDROID_VIP;
		}
		freeVipEndDate = dict.getString("free_vip_end_date") != null ? new DateTime(dict.getString("free_vip_end_date"), DateTime.FORMAT.SITE_DATE_TIME, new Date(0)) : null;

		// Only the message count comes from here; visits, likes and matches are filled by
		// setUnseens.
		unseens.messages = dict.getInt("unread_messages");
		deviceTokens = dict.getListOfString("device_tokens_android");
		fbIdServer = dict.getString("facebook_id");
	}
	public static void backup() {
		// Needs instance to be non-null. overwrite does not copy dbid, so the constructor passes
		// it; token, hashId, chat partners and unseen counts are not carried into the snapshot.
		backup = new Me(instance.dbid);
		backup.overwrite(instance);
	}
	public static void clearBackup() {
		backup = null;
	}
	public static void restore() {
		if (backup != null) {
			// Rolls the profile fields back and drops the snapshot, so a second restore does
			// nothing until backup runs again.
			instance.overwrite(backup);
			backup = null;
		}
	}
	public static String getBackupEmail() {
		return backup != null ? backup.email : null;
	}
	public static String getBackupPass() {
		return backup != null ? backup.pass : null;
	}
	public static List<Img> getBackupPics() {
		// Unlike the email and password getters, this needs a backup to exist.
		return backup.getPics();
	}


	//Internal helpers
	private Me(String id) {
		super();
		this.dbid = id;
	}
	/**
	 * Builds new List objects for pics, chars and deviceTokens so the two objects do not share
	 * those list instances; birthdate gets a new DateTime, while freeVipEndDate is shared.
	 */
	private void overwrite(Me a) {
		name = a.name;
		age = a.age;
		birthdate = a.birthdate != null ? new DateTime(a.birthdate.getDate()) : null;
		email = a.email;
		pass = a.pass;
		gender = a.gender;
		genderSearch = a.genderSearch;
		pics = new List<Img>(a.pics);
		introduction = a.introduction;
		location = a.location;
		vip = a.vip;
		city = a.city;
		country = a.country;
		tallness = a.tallness;
		weight = a.weight;
		chars = new List<Integer>(a.chars);
		freeVipEndDate = a.freeVipEndDate;
		deviceTokens = new List<String>(a.deviceTokens);
	}
	public static Me it() {
		return instance;
	}


	//Getters and setters
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	/**
	 * Reads the id kept by FaceIT, not fbIdServer, which is the id the server reported in setData.
	 */
	public String getFbId() {
		return FaceIT.getUserId();
	}
	public void setFbId(String fbId) {
		FaceIT.setUserId(fbId);
	}
	public String getFbIdServer() {
		return fbIdServer;
	}
	public void setFbIdServer(String fbIdServer) {
		this.fbIdServer = fbIdServer;
	}
	public DateTime getTimeOfLogin() {
		return timeOfLogin;
	}
	public void setTimeOfLogin(DateTime time) {
		this.timeOfLogin = time;
	}
	public boolean isUploadNoticeShowed() {
		return uploadNoticeShowed;
	}
	public void setUploadNoticeShowed(boolean showed) {
		this.uploadNoticeShowed = showed;
	}
	public VIP_STATUS getVip() {
		return vip;
	}
	public boolean isVip() {
		return vip != Me.VIP_STATUS.UNAVAILABLE && vip != Me.VIP_STATUS.NO_VIP;
	}
	public void setVip(VIP_STATUS status) {
		this.vip = status;
	}
	public DateTime getFreeVipEndDate() {
		return freeVipEndDate;
	}
	public void setFreeVipEndDate(DateTime date) {
		this.freeVipEndDate = date;
	}
	public List<String> getDeviceTokens() {
		return deviceTokens;
	}
	public void setDeviceTokens(List<String> deviceTokens) {
		// A null argument becomes an empty list, so getDeviceTokens returns no null after this
		// setter.
		this.deviceTokens = deviceTokens != null ? deviceTokens : new List<String>();
	}
	public List<Partner> getChatPartners() {
		return chatPartners;
	}
	public void setChatPartners(List<Partner> chatPartners) {
		this.chatPartners = chatPartners;
	}
	public Unseens getUnseens() {
		return unseens;
	}
	public void setUnseens(Dict unseens) {
		this.unseens.visits = unseens.getInt("visits");
		this.unseens.likes = unseens.getInt("likes");
		this.unseens.matches = unseens.getInt("matches");
	}

	public String getHashId() {

		// Computed once; a null dbid yields null without caching, but once computed hashId stays
		// even if dbid changes later.
		if (hashId == null) {
			if (dbid == null) return null;

			try {
				MessageDigest sha = MessageDigest.getInstance("SHA1");
				// getBytes uses the platform default charset.
				byte[] digest = sha.digest(dbid.getBytes());

				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					// Adding 0x100 always gives three hex digits and substring drops the leading
					// 1: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
					// "ff".
					sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
				}

				hashId = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new Error("Fatal error!");
			}
		}
		return hashId;
	}

}
