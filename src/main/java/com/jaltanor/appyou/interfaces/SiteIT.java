/*
 * Builds one HTTP request to the site API for each ACTION, sends it, and reports the outcome to a
 * SiteIT.Handler or to subclasses that override progress, finished and answer. The constructor
 * stores the action and params and calls doAction at once. doAction fills a WebIT per action and
 * connects it. The callback runs checkStatus, which may turn an HTTP 400 into a negative answer or
 * log in again and resend once after a 401 or 404, and then processAnswer, which parses the reply
 * or chains more SiteIT requests. The handled flag makes the first sendAnswer, sendStatus, sendOk
 * or cancel the only outcome delivered, and the static instances list holds each request until
 * then.
 */
package com.jaltanor.appyou.interfaces;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.E;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.data.ChatEntry;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.data.Purchase;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;

public class SiteIT {
	/**
	 * Both constructors add to this list, and sendAnswer, sendStatus, sendOk and cancel remove
	 * from it.
	 */
	private static List<SiteIT> instances = new List<SiteIT>(); // keeps running requests referenced

	// ---------------------------------------------------------------------------------------------

	public enum ACTION {
		CHECK_USER_EMAIL,
		REGISTER_EMAIL,
		REGISTER_FACEBOOK,
		REGISTER_SET_USER_PROFILE,
		LOGIN_USER_PASS,
		LOGIN_FACEBOOK,
		LOGIN_GET_CHAT_PARTNERS,
		LOGIN_GET_CHARACTERISTICS,
		CONNECT_FACEBOOK,
		RECOVER_PASS,
		GET_USER_PROFILE,
		GET_TOWNS,
		SET_USER_PROFILE,
		UPDATE_USER_LOCATION,
		UPDATE_DEVICE_TOKEN,
		DELETE_DEVICE_TOKEN,
		BECOME_VIP,
		UPDATE_VIP,
		CANCEL_VIP,
		UPLOAD_PICTURE,
		DELETE_PICTURE,
		GET_PARTNERS,
		GET_PARTNERS_ADVANCED,
		GET_VISITS,
		GET_LIKES_IN,
		GET_LIKES_OUT,
		GET_MATCHES,
		GET_BLOCKS,
		GET_CONNECTION_NUMBERS,
		SET_VISIT,
		SET_LIKE,
		SET_BLOCK,
		GET_UNREAD_CHAT_PARTNERS,
		GET_CHAT,
		SEND_CHAT,
		SEND_KISS,
		DELETE_ALL_MESSAGES,
		REPORT_USER,
		SET_USER_DEBUG,
		DELETE_ACCOUNT,
		GET_TEXT
	};

	// ---------------------------------------------------------------------------------------------

	public class Handler {
		/**
		 * All three callbacks do nothing by default, so a caller overrides only what it needs.
		 * progress fires on each reportProgress. finished fires at most once. answer fires only
		 * from sendAnswer, and only after finished(ok).
		 */
		public void progress() {}
		public void finished(Status status) {}
		public void answer(Object object) {}
	}
	private SiteIT.Handler handler = null;

	/**
	 * These hooks pass on to the handler when one is set. Subclasses such as the anonymous SiteIT
	 * requests in processAnswer override them to get results without a Handler.
	 */
	protected void progress() {
		if (handler!=null)
			handler.progress();
	}
	protected void finished(Status status) {
		if (handler!=null)
			handler.finished(status);
	}
	protected void answer(Object object) {
		if (handler!=null)
			handler.answer(object);
	}

	// ---------------------------------------------------------------------------------------------

	private ACTION action;
	/**
	 * The first constructor may replace this with a copy of a single List argument.
	 */
	private Object[] params;
	/**
	 * Counts reportProgress calls. It also serves as the step index for UPDATE_VIP and as the
	 * completion counter for the login chain.
	 */
	private int currentProgress = 0;
	/**
	 * Set by the first send* call or by cancel. After that, progress and outcome calls are
	 * dropped, so finished reaches the handler at most once.
	 */
	private boolean handled = false;
	/**
	 * The WebIT in flight. checkStatus clears it when a reply arrives, and the re-login path
	 * restores it before resending.
	 */
	private WebIT runningWi;
	/**
	 * Set when the request is resent after a re-login, so a second 401 or 404 is an error and not
	 * another re-login.
	 */
	private boolean resent = false;

	/**
	 * A single List argument is spread into params. For example, new SiteIT(GET_TOWNS, list of
	 * ["Ber", "DE"]) gives params[0] "Ber" and params[1] "DE".
	 */
	public SiteIT(ACTION action, Object... params) {
		instances.add(this);

		this.action = action;
		this.params = params;

		if (params.length==1 && params[0] instanceof List) {
			List list = (List)params[0];
			this.params = new Object[list.size()];
			for(int i=0; i<list.size(); i++)
				this.params[i] = list.get(i);
		}

		// The request starts during construction. An anonymous subclass's overridden finished is
		// already in effect here, because it is dispatched virtually.
		this.doAction();
	}

	/**
	 * Unlike the other constructor, this one does not spread a single List argument.
	 */
	public SiteIT(SiteIT.Handler handler, ACTION action, Object... params) {
		instances.add(this);

		this.handler = handler;
		this.action = action;
		this.params = params;

		this.doAction();
	}

