/*
 * Wraps a push payload's type and alert text, splits the alert into a name and a message by type,
 * and parcels both so the alert can travel in an Intent.
 */
package com.jaltanor.appyou.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class PushAlert implements Parcelable {
	public enum Type {
		MESSAGE, MATCH
	}

	public Type type;
	public String alert;
	
	public PushAlert(Bundle bundle) {
		Object nType = bundle.get("ntype");
		if (nType == null)
			nType = 0;		
		// ntype may arrive as an Integer or a String, and a missing value counts as 0, the first
		// type. The number is an enum ordinal, so reordering Type changes what every payload and
		// parcel means.
		type = Type.values()[nType instanceof Integer ? (int)nType : Integer.parseInt((String)nType)];		
		alert = bundle.getString("alert");
	}

	/**
	 * For a MESSAGE alert "name: hi: you", getName gives "name" and getMessage, splitting only
	 * once, gives "hi: you".
	 */
	public String getName() {
		switch (type) {
		case MESSAGE:
			return alert.split(Pattern.quote(": "))[0];
		case MATCH:
			return alert.substring(alert.lastIndexOf(" ") + 1);
		default:
			return null;
		}
	}

	public String getMessage() {
		switch (type) {
		case MESSAGE:
			return alert.split(Pattern.quote(": "), 2)[1];
		case MATCH:
			return alert.substring(0, alert.indexOf(" "));
		default:
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as ordinal then text; the Parcel constructor reads them back in this same order.
		dest.writeInt(type.ordinal());
		dest.writeString(alert);
	}

	public static final Parcelable.Creator<PushAlert> CREATOR = new Parcelable.Creator<PushAlert>() {

		@Override
		public PushAlert createFromParcel(Parcel source) {
			return new PushAlert(source);
		}

		@Override
		public PushAlert[] newArray(int size) {
			return new PushAlert[size];
		}

	};

	private PushAlert(Parcel source) {
		type = Type.values()[source.readInt()];
		alert = source.readString();
	}
}
