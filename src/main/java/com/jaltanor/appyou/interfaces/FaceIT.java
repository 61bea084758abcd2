/*
 * Runs one Facebook SDK action per instance and delivers its outcome once through the overridable
 * handler. The constructor records the instance in a static list and starts the action at once.
 * doAction makes sure the SDK is initialized, then either logs in or sends a Graph request whose
 * JSON reply graphResponse turns into user data, a picture, albums or photos. Static fields hold
 * the access token, user id, callback manager and token tracker shared by all instances. A
 * successful LOGIN continues as GET_ME on the same instance, so its handler receives the user
 * data.
 */
package com.jaltanor.appyou.interfaces;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.JSON;
import com.jaltanor.appyou.utils.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class FaceIT {
	/**
	 * 
	 * CLASS STATE *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */
	private static ArrayList<FaceIT> instances = new ArrayList<FaceIT>();

	private static String userId;
	private static CallbackManager callbackManager;
	private static AccessToken accessToken;
	private static AccessTokenTracker accessTokenTracker;

	/**
	 * 
	 * CLASS METHODS *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */

	public static void closeClass() {
		// old pending calls should never fire handler
		for (FaceIT faceIT : instances) {
			faceIT.handled = true;
		}
		// Flagging every instance before nulling the list keeps useHandler working, since it
		// returns on handled before touching the list. A FaceIT constructed after this fails, as
		// the constructor adds to the list.
		instances = null;

		// cleanup remaining API objects
		callbackManager = null;

		// With callbackManager cleared, the next initIfNeeded runs the SDK setup again; the
		// stopped tracker no longer updates the static token.
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
			accessTokenTracker = null;
		}
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		FaceIT.userId = userId;
	}

	/**
	 * Reads the SDK's current token once and caches it; while none exists this returns null and
	 * tries again on the next call.
	 */
	public static String getAccessToken() {
		if (accessToken == null) {
			initIfNeeded(); // make sure the SDK is initialized before reading the token
			accessToken = AccessToken.getCurrentAccessToken();

			if (accessToken == null)
				return null;
		}

		return accessToken.getToken();
	}

	public static CallbackManager getCallbackManager() {
		return callbackManager;
	}

	/**
	 * callbackManager doubles as the initialized flag. The calling thread blocks until the SDK's
	 * init callback counts the latch down; if the wait is interrupted, setup continues anyway.
	 */
	private static void initIfNeeded() {
		if (callbackManager == null) {
			// initialize the SDK and wait synchronously until it is done
			
			final CountDownLatch countDownLatch = new CountDownLatch(1);
			
			FacebookSdk.sdkInitialize(C.activity(), new FacebookSdk.InitializeCallback() {
						@Override
						public void onInitialized() {
							countDownLatch.countDown();
						}
					});
			
			try {
				countDownLatch.await();
			} catch (InterruptedException ex) {
				// do nothing
			}

			// now create callback
			callbackManager = CallbackManager.Factory.create();
		}
	}

	/**
	 * 
	 * INSTANCE STATE *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */
	private boolean handled = false;
	private ACTION action;
	private Object params[];

	/**
	 * Empty by default; subclasses override it to receive the outcome, at most once per instance.
	 * For LOGOUT it runs inside the constructor, before a subclass's own field initializers have
	 * run.
	 */
	protected void handler(Status status, Object result) {
	};

	/**
	 * 
	 * ENUMS *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */

	public enum ACTION {
		LOGIN, LOGOUT,
		GET_ME,
		GET_MY_PIC,
		GET_ALBUMS,
		GET_PICS_IN_ALBUM
	}

	/**
	 * 
	 * INSTANCE METHODS *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */

	public FaceIT(ACTION action, Object... params) {
		FaceIT.instances.add(this);

		this.action = action;
		this.params = params;
		doAction();
	}

	private void doAction() {
		initIfNeeded();

		switch (action) {
		case LOGIN:
			// set access token tracker for future changes, in place of an earlier login's
			if (FaceIT.accessTokenTracker != null)
				FaceIT.accessTokenTracker.stopTracking();
			FaceIT.accessTokenTracker = new AccessTokenTracker() {
				@Override
				protected void onCurrentAccessTokenChanged(
						AccessToken oldAccessToken, AccessToken newAccessToken) {
					AccessToken.setCurrentAccessToken(newAccessToken);

					FaceIT.accessToken = newAccessToken;
				}
			};
			
			// init static accessToken in case it is already saved
			FaceIT.accessToken = AccessToken.getCurrentAccessToken();

			// check to see if we have an access token
			if (FaceIT.accessToken == null) {
				// With no saved token, the login callback is registered before login starts. On
				// success the new token is stored and this instance reruns as GET_ME; a cancel
				// maps to USER_CANCELLED and an SDK error to an exception status.
				LoginManager.getInstance().registerCallback(callbackManager,
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								FaceIT.accessToken = loginResult.getAccessToken();
								action = ACTION.GET_ME;
								doAction();
							}

							@Override
							public void onCancel() {
								useHandler(Status.customError(
										Status.CUSTOM_ERROR.USER_CANCELLED, "FB_CANCELLED"));
							}

							@Override
							public void onError(FacebookException exception) {
								useHandler(Status.exError(exception));
							}
						});

				LoginManager.getInstance().logInWithReadPermissions(
						C.activity(),
						Arrays.asList("public_profile", "email", "user_birthday", "user_location", "user_hometown", "user_photos", "user_friends"));
			} else {
				// token already available
				action = ACTION.GET_ME;
				doAction();
			}
			break;

		case LOGOUT:
			LoginManager.getInstance().logOut();
			FaceIT.accessToken = null;
			FaceIT.userId = null;
			useHandler(Status.ok());
			break;

		case GET_ME:
			graphRequest("me", new Dict().add("fields", "id,gender,birthday,email,hometown,bio"));
			break;

		case GET_MY_PIC:
			// redirect=false makes the Graph API answer with JSON holding the picture URL instead
			// of the image itself; graphResponse then downloads it.
			graphRequest("me/picture", new Dict().add("width", "700").add("height", "800").add("redirect", "false"));
			break;

		case GET_ALBUMS:
			graphRequest("me/albums", new Dict().add("fields", "id,name,cover_photo.fields(picture,source)"));
			break;

		case GET_PICS_IN_ALBUM:
			// The first constructor parameter forms the path ahead of /photos.
			graphRequest(C.SF("%s/photos", params[0]), new Dict().add("fields", "picture,source"));
			break;
		}
	}

	/**
	 * Every value in params must be a String, since each is cast when copied into the request
	 * Bundle. The reply becomes an error status on an SDK error and JSON_UNPARSABLE when the raw
	 * body does not parse; otherwise it goes to graphResponse.
	 */
	private void graphRequest(String query, Dict params) {
		Bundle parameters = new Bundle();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			parameters.putString(entry.getKey(), (String) entry.getValue());
		}
		GraphRequest request = GraphRequest.newGraphPathRequest(accessToken,
				query, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						Dict data;

						if (response.getError() != null) {
							useHandler(Status.exError(new Exception(response.getError().toString())));
						} else if ((data = (Dict) new JSON(response
								.getRawResponse()).parse()) == null) {
							useHandler(Status.customError(
									Status.CUSTOM_ERROR.JSON_UNPARSABLE, null));
						} else {
							graphResponse(data);
						}
					}
				});
		request.setParameters(parameters);
		request.executeAsync();
	}

	private void graphResponse(Dict data) {
		switch (this.action) {
		case GET_ME:
			FaceMe faceMe = new FaceMe(data);
			// Kept statically so getUserId can return it later.
			FaceIT.userId = faceMe.id;
			useHandler(Status.ok(), faceMe);
			break;

		case GET_MY_PIC:
			new WebIT(data.getDict("data").getString("url"))
					.connect(new WebIT.ImageHandler() {
						@Override
						public void action(Status status, Bitmap image) {
							if (status.isOk()) {
								// The downloaded bitmap is resized to the same 700 by 800
								// requested; a failed download passes its status through.
								useHandler(Status.ok(), Img.create(image).resize(700, 800));
							} else {
								useHandler(status);
							}
						}
					});
			break;

		case GET_ALBUMS:
			ArrayList<Album> albums = new ArrayList<Album>();
			for (Object objAlbum : data.getList("data")) {
				Album album = new Album((Dict) objAlbum);
				// Albums without a cover photo are left out, while photo lists keep every entry.
				if (album.getCoverPhoto() != null)
					albums.add(album);
			}
			useHandler(Status.ok(), albums);
			break;

		case GET_PICS_IN_ALBUM:
			ArrayList<Photo> photos = new ArrayList<Photo>();
			for (Object objPhoto : data.getList("data")) {
				photos.add(new Photo((Dict) objPhoto));
			}
			useHandler(Status.ok(), photos);
			break;
		}

	}

	private void useHandler(Status status) {
		useHandler(status, null);
	}

	/**
	 * handled makes delivery one-shot, so a second callback, or one arriving after closeClass, is
	 * dropped; the instance then leaves the pending list.
	 */
	private void useHandler(Status status, Object result) {
		if (handled)
			return;
		
		handled = true;
		handler(status, result);
		instances.remove(this);
	}

	/**
	 * 
	 * INNER CLASSES *
	 * -------------------------------------------------------------------------------------------------------------------------
	 */
	public class Album {
		public final String id;
		public final String name;
		private Photo coverPhoto;

		public Album(Dict albumData) {
			this.id = albumData.getString("id");
			this.name = albumData.getString("name");
			Dict coverPhotoDict = albumData.getDict("cover_photo");

			// The cover stays null when the album data has no cover_photo, which GET_ALBUMS uses
			// to filter.
			if (coverPhotoDict == null)
				this.coverPhoto = null;
			else
				this.coverPhoto = new Photo(coverPhotoDict);
		}

		public Photo getCoverPhoto() {
			return coverPhoto;
		}
	}

	public class Photo {
		public final String urlThumb, urlSource;
		public final Img imgThumb;

		/**
		 * picture is the thumbnail URL and source the full-size one; only the thumbnail becomes an
		 * Img here.
		 */
		public Photo(Dict photoData) {
			this.urlThumb = photoData.getString("picture");
			this.urlSource = photoData.getString("source");
			this.imgThumb = Img.create(urlThumb);
		}
	}

	public class FaceMe {
		public final String id;
		public final Person.Gender gender;
		public final DateTime birthday;
		public final String email;
		public final String introduction;
		public final String country;

		public FaceMe(Dict faceMeJSON) {
			this.id = faceMeJSON.getString("id");
			// Any gender other than "female", a missing one included, maps to MALE.
			this.gender = "female".equals(faceMeJSON.getString("gender")) ? Person.Gender.FEMALE
					: Person.Gender.MALE;
			DateTime date = new DateTime(faceMeJSON.getString("birthday"), DateTime.FORMAT.REV_SLASH_DATE, null);
			// The birthday is kept only when the REV_SLASH_DATE parse yields a date.
			this.birthday = date.getDate() == null ? null : date;
			this.email = faceMeJSON.getString("email");
			this.introduction = faceMeJSON.getString("bio");
			String locationString = faceMeJSON.getDict("hometown") != null ? faceMeJSON.getDict("hometown").getString("name") : null;
			
			if (locationString != null) {
				// The hometown name is split on ", " and its second part taken when there are at
				// least two: "Town, Germany" gives "Germany", then DE, and "A, B, C" gives "B". A
				// name without a comma is used whole. Only Germany, Austria and Switzerland map to
				// codes; anything else leaves country null.
				String[] splitString = locationString.split(Pattern.quote(", "));
				if (splitString.length >= 2) {
					locationString = splitString[1];
				}
			}
			if (locationString == null) {
				this.country = null;
			} else {
				switch (locationString) {
				case "Germany":
					this.country = "DE";
					break;
				case "Austria":
					this.country = "AT";
					break;
				case "Switzerland":
					this.country = "CH";
					break;
				default:
					this.country = null;
				}
			}
		}
	}
}