	/**
	 * Builds the WebIT for the current action and adds the token when logged in. It then reports
	 * progress and connects. It runs again, on the same instance, for the UPDATE_DEVICE_TOKEN
	 * retry and for the second UPDATE_VIP step.
	 */
	private void doAction() {
		if (C.OFFLINE_MODE) {
			this.offlineDoAction();
			return;
		}

		WebIT wi = new WebIT(C.siteApiUrl());
		switch (action) {
			// params[0] is the username and params[1] is the email.
			case CHECK_USER_EMAIL:
				wi.route("availability");
				wi.param("type", "normal");
				wi.param("username", params[0]);
				wi.param("email", params[1]);
			 	break;

			// The registration fields come from ME and not from params. Gender MALE maps to "m",
			// and every other value maps to "f".
			case REGISTER_EMAIL:
				wi.route("registration");
				wi.method(WebIT.HTTP_METHOD.POST);
				wi.data("type", "normal");
				wi.data("password", ME.getPass());
				wi.data("username", ME.getName());
				wi.data("email", ME.getEmail());
				wi.data("gender", ME.getGender()==Person.Gender.MALE ? "m" : "f");
				wi.data("gender_search", ME.getGenderSearch()==Person.Gender.MALE ? "m" : "f");
				wi.data("birthdate", ME.getBirthdate().toString(DateTime.FORMAT.DASH_DATE));
			 	break;

			case REGISTER_FACEBOOK:
				wi.route("registration");
				wi.method(WebIT.HTTP_METHOD.POST);
				wi.data("type", "normal");
				wi.data("facebook_id", FaceIT.getUserId());
				wi.data("access_token", FaceIT.getAccessToken());
				wi.data("username", ME.getName());
				wi.data("email", ME.getEmail());
				wi.data("gender", ME.getGender()==Person.Gender.MALE ? "m" : "f");
				wi.data("gender_search", ME.getGenderSearch()==Person.Gender.MALE ? "m" : "f");
				wi.data("birthdate", ME.getBirthdate().toString(DateTime.FORMAT.DASH_DATE));
				break;

			case REGISTER_SET_USER_PROFILE:
				wi.route("users");
				wi.method(WebIT.HTTP_METHOD.PUT);
				wi.param("token", ME.getToken());
				// The double is boxed so that toString can render it as the text value.
				wi.data("location_lat", ((Double)ME.getLocation().lat).toString());
				wi.data("location_lon", ((Double)ME.getLocation().lon).toString());
				wi.data("introduction", ME.getIntroduction());
				wi.data("country", ME.getCountry());
				break;

			case LOGIN_USER_PASS:
				wi.route("login");
				wi.method(WebIT.HTTP_METHOD.POST);
				wi.data("type", "normal");
				wi.data("st_eml", params[0]);
				wi.data("st_pwd", params[1]);
				break;

			case LOGIN_FACEBOOK:
				wi.route("login");
				wi.method(WebIT.HTTP_METHOD.POST);
				wi.data("type", "normal");
				wi.data("facebook_id", params[0]);
				wi.data("access_token", params[1]);
				break;

			case LOGIN_GET_CHAT_PARTNERS:
				wi.route("search");
				// chat_only is sent as a flag with no value.
				wi.param("chat_only");
				wi.param("per_page", "100");
				break;

			case LOGIN_GET_CHARACTERISTICS:
				// When characteristics are already set, sendOk runs inside the constructor, so the
				// handler's finished fires before the constructor returns.
				if (C.chars()!=null) {
					this.sendOk();
					return;
				}
				wi.route("characteristics-alt");
				wi.param("lang", C.S(R.string.lang));
				break;

			case CONNECT_FACEBOOK:
				wi.route("fbconnect");
				wi.method(WebIT.HTTP_METHOD.PUT);
				wi.data("facebook_id", FaceIT.getUserId());
				wi.data("access_token", FaceIT.getAccessToken());
				break;

			case RECOVER_PASS:
				wi.route("password");
				wi.method(WebIT.HTTP_METHOD.POST);
				wi.data("type", "normal");
				wi.data("st_eml", params[0]);
				break;

			case GET_USER_PROFILE:
				wi.route("users");
				wi.route(params[0]);

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_TOWNS:
				// This replaces the API-based WebIT with one on the web page base URL. The token
				// is still added after the switch when logged in.
				wi = new WebIT(C.webpageUrl());
				wi.route("rest/geo/suggestions.json");
				wi.param("query", params[0]);
				// country is added only when a second, non-empty param is given. With one param
				// the search is by query alone.
				if (params.length==2 && params[1]!=null && !params[1].equals(""))
					wi.param("country", params[1]);
				break;

			case SET_USER_PROFILE:
				wi.route("users");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("introduction", ME.getIntroduction());
				wi.data("birthdate", ME.getBirthdate().toString(DateTime.FORMAT.DASH_DATE));
				wi.data("size", Integer.toString(ME.getTallness()));
				wi.data("weight", Integer.toString(ME.getWeight()));
				wi.data("gender_search", ME.getGenderSearch()==Person.Gender.MALE ? "m" : "f");
				wi.data("email", ME.getEmail());
				// The characteristics are sent as one comma-joined string, for example "3,7,12".
				wi.data("characteristics", TextUtils.join(",", ME.getChars().toArray()));
				wi.data("town", ME.getCity());
				wi.data("country", ME.getCountry());

				// profile_picture is sent only when the first picture is confirmed.
				if (ME.getPics().size()>0 && ME.getPics().get(0).isConfirmed())
					wi.data("profile_picture", ME.getProfilePic().getPicId());

				// When params[0] is true, the new password goes in the body and the local data is
				// saved before the request is sent.
				if (params.length==1 && (Boolean)params[0]) {
					wi.data("new_password", ME.getPass());

					Me.saveData();
				}
				break;

			case UPDATE_USER_LOCATION:
				wi.route("users");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("location_lat", ((Double)ME.getLocation().lat).toString());
				wi.data("location_lon", ((Double)ME.getLocation().lon).toString());
				break;

			case UPDATE_DEVICE_TOKEN:
				// retry until logged in
				if (!Me.isLoggedIn()) {
					// The same instance calls doAction again after 1000 ms, with no retry limit,
					// until Me.isLoggedIn() returns true.
					C.runDelayed(1000, new Runnable() { @Override public void run() {
						doAction();
					}});
					return;
				}

				String token = AppSettings.getString("deviceToken", null);
				// There is no request when no token is stored or the token is already known. The
				// action still finishes with ok.
				if (token==null || ME.getDeviceTokens().contains(token)) {
					this.sendOk();
					return;
				}

				// The token is added to the local list before sending, and the whole list goes as
				// one string. For example, a known list [a] plus new token b sends "a,b".
				ME.getDeviceTokens().add(token);

				wi.route("users");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("device_tokens_android", TextUtils.join(",", ME.getDeviceTokens()));
				break;

			case DELETE_DEVICE_TOKEN:
				token = AppSettings.getString("deviceToken", null);
				// Finishes with ok and sends no request when logged out, when the list is empty,
				// or when the stored token is missing or not in the list.
				if (!Me.isLoggedIn() || ME.getDeviceTokens().size()<=0 || token==null || !ME.getDeviceTokens().contains(token)) {
					this.sendOk();
					return;
				}

				ME.getDeviceTokens().remove(token);

				wi.route("users");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("device_tokens_android", TextUtils.join(",", ME.getDeviceTokens()));
				break;

			case BECOME_VIP:
				// params[0] must be a Purchase. Its data and signature are sent as they are.
				final Purchase p = (Purchase)params[0];

				wi.route("payments_android");
				wi.method(WebIT.HTTP_METHOD.POST);

				wi.data("data", p.data);
				wi.data("signature", p.signature);
				break;

			case UPDATE_VIP:
				Purchase p2 = (Purchase)params[0];
				// The step depends on currentProgress. On the first pass it is 0, so the order id
				// is checked. reportProgress then makes it 1, and processAnswer calls doAction
				// again, which sends the PUT and raises it to 2.
				switch (currentProgress) {
					case 0: // Check VIP order id
						wi.route("payments_android/check");
						// Falls back to getTempOrderId when the purchase has no orderId.
						wi.route(p2.orderId!=null ? p2.orderId : p2.getTempOrderId());
						break;
					case 1: // Submit purchase data
						wi.route("payments_android");
						wi.method(WebIT.HTTP_METHOD.PUT);

						wi.data("data", p2.data);
						wi.data("signature", p2.signature);
						break;
				}
				break;

			case CANCEL_VIP:
				wi.route("payments_android");
				wi.method(WebIT.HTTP_METHOD.DELETE);
				break;

			case UPLOAD_PICTURE:
				// The bitmap is compressed as JPEG at quality 80 and sent as Base64 text in the
				// body.
				Bitmap bmp = (Bitmap)params[0];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

				wi.route("pictures");
				wi.method(WebIT.HTTP_METHOD.POST);

				wi.data("data", data);

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case DELETE_PICTURE:
				wi.route("pictures");
				wi.route(((Img)params[0]).getPicId());
				wi.method(WebIT.HTTP_METHOD.DELETE);
				break;

			case GET_PARTNERS:
				wi.route("search");
				// The age range defaults to 18 to 50 when no search settings are stored.
				wi.param("min_age", AppSettings.getInt("searchAgeFrom", 18));
				wi.param("max_age", AppSettings.getInt("searchAgeTo", 50));
				// params[3] set to 0 sorts by distance ascending. Any other value sorts by online,
				// then active distance, both descending.
				wi.param("order_by", ((int) params[3])==0 ? "distance|ASC" : "online|DESC,active_distance|DESC");

				wi.param("per_page", params[0]);
				wi.param("max_dist", params[1]);
				wi.param("picture_only");

				// params[0] is the page size, params[1] the maximum distance, params[2] a Boolean
				// that hides already liked and disliked users, and params[3] an int sort mode.
				boolean filterOut = (Boolean) params[2];
				if (filterOut) {
					wi.param("no_dislikes");
					wi.param("no_likes");
				}

				// Defaults to the ordinal of ME's gender search. A value that matches neither MALE
				// nor FEMALE adds no gender param.
				int g = AppSettings.getInt("searchGender", ME.getGenderSearch().ordinal());
				if (g==Person.Gender.MALE.ordinal())
					wi.param("gender", "m");
				if (g==Person.Gender.FEMALE.ordinal())
					wi.param("gender", "f");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_PARTNERS_ADVANCED:
				// params[0] is a Dict with the keys page, username, age_from, age_to, gender,
				// country, location and distance.
				Dict search = (Dict)params[0];

				wi.route("search");
				wi.param("order_by", "online|DESC,active_distance|DESC");
				wi.param("per_page", "100");
				wi.param("page", search.get("page"));

				// A non-empty username replaces all other filters. Only username_like and the
				// paging params are then sent.
				if (search.get("username")!=null && !search.get("username").equals("")) {
					wi.param("username_like", search.get("username"));
				} else {
					wi.param("min_age", search.get("age_from"));
					wi.param("max_age", search.get("age_to"));

					int gen = (int)search.get("gender");
					if (gen==Person.Gender.MALE.ordinal())
						wi.param("gender", "m");
					if (gen==Person.Gender.FEMALE.ordinal())
						wi.param("gender", "f");

					if (search.get("country")!=null && !search.get("country").equals(""))
						wi.param("country", search.get("country"));

					// The current-location text sends distance as max_dist. Any other location is
					// sent as town, with distance as radius.
					if (search.get("location").equals(C.S(R.string.current_loc)))
						wi.param("max_dist", search.get("distance"));
					else {
						wi.param("town", search.get("location"));
						wi.param("radius", search.get("distance"));
					}
				}

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_VISITS:
				wi.route("visits/in");

				wi.param("order_by", "time_of_visit|DESC");
				wi.param("per_page", "100");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_LIKES_IN:
				wi.route("likes/in");
				wi.param("token", ME.getToken());

				wi.param("order_by", "time_of_like|DESC");
				wi.param("per_page", "100");
				wi.param("no_mutual_likes");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_LIKES_OUT:
				wi.route("likes/out");

				wi.param("order_by", "time_of_like|DESC");
				wi.param("per_page", "100");

				// Only VIP users have mutual likes left out of their outgoing likes.
				if (ME.isVip())
					wi.param("no_mutual_likes");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_MATCHES:
				wi.route("likes/match");

				wi.param("order_by", "time_of_match|DESC");
				wi.param("per_page", "100");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case GET_BLOCKS:
				wi.route("blocks");

				wi.param("order_by", "time_of_block|DESC");
				wi.param("per_page", "100");
				break;

			case GET_CONNECTION_NUMBERS:
				wi.route("itemscount");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case SET_VISIT:
				wi.route("visits");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("id", ((Partner) params[0]).getDbid());

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			case SET_LIKE:
				wi.route("likes");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("id", ((Partner) params[0]).getDbid());
				// true sends mark 1 and false sends mark -1. The same holds for SET_BLOCK.
				wi.data("mark", ((boolean) params[1])?1:-1);
				break;

			case SET_BLOCK:
				wi.route("blocks");
				wi.method(WebIT.HTTP_METHOD.PUT);

				wi.data("id", ((Partner) params[0]).getDbid());
				wi.data("mark", ((boolean) params[1])?1:-1);
				break;

			case GET_UNREAD_CHAT_PARTNERS:
				wi.route("search");
				wi.param("unread_messages_only");
				wi.param("per_page", "100");

				if (C.SANDBOX_MODE)
					wi.param("debug");
				break;

			// GET_CHAT asks for 50 messages per page, where the other list queries ask for 100.
			case GET_CHAT:
				wi.route("messages");
				wi.param("user", ((Partner) params[0]).getDbid());
				wi.param("per_page", "50");
				break;

			case SEND_CHAT:
				wi.route("messages");
				wi.method(WebIT.HTTP_METHOD.POST);

				wi.data("receiver", ((Partner) params[0]).getDbid());
				wi.data("message", params[1]);
				break;

			case SEND_KISS:
				wi.route("messages");
				wi.method(WebIT.HTTP_METHOD.POST);

				wi.data("receiver", ((Partner) params[0]).getDbid());
				wi.data("message", C.S(R.string.kiss_text));
				break;

			case DELETE_ALL_MESSAGES:
				wi.route("messages");
				wi.route(((Partner) params[0]).getDbid());
				wi.method(WebIT.HTTP_METHOD.DELETE);
				break;

			case REPORT_USER:
				wi.route("reports");
				wi.method(WebIT.HTTP_METHOD.POST);

				wi.data("user", ((Partner) params[0]).getDbid());
				wi.data("cause", params[1]);
				break;

			case SET_USER_DEBUG:
				wi.route("debug");
				wi.method(WebIT.HTTP_METHOD.PUT);
				break;

			case DELETE_ACCOUNT:
				wi.route("users");
				wi.route(ME.getDbid());
				wi.method(WebIT.HTTP_METHOD.DELETE);
				break;

			case GET_TEXT:
				wi.route("translations");
				wi.routeV(params[0]);
				wi.param("lang", C.S(R.string.lang));
				break;


		}

		// This is added after the switch, so most branches do not set the token themselves.
		if (Me.isLoggedIn())
			wi.param("token", ME.getToken());

		// The first reportProgress raises currentProgress from 0 to 1. The UPDATE_VIP step switch
		// and the login counter rely on this.
		this.reportProgress();
		this.runningWi = wi;
		// The reply status goes into the status field before checkStatus reads it. processAnswer
		// runs only when checkStatus returns true.
		wi.connect(new WebIT.JsonHandler() {	@Override public void action(Status status, Object answer) {
			SiteIT.this.status = status;
			if (SiteIT.this.checkStatus())
				SiteIT.this.processAnswer(answer);
		}});
	}

