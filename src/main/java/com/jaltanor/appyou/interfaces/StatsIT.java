/*
 * Sends usage statistics to the stats API: process reports, exception reports and user feedback,
 * each posted only once the device, and for most kinds also the user, is registered with the
 * server. A static bit mask records registration progress. Anything sent before its required bits
 * are set is queued in pendingReports, and registration is started. When a hardware or user
 * registration succeeds, dealWithPendings replays each queued report whose bits are now set. Every
 * request identifies the device through deviceHash, built from the Android ID, OS and app version,
 * and telephony identifiers when the phone-state permission is granted.
 */
package com.jaltanor.appyou.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Perm;
import com.jaltanor.appyou.utils.Status;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class StatsIT {

	// Bit flags: 1 hardware report sent, 2 hardware reported, 4 user report sent, 8 user reported, 16 feedback requested
	private static int state = 0;
	/**
	 * Counts failed hardware registrations; at five, registration stops for good and
	 * reportException finishes its handler at once instead of queuing.
	 */
	private static int hardwareReportFails = 0;
	/**
	 * Reports still waiting for their required state bits; dealWithPendings replaces the whole
	 * list with the ones still blocked.
	 */
	private static ArrayList<PendingReport> pendingReports = new ArrayList<>();

	public static void reportProcess(String process, String details) {
		reportProcess(process, details, false);
	}

	public static void reportProcessWoMe(String process, String details) {
		// Counts as onboarding whenever the user is logged out, so the report then waits only for
		// hardware registration.
		reportProcess(process, details, !Me.isLoggedIn());
	}

	public static void reportProcess(String process, String details, boolean isOnboarding) {
		if (C.OFFLINE_MODE)
			return;
		// 10 is bits 2 and 8, hardware and user both reported; onboarding reports need only bit 2.
		int neededState = 10;
		if (isOnboarding)
			neededState = 2;

		if (stateHasFlag(neededState)) {
			WebIT it = new WebIT(C.statsApiUrl());
			it.route("process/set");
			it.method(WebIT.HTTP_METHOD.POST);
			if (Me.isLoggedIn() && ME.getHashId() != null)
				it.data("user_id", ME.getHashId());
			it.data("hardware_id", deviceHash());
			it.data("datetime", new DateTime().toString(DateTime.FORMAT.MYSQL_DATE_TIME));
			// Coordinates are sent only for a logged-in user with a known location, otherwise
			// "0,0".
			it.data("place", (Me.isLoggedIn()) ? (ME.getLocation() != null) ? C.SF("%f,%f", ME.getLocation().lat, ME.getLocation().lon) : "0,0" : "0,0");
			it.data("process", process);
			it.data("details", details);
			it.setTimeout(5000);
			it.connect();
		}
		else {
			// Queued with the bits it needs; both registrations are started, and each returns at
			// once if already in flight, done or unable to run.
			pendingReports.add(new PendingReport(neededState, process, details));
			reportHardware();
			reportUser();
		}
	}

	public static void reportException(String detailsString, Handler handler) {
		int neededState = 2;
		if (stateHasFlag(neededState)) {
			C.LOG("EXCEPTION ( %s )", detailsString);
			WebIT it = new WebIT(C.statsApiUrl());
			it.route("process/set");
			it.method(WebIT.HTTP_METHOD.POST);
			if (Me.isLoggedIn() && ME.getHashId() != null)
				it.data("user_id", ME.getHashId());
			it.data("hardware_id", deviceHash());
			it.data("datetime", new DateTime().toString(DateTime.FORMAT.MYSQL_DATE_TIME));
			it.data("place", (Me.isLoggedIn()) ? (ME.getLocation() != null) ? C.SF("%f,%f", ME.getLocation().lat, ME.getLocation().lon) : "0,0" : "0,0");
			it.data("process", "EXCEPTION");
			it.data("details", detailsString);
			it.setTimeout(5000);
			it.connect(new WebIT.JsonHandler() {
				@Override
				public void action(Status status, Object response) {
					// The handler fires whatever the status, so callers learn that the report is
					// over but not whether it arrived.
					handler.finished();
				}
			});
		}
		// After five failed hardware registrations the report can never be sent, so it ends here.
		else if (hardwareReportFails >= 5)
			handler.finished();
		else {
			// Only hardware registration is started, because exception reports need bit 2 alone.
			pendingReports.add(new PendingReport(neededState, detailsString, handler));
			reportHardware();
		}
	}

	public static void sendFeedback(String messageType, String message, Img screenshot, Status.Handler handler) {
		if (C.OFFLINE_MODE)
			return;
		// Bit 16 is set once and stays set, so the 26 check (16, 8 and 2) then depends only on
		// both registrations.
		if ((state & 16) != 16)
			state += 16;
		if ((state & 26) == 26) {
			WebIT it = new WebIT(C.statsApiUrl());
			it.method(WebIT.HTTP_METHOD.POST);
			it.route("feedback");
			it.data("user_id", ME.getHashId());
			it.data("hardware_id", deviceHash());
			it.data("datetime", new DateTime().toString(DateTime.FORMAT.MYSQL_DATE_TIME));
			it.data("place", (ME.getLocation() != null) ? C.SF("%f,%f", ME.getLocation().lat, ME.getLocation().lon) : "0,0");
			it.data("type", messageType);
			it.data("comment", message);
			if (screenshot != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The screenshot is sent as Base64 text of a JPEG at quality 80.
				screenshot.extractImage().compress(Bitmap.CompressFormat.JPEG, 80, baos);
				byte[] bb = baos.toByteArray();
				it.data("image", Base64.encodeToString(bb, Base64.DEFAULT));
			}
			it.connect(new WebIT.JsonHandler() {
				@Override
				public void action(Status status, Object response) {
					handler.action(status);
				}
			});
		}
		else {
			// The feedback is queued whole, with its screenshot and handler, and dealWithPendings
			// later resends it through sendFeedback.
			pendingReports.add(new PendingReport(26, messageType, message, screenshot, handler));
			reportHardware();
			reportUser();
		}
	}

	private static void reportHardware() {
		int neededState = 1;
		if (stateHasFlag(neededState) || hardwareReportFails >= 5)
			return;
		// Bit 1 is known to be clear here, so the increment sets exactly that bit and marks the
		// request as in flight, which blocks duplicate registrations.
		state++;

		WebIT it = new WebIT(C.statsApiUrl());
		it.route("hardware/set/android");
		it.method(WebIT.HTTP_METHOD.PUT);
		it.routeV(deviceHash());
		it.routeV(deviceType());
		it.routeV(osVersion());
		it.routeV(C.appVerText());
		it.setTimeout(5000);
		it.connect(new WebIT.JsonHandler() {
			@Override
			public void action(Status status, Object response) {
				if (status.isOk()) {
					state += 2;
					dealWithPendings();
				}
				else {
					// Clearing bit 1 lets the retry pass the guard; after the fifth failure no
					// retry is made and reports needing bit 2 stay queued.
					state--;
					hardwareReportFails++;
					if (hardwareReportFails < 5) {
						C.runDelayed(5000, new Runnable() {
							@Override
							public void run() {
								reportHardware();
							}
						});
					}
				}
			}
		});
	}

	private static void reportUser() {
		// User registration needs a logged-in user with a hash id and birthdate, and is abandoned
		// once hardware registration has failed five times.
		if (!Me.isLoggedIn() || ME.getHashId() == null || ME.getBirthdate() == null || hardwareReportFails >= 5) return;
		int neededState = 4;
		if (stateHasFlag(neededState))
			return;
		state += 4;

		WebIT it = new WebIT(C.statsApiUrl());
		it.route("user/set");
		it.method(WebIT.HTTP_METHOD.PUT);
		it.routeV(ME.getHashId());
		// Gender is sent as "0" for female and "1" for every other value, and the birthdate as its
		// year only.
		it.routeV(ME.getGender() == Person.Gender.FEMALE ? "0" : "1");
		it.routeV(ME.getBirthdate().toString(DateTime.FORMAT.YEAR_ONLY));
		it.setTimeout(5000);
		it.connect(new WebIT.JsonHandler() {
			@Override
			public void action(Status status, Object response) {
				if (status.isOk()) {
					state += 8;
					dealWithPendings();
				}
				else {
					// Unlike hardware registration, failures here are retried through C.runDelayed
					// with no limit on attempts.
					state -= 4;
					C.runDelayed(5000, new Runnable() {
						@Override
						public void run() {
							reportUser();
						}
					});
				}
			}
		});
	}

	/**
	 * Runs after each successful registration. The fields set by a queued item's constructor
	 * decide how it is sent: a Handler means an exception report, no status handler means a
	 * process report (onboarding when it required exactly 2), and anything else is feedback.
	 * Example: with state 3, a report needing 10 stays queued while one needing 2 is sent.
	 */
	private static void dealWithPendings() {
		ArrayList<PendingReport> keepPendings = new ArrayList<>();
		for (PendingReport item : pendingReports) {
			if (stateHasFlag(item.requiredState)) {
				if (item.handler != null)
					reportException(item.details, item.handler);
				else if (item.statusHandler == null)
					reportProcess(item.process, item.details, item.requiredState == 2);
				else
					sendFeedback(item.process, item.details, item.screenshot, item.statusHandler);
			}
			else
				keepPendings.add(item);
		}
		pendingReports = keepPendings;
	}

	public static String deviceHash() {
		String androidId = Settings.Secure.getString(C.activity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing Android ID falls back to a fixed string, so all such devices share that part
		// of the hash.
		androidId = (androidId != null) ? androidId : "COMMON";
		String deviceId;
		if (Perm.check(Perm.PHONE_STATE)) {
			TelephonyManager tm = (TelephonyManager) C.activity().getSystemService(Context.TELEPHONY_SERVICE);
			// String concatenation turns a null identifier into "null" rather than throwing.
			String tmDevice = "" + tm.getDeviceId();
			String tmSerial = "" + tm.getSimSerialNumber();
			// The high 64 bits hash the Android ID with the OS and app version; the low bits put
			// the device-id hash above the SIM-serial hash. Any OS or app update therefore changes
			// the resulting id.
			deviceId = new UUID(
				(androidId + osVersion() + C.appVerNumber()).hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode()
			).toString();
		}
		else {
			// Without the phone-state permission the UUID uses only the Android ID hash and the
			// hash of the OS plus app version.
			String osVer = osVersion() + C.appVerNumber();
			deviceId = new UUID(
				androidId.hashCode(),
				osVer.hashCode()
			).toString();
		}
		return deviceId;
	}

	public static String deviceType() {
		return C.SF("%s %s", C.capitalize(Build.BRAND), Build.MODEL);
	}

	public static String osVersion() {
		return C.SF("Android %s", Build.VERSION.RELEASE);
	}

	/**
	 * True only when every bit of flag is set, e.g. state 11 (1+2+8) with flag 10 gives 11 & 10 =
	 * 10, true.
	 */
	private static boolean stateHasFlag(int flag) {
		return (state & flag) == flag;
	}

//-----------------------------------------------------------------------------

	public interface Handler {
		/**
		 * Called once an exception report is over: after the server answers, or at once when
		 * hardware registration has given up.
		 */
		void finished();
	}

	/**
	 * A queued report; its three constructors match process, exception and feedback reports, and
	 * which of handler and statusHandler is non-null decides how it is replayed.
	 */
	private static class PendingReport {
		int requiredState;
		String process;
		String details;
		Handler handler;
		Status.Handler statusHandler;
		Img screenshot;

		public PendingReport(int requiredState, String process, String details) {
			this.requiredState = requiredState;
			this.process = process;
			this.details = details;
		}

		public PendingReport(int requiredState, String details, Handler handler) {
			this.requiredState = requiredState;
			this.details = details;
			this.handler = handler;
		}

		public PendingReport(int requiredState, String messageType, String message, Img screenshot, Status.Handler handler) {
			this.requiredState = requiredState;
			this.process = messageType;
			this.details = message;
			this.screenshot = screenshot;
			this.statusHandler = handler;
		}
	}
}
