/*
 * Profile of another user relative to the current one, adding like state in both directions, a
 * block flag, activity and unseen markers to the Person fields parsed by setData. Distances run
 * between ME.getLocation() and this person's location using the haversine formula, and two lookups
 * return the first matching Partner in a list.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;

import java.util.ArrayList;
import java.util.Date;

public class Partner extends Person {
	/**
	 * NONE makes hasUnseen return false.
	 */
	public static enum UnseenType {NONE, VISIT, LIKE, MATCH}
	public static enum LikeState {UNKNOWN, LIKED, DISLIKED}
	public static class Unseen {
		public boolean visit;
		public boolean like;
		public boolean match;
		public int messages;
	}

	private LikeState likesMe = LikeState.UNKNOWN;
	private LikeState likedByMe = LikeState.UNKNOWN;
	private boolean blockedByMe;
	private DateTime lastActive;
	private boolean online;
	private Unseen unseen = new Unseen();


	/**
	 * Partner's own field initializers, such as unseen, run right after super(), so setData can
	 * write into them here.
	 */
	public Partner(Dict j) {
		super();
		setData(j);
	}
	/**
	 * Only name is set; dbid, location and all other fields keep their defaults.
	 */
	public Partner(String name) {
		super();
		this.name = name;
	}
	public DateTime getLastActive() {
		return lastActive;
	}
	public void setLastActive(DateTime lastActive) {
		this.lastActive = lastActive;
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public LikeState getLikesMe() {
		return likesMe;
	}
	public void setLikesMe(LikeState likesMe) {
		this.likesMe = likesMe;
	}
	public void setLikesMe(int likesMe) {
		// Maps -1, 0 and 1 to DISLIKED, UNKNOWN and LIKED; any other value leaves the current
		// state unchanged. setLikedByMe(int) uses the same mapping.
		switch (likesMe) {
			case -1: this.likesMe = LikeState.DISLIKED; break;
			case 0: this.likesMe = LikeState.UNKNOWN; break;
			case 1: this.likesMe = LikeState.LIKED; break;
		}
	}
	public LikeState getLikedByMe() {
		return likedByMe;
	}
	public void setLikedByMe(LikeState likedByMe) {
		this.likedByMe = likedByMe;
	}
	public void setLikedByMe(int likedByMe) {
		switch (likedByMe) {
			case -1: this.likedByMe = LikeState.DISLIKED; break;
			case 0: this.likedByMe = LikeState.UNKNOWN; break;
			case 1: this.likedByMe = LikeState.LIKED; break;
		}
	}
	public boolean isBlockedByMe() {
		return blockedByMe;
	}
	public void setBlockedByMe(boolean blockedByMe) {
		this.blockedByMe = blockedByMe;
	}
	public Unseen getUnseen() {
		return unseen;
	}
	public boolean hasUnseen(UnseenType type) {
		switch (type) {
			case VISIT: return unseen.visit;
			case LIKE: return unseen.like;
			case MATCH: return unseen.match;
		}
		return false;
	}


	@Override public void setData(Dict j) {
		super.setData(j);

		lastActive = new DateTime(j.getString("last_active"), DateTime.FORMAT.SITE_DATE_TIME, new Date(0));
		online = j.getBoolean("online");
		setLikesMe(j.getInt("likes_current"));
		setLikedByMe(j.getInt("liked_by_current"));
		unseen.messages = j.getInt("unread_messages");
		unseen.visit = j.getBoolean("has_unseen_visit");
		unseen.like = j.getBoolean("has_unseen_like");
		unseen.match = j.getBoolean("has_unseen_match");
	}

	/**
	 * Both locations must be non-null. Example: two points one degree of latitude apart on the
	 * same meridian give d1 about 0.017453, a about 7.615e-5, c about 0.017453 and so about 111.2
	 * km.
	 */
	public float getDistanceFromMe() {
		//Haversine distance in km
		Location myPos = ME.getLocation();
		Location otherPos = getLocation();
		// Mean Earth radius in kilometres.
		final double r = 6371;
		double p1 = myPos.lat * Math.PI / 180;
		double p2 = otherPos.lat * Math.PI / 180;
		double d1 = (otherPos.lat-myPos.lat) * Math.PI / 180;
		double d2 = (otherPos.lon-myPos.lon) * Math.PI / 180;
		double a = Math.sin(d1/2) * Math.sin(d1/2) + Math.sin(d2/2) * Math.sin(d2/2) * Math.cos(p1) * Math.cos(p2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return (float)(r * c);
	}
	public float[] getDistanceAndDirectionFromMe() {
		//Haversine distance in km and initial bearing in radians (0..2*PI)
		Location myPos = ME.getLocation();
		Location otherPos = getLocation();
		final double r = 6371;
		double p1 = myPos.lat * Math.PI / 180;
		double p2 = otherPos.lat * Math.PI / 180;
		double d1 = (otherPos.lat-myPos.lat) * Math.PI / 180;
		double d2 = (otherPos.lon-myPos.lon) * Math.PI / 180;
		double a = Math.sin(d1/2) * Math.sin(d1/2) + Math.sin(d2/2) * Math.sin(d2/2) * Math.cos(p1) * Math.cos(p2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = r * c;
		double b = Math.atan2(Math.sin(d2)*Math.cos(p2), Math.cos(p1)*Math.sin(p2) - Math.sin(p1)*Math.cos(p2)*Math.cos(d2));
		// atan2 gives -PI..PI, measured clockwise from north; adding 2*PI maps negatives into
		// range, so a point due west on the equator gives -PI/2, returned as 3*PI/2.
		if (b < 0) b += 2*Math.PI;
		return new float[] {(float) d, (float) b};
	}
	public Partner findByDbid(ArrayList<Partner> al) {
		for (Partner p : al) {
			// A null dbid matches only a partner whose dbid is also null.
			if (dbid == null ? p.dbid == null : dbid.equals(p.dbid)) return p;
		}
		return null;
	}
	public Partner findByName(ArrayList<Partner> al) {
		for (Partner p : al) {
			// Needs this partner's name to be non-null; returns the first exact match.
			if (name.equals(p.name)) return p;
		}
		return null;
	}
}