	/**
	 * Written by each reply callback and possibly rewritten by checkStatus. processAnswer reads it
	 * for the actions that report a status.
	 */
	private Status status;
	/**
	 * Returns true when processAnswer should run. When it returns false, it has either reported a
	 * status already or started a re-login that will report later.
	 */
	private boolean checkStatus() {
		// A local copy keeps the request for resending and for the error text after the field is
		// cleared.
		final WebIT ranWi = runningWi;
		this.runningWi = null;

		if (status.isOk())
			return true;

		// Custom errors are passed on unchanged. NO_INTERNET also calls C.waitFor with the
		// check-internet text.
		if (status.isCustomError()) {
			if (status.isCustomError(Status.CUSTOM_ERROR.NO_INTERNET))
				C.waitFor(C.S(R.string.check_internet));

			this.sendStatus(status);
			return false;
		}

		if (status.isHttpError()) {
			// 400 on these actions counts as a negative answer
			if (status.errorCode()==400 && (
					this.action==ACTION.BECOME_VIP ||
					this.action==ACTION.UPDATE_VIP ||
					this.action==ACTION.CANCEL_VIP ||
					this.action==ACTION.SEND_CHAT ||
					this.action==ACTION.SEND_KISS ||
					this.action==ACTION.GET_CHAT ||
					this.action==ACTION.SET_LIKE ||
					this.action==ACTION.SET_VISIT)) {
				// This assigns the status field, so processAnswer sees ANSWER_NO. For example, a
				// 400 on SEND_CHAT reaches the handler as finished(ANSWER_NO).
				status = Status.customError(Status.CUSTOM_ERROR.ANSWER_NO, status.errorDetails());
				return true;
			}

			// This branch applies only on the first 401 or 404. After a resend, the same codes
			// fall through to the generic error path.
			if ((status.errorCode()==401 || status.errorCode()==404) && !this.resent) {
				// For login, connect and recover actions, a 401 or 404 means wrong credentials, so
				// there is no re-login.
				if (this.action==ACTION.LOGIN_USER_PASS || this.action==ACTION.LOGIN_FACEBOOK ||
						this.action==ACTION.CONNECT_FACEBOOK || this.action==ACTION.RECOVER_PASS) {
					this.sendStatus((Status.customError(Status.CUSTOM_ERROR.CREDENTIALS_WRONG, null)));
					return false;
				}

				// Without a session there is nothing to log in again with, so the handler gets the error.
				if (!Me.isLoggedIn()) {
					this.sendStatus(status);
					return false;
				}

				// log in again and repeat the request with the new token
				WebIT wi2 = new WebIT(C.siteApiUrl());
				wi2.route("login");
				wi2.method(WebIT.HTTP_METHOD.POST);

				wi2.data("type", "normal");
				// Logs in again with Facebook when a Facebook id is stored. Otherwise it uses the
				// stored name and password.
				if (ME.getFbId()==null) {
					wi2.data("st_eml", ME.getName());
					wi2.data("st_pwd", ME.getPass());
				} else {
					wi2.data("facebook_id", FaceIT.getUserId());
					wi2.data("access_token", FaceIT.getAccessToken());
				}

				wi2.connect(new WebIT.JsonHandler() {	@Override public void action(Status status2, Object answer2) {
					// If the user logged out during the re-login, it returns without reporting any
					// status.
					if (!Me.isLoggedIn())
						return;
					if (status2.isOk()) {
						Dict user = (Dict) answer2;
						ME.setDbid(user.getString("id"));
						ME.setToken(user.getString("token"));

						// The original request is resent with the new token and checked again by
						// checkStatus, once: a second 401 or 404 is an error.
						SiteIT.this.resent = true;
						// The stored request is restored as runningWi so that cancel can stop the
						// resent request.
						SiteIT.this.runningWi = ranWi;
						SiteIT.this.runningWi.param("token", ME.getToken());
						SiteIT.this.runningWi.connect(new WebIT.JsonHandler() {
							@Override
							public void action(Status status, Object answer) {
								SiteIT.this.status = status;
								if (SiteIT.this.checkStatus())
									SiteIT.this.processAnswer(answer);
							}
						});

						return;
					}
					if (status2.isCustomError()) {
						if (status2.isCustomError(Status.CUSTOM_ERROR.NO_INTERNET))
							C.waitFor(C.S(R.string.check_internet));

						SiteIT.this.sendStatus(status2);
						return;
					}

					// Any other failure of the re-login reports CREDENTIALS_CHANGED, shows the
					// changed-credentials alert and logs out.
					SiteIT.this.sendStatus(Status.customError(Status.CUSTOM_ERROR.CREDENTIALS_CHANGED, null));
					Alert.info(C.S(R.string.changed_credentials));
					C.logOut();
				}});
				// The outcome comes later from the re-login callback.
				return false;
			}
		}

		// Sandbox builds show the full status and curl command. Other builds show only a generic
		// retry text. Both report the text to StatsIT with password and token values masked.
		String error = C.SF("SiteIT Error - %s - CURL ( %s )", status.toString(), ranWi.curl());
		if (!C.SANDBOX_MODE)
			Alert.info(C.S(R.string.error_retry));
		else {
			Alert.info(error);
			C.LOG(error);
		}
		StatsIT.reportProcessWoMe("ERROR", error.replaceAll("\\b(token|st_pwd|password|new_password|access_token)=[^&\"]*", "$1=***"));

		this.sendStatus(status);
		return false;
	}

	/**
	 * When the answer is not a Dict, for example a list, ans stays an empty Dict. Branches that
	 * need the raw answer use answer directly.
	 */
	private void processAnswer(Object answer) {
		Dict ans = new Dict();
		if (answer instanceof Dict)
			ans = (Dict)answer;

		switch (this.action) {
			// These actions hand the parsed answer to the handler unchanged.
			case CHECK_USER_EMAIL:
			case UPLOAD_PICTURE:
			case GET_CONNECTION_NUMBERS:
				this.sendAnswer(answer);
				return;

			case REGISTER_EMAIL:
			case REGISTER_FACEBOOK:
				// Registration chains three steps. Counting the progress from doAction,
				// currentProgress reaches 2 here, 3 after the profile update and 4 after the
				// picture upload.
				this.reportProgress();

				ME.setDbid(ans.getString("id"));
				ME.setToken(ans.getString("token"));

				Me.saveData();

				new SiteIT(SiteIT.ACTION.REGISTER_SET_USER_PROFILE) {
					@Override
					protected void finished(Status status) {
						if (status.isOk()) {
							SiteIT.this.reportProgress();

							ME.getProfilePic().upload(new Img.LoadHandler() {
								@Override
								protected void status(Status status) {
									if (status.isOk()) {
										SiteIT.this.reportProgress();

										// Once characteristics load, whatever their status, the
										// login time is stamped and the registration finishes with
										// ok.
										new SiteIT(SiteIT.ACTION.LOGIN_GET_CHARACTERISTICS) {
											@Override
											protected void finished(Status status) {
												ME.setTimeOfLogin(new DateTime());
												SiteIT.this.sendOk();
											}
										};
									} else
										SiteIT.this.sendStatus(status);
								}
							});
						} else
							SiteIT.this.sendStatus(status);
					}
				};
				return;

			case REGISTER_SET_USER_PROFILE:
			case CONNECT_FACEBOOK:
			case RECOVER_PASS:
			case SET_USER_PROFILE:
			case UPDATE_USER_LOCATION:
			case UPDATE_DEVICE_TOKEN:
			case DELETE_DEVICE_TOKEN:
			case DELETE_PICTURE:
			case DELETE_ALL_MESSAGES:
			case REPORT_USER:
			case SET_USER_DEBUG:
			case DELETE_ACCOUNT:
				this.sendOk();
				return;

			case LOGIN_USER_PASS:
			case LOGIN_FACEBOOK:
				// The login-time setup starts here.
				this.reportProgress();

				Me.login(ans.getString("id"));
				ME.setToken(ans.getString("token"));

				// One handler is shared by four completions: three sub-requests plus either the
				// location update or the direct call below. Each ok raises currentProgress, and
				// the final one sends ok. Any failure sends its status, and handled drops later
				// calls.
				SiteIT.Handler lh = new SiteIT.Handler() { @Override public void finished(Status status) {
					if (SiteIT.this.handled)
						return;
					if (status.isOk())
						if (SiteIT.this.currentProgress<5) {
							SiteIT.this.reportProgress();
						} else {
							if (SiteIT.this.action==ACTION.LOGIN_USER_PASS) {
								// The password from params[1] is stored only after a successful
								// login with user and password.
								ME.setPass((String) SiteIT.this.params[1]);

								Me.saveData();
							}
							ME.setTimeOfLogin(new DateTime());
							SiteIT.this.sendOk();
						}
					else
						SiteIT.this.sendStatus(status);
				}};

				new SiteIT(lh, SiteIT.ACTION.GET_USER_PROFILE, ME.getDbid());
				new SiteIT(lh, SiteIT.ACTION.LOGIN_GET_CHAT_PARTNERS);
				new SiteIT(lh, SiteIT.ACTION.LOGIN_GET_CHARACTERISTICS);

				// An optional third param carries a Person.Location. When it is missing or null,
				// that completion is counted at once.
				if (params.length>=3 && !(((Person.Location)params[2]).isNull())) {
					ME.setLocation((Person.Location)params[2]);
					new SiteIT(lh, SiteIT.ACTION.UPDATE_USER_LOCATION);
				} else
					lh.finished(Status.ok());
				return;

			case LOGIN_GET_CHAT_PARTNERS:
				new PersonDataProcessor(answer, PersonDataProcessor.DataType.PARTNER_LIST) {
					@Override
					protected void partnerList(List<Partner> list) {
						if (!Me.isLoggedIn())
							return;

						ME.setChatPartners(list);

						SiteIT.this.sendOk();
					}
				};
				return;

			case LOGIN_GET_CHARACTERISTICS:
				// Each category maps a definition to a Dict holding values and multiple. Each
				// definition is replaced by its values Dict, with multiple stored in extra. For
				// example, {looks:{hair:{values:{...}, multiple:true}}} becomes
				// {looks:{hair:values(extra=true)}}.
				for (Map.Entry<String, Object> cat: ans.entrySet()) {
					Dict attrs = (Dict)cat.getValue();
					for (String def: attrs.keySet()) {
						Dict attr = attrs.getDict(def);
						Dict values = attr.getDict("values");
						values.extra = attr.getBoolean("multiple");
						attrs.put(def, values);
					}
				}

				C.setChars(ans);
				this.sendOk();
				return;

			case GET_USER_PROFILE:
				// A profile whose id matches the logged-in user's updates that user. Any other id
				// is parsed as a Partner and answered.
				if (ans.getString("id").equals(ME.getDbid())) {
					new PersonDataProcessor(ans, PersonDataProcessor.DataType.ME) {
						@Override
						protected void done() {
							if (!Me.isLoggedIn())
								return;


							// A web profile picture is downloaded first, and the download status
							// becomes the outcome.
							if (ME.getProfilePic().getType()== Img.Type.WEBIMAGE) {
								ME.getProfilePic().download(new Img.LoadHandler() {
									@Override
									protected void status(Status status) {
										SiteIT.this.sendStatus(status);
									}
								});
							} else
								SiteIT.this.sendOk();
						}
					};
				} else {
					new PersonDataProcessor(ans, PersonDataProcessor.DataType.PARTNER) {
						@Override
						protected void partner(Partner partner) {
							SiteIT.this.sendAnswer(partner);
						}
					};
				}
				return;

			case GET_TOWNS:
				// The town names are read from the content list inside object.
				this.sendAnswer(ans.getDict("object").getListOfString("content"));
				return;

			case BECOME_VIP:
				this.sendStatus(status);
				return;

			case UPDATE_VIP:
				// Step 1 is the order check: a message means failure, and no message leads to the
				// PUT step. Step 2 reports the PUT status, which may be ANSWER_NO after a 400.
				switch (this.currentProgress) {
					case 1:
						String failed = ans.getString("message");
						if (failed!=null) {
							this.sendStatus(Status.customError(Status.CUSTOM_ERROR.CREDENTIALS_WRONG, failed));
							return;
						}
						doAction();
						return;

					case 2:
						this.sendStatus(status);
						return;
				}
				return;

			case CANCEL_VIP:
				this.sendStatus(status);
				return;

			case GET_PARTNERS:
			case GET_PARTNERS_ADVANCED:
			case GET_VISITS:
			case GET_LIKES_IN:
			case GET_LIKES_OUT:
			case GET_MATCHES:
			case GET_BLOCKS:
			case GET_UNREAD_CHAT_PARTNERS:
				new PersonDataProcessor(answer, PersonDataProcessor.DataType.PARTNER_LIST) {
					@Override
					protected void partnerList(List<Partner> list) {
						// The block list comes back as partners, so each one is flagged as blocked
						// by the current user.
						if (SiteIT.this.action==ACTION.GET_BLOCKS)
							for (Partner p: list)
								p.setBlockedByMe(true);

						SiteIT.this.sendAnswer(list);
					}
				};
				return;

			// After a 400, status holds ANSWER_NO and is reported. Otherwise the raw answer is
			// passed on.
			case SET_VISIT:
				if (status.isOk())
					this.sendAnswer(answer);
				else
					sendStatus(status);
				return;

			// Reports either ok or ANSWER_NO, which checkStatus sets after a 400.
			case SET_LIKE:
			case SEND_CHAT:
			case SEND_KISS:
				this.sendStatus(status);
				return;

			case GET_CHAT:
				// A chat reply that arrives after logout is dropped without any outcome.
				if (!Me.isLoggedIn())
					return;

				if (status.isOk()) {
					List chat = new List();
					for (Dict msg: (List<Dict>)answer) {
						// A message counts as the user's own when its sender matches the logged-in
						// user's dbid. That choice sets the side and the picture of the entry.
						boolean me = msg.getString("sender").equals(ME.getDbid());
						String txt = msg.getString("message");
						String dt = msg.getString("datetime");

						// A message missing its text or datetime is reported to StatsIT and
						// skipped, so the list may be shorter than the reply.
						if (txt!=null && dt!=null)
							chat.add(new ChatEntry(msg.getString("message"),
									new DateTime(msg.getString("datetime"), DateTime.FORMAT.SITE_DATE_TIME, new Date()), me,
									me ? ME.getProfilePic() : ((Partner)this.params[0]).getProfilePic()));
						else
							StatsIT.reportProcess("DB-ERROR", C.SF("Invalid message: <%s> <%s> <%s>", txt, dt, msg.getString("sender")));
					}
					this.sendAnswer(chat);
				} else
					sendStatus(status);
				return;

			case GET_TEXT:
				this.sendAnswer(ans.getString("text"));
				return;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void cancel() {
		// Setting handled first blocks any reply that still arrives. During a re-login runningWi
		// is null, so only this flag stops the result.
		this.handled = true;
		if (this.runningWi!=null) {
			this.runningWi.cancel();
			this.runningWi = null;
		}

		instances.remove(this);
	}

	private void reportProgress() {
		// Does nothing after an outcome. Otherwise it calls progress before raising the counter,
		// so a handler that reads the count sees the earlier value.
		if (this.handled)
			return;

		this.progress();
		this.currentProgress++;
	}

	private void sendAnswer(Object answer) {
		// finished(ok) fires before answer, so a handler sees the status first and then the data.
		if (this.handled)
			return;
		this.handled = true;
		this.finished(Status.ok());
		this.answer(answer);

		instances.remove(this);
	}

	/**
	 * Delivers the status, including ANSWER_NO or other errors, with no answer.
	 */
	private void sendStatus(Status status) {
		if (this.handled)
			return;
		this.handled = true;
		this.finished(status);

		instances.remove(this);
	}

	/**
	 * The same as sendStatus with ok, for actions that return no data.
	 */
	private void sendOk() {
		if (this.handled)
			return;
		this.handled = true;
		this.finished(Status.ok());

		instances.remove(this);
	}

	/**
	 * Answers without any network call. Actions that are not listed end with an OFFLINE_MODE
	 * error.
	 */
	private void offlineDoAction() {
		switch (this.action) {
			case CHECK_USER_EMAIL:
				this.sendOk();
				return;

			case LOGIN_USER_PASS:
				// Sets a fixed id, token and profile, then saves and stamps the login time as the
				// online login does.
				Me.login("153");
				ME.setToken("153777");

				ME.setName("OfflineUser");
				ME.setAge(20);
				ME.setEmail("offline@demo.example");
				ME.setBirthdate(new DateTime(0L, true));
				ME.setGender(Person.Gender.MALE);
				ME.setGenderSearch(Person.Gender.FEMALE);
				ME.getPics().add(Img.create(R.drawable.profile_ph_offline));

				ME.setLocation(52.000, 9.000);

				C.setChars(new Dict());

				// The password given in params[1] is kept, as in the online login.
				ME.setPass((String)this.params[1]);
				Me.saveData();
				ME.setTimeOfLogin(new DateTime());

				this.sendOk();
				return;

			case GET_TOWNS:
				List l = new List();

				l.add("Berlin");
				l.add("Blomberg");

				sendAnswer(l);
				return;

			case SET_USER_PROFILE:
				this.sendOk();
				return;

			case UPDATE_USER_LOCATION:
				this.sendOk();
				return;

			case UPDATE_DEVICE_TOKEN:
				this.sendOk();
				return;

			case DELETE_DEVICE_TOKEN:
				this.sendOk();
				return;

			case GET_PARTNERS:
			case GET_PARTNERS_ADVANCED:
			case GET_VISITS:
			case GET_LIKES_IN:
			case GET_LIKES_OUT:
			case GET_MATCHES:
			case GET_BLOCKS:
				// All list queries return the same three fixed partners placed near the offline
				// user's location.
				List<Partner> partners = new List<>();

				Partner part1 = new Partner("Partner1");
				part1.setDbid("1");
				part1.setAge(20);
				part1.setEmail("offline1@demo.example");
				part1.setBirthdate(new DateTime(0L, true));
				part1.setGender(Person.Gender.FEMALE);
				part1.setGenderSearch(Person.Gender.MALE);
				part1.getPics().add(Img.create(R.drawable.profile_ph_offline));
				part1.setLocation(52.0001, 9.0002);
				partners.add(part1);

				Partner part2 = new Partner("Partner2");
				part2.setDbid("2");
				part2.setAge(20);
				part2.setEmail("offline2@demo.example");
				part2.setBirthdate(new DateTime(0L, true));
				part2.setGender(Person.Gender.FEMALE);
				part2.setGenderSearch(Person.Gender.MALE);
				part2.getPics().add(Img.create(R.drawable.profile_ph_offline));
				part2.setLocation(51.9999, 9.0000);
				partners.add(part2);

				Partner part3 = new Partner("Partner3");
				part3.setDbid("3");
				part3.setAge(20);
				part3.setEmail("offline3@demo.example");
				part3.setBirthdate(new DateTime(0L, true));
				part3.setGender(Person.Gender.FEMALE);
				part3.setGenderSearch(Person.Gender.MALE);
				part3.getPics().add(Img.create(R.drawable.profile_ph_offline));
				part3.setLocation(52.0000, 9.0001);
				partners.add(part3);

				this.sendAnswer(partners);
				return;

			case GET_CONNECTION_NUMBERS:
				this.sendOk();
				return;

			case SET_VISIT:
				this.sendOk();
				return;

			case SET_LIKE:
				this.sendOk();
				return;

			case SET_BLOCK:
				this.sendOk();
				return;

			case GET_UNREAD_CHAT_PARTNERS:
				this.sendOk();
				return;

			case GET_TEXT:
				this.sendAnswer("OFFLINE!");
				return;
		}

		// Actions with no offline case, such as SEND_CHAT, end here.
		this.sendStatus(Status.customError(Status.CUSTOM_ERROR.OFFLINE_MODE, "OFFLINE_MODE"));
	}

	// ---------------------------------------------------------------------------------------------

	private static class PersonDataProcessor {
		/**
		 * Selects both how the data is parsed and which hook gets the result.
		 */
		enum DataType { ME, PARTNER, PARTNER_LIST }

		/**
		 * Subclasses override only the hook that matches the DataType they pass. The others stay
		 * no-ops.
		 */
		protected void done() {}
		protected void partner(Partner partner) {}
		protected void partnerList(List<Partner> partners) {}

		/**
		 * The data must be a List of Dict for PARTNER_LIST and a Dict for ME and PARTNER, or the
		 * cast fails.
		 */
		public PersonDataProcessor(Object data, DataType dataType) {
			switch (dataType) {
				case ME: this.processMe((Dict)data); break;
				case PARTNER: this.processPartner((Dict)data); break;
				case PARTNER_LIST: this.processPartnerList((List<Dict>)data); break;
			}
		}

		/**
		 * runAsync applies the profile Dict through ME.setData, and processResult then calls done
		 * with no result.
		 */
		private void processMe(final Dict data) {
			new E(true) {
				@Override
				protected Object runAsync() {
					ME.setData(data);
					return null;
				}

				@Override
				protected void processResult(Object result) {
					PersonDataProcessor.this.done();
				}
			};
		}

		/**
		 * Builds one Partner from the Dict and passes it to the partner hook.
		 */
		private void processPartner(final Dict data) {
			new E(true) {
				@Override
				protected Object runAsync() {
					return new Partner(data);
				}

				@Override
				protected void processResult(Object result) {
					PersonDataProcessor.this.partner((Partner)result);
				}
			};
		}

		/**
		 * Builds one Partner per Dict in order. An empty list gives an empty result.
		 */
		private void processPartnerList(final List<Dict> data) {
			new E(true) {
				@Override
				protected Object runAsync() {
					List<Partner> result = new List<>();
					for (Dict dict: data)
						result.add(new Partner(dict));
					return result;
				}

				@Override
				protected void processResult(Object result) {
					PersonDataProcessor.this.partnerList((List<Partner>)result);
				}
			};
		}
	}
}
