/*
 * Builds and runs one HTTP request: route and routeV append path segments, param adds query
 * parameters, data adds form fields, and connect sends the request and gives the outcome to a
 * handler. The work is done in an anonymous E subclass whose runAsync returns a parsed JSON value,
 * a decoded Bitmap or a Status error, which processResult sorts and passes to useHandler.
 * Unknown-host, EOF and socket errors are retried, up to five connection attempts per connect
 * call. Each instance adds itself to the static instances list when constructed and leaves it once
 * its handler is called or it is cancelled.
 */
package com.jaltanor.appyou.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.E;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.JSON;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

public class WebIT {
	/**
	 * Holds each request from construction until useHandler, offlineReconnect or cancel removes
	 * it.
	 */
	private static List<WebIT> instances = new List<>();

	private HttpURLConnection connection;
	private StringBuilder url;
	private Dict params = new Dict();
	private Dict data = new Dict();
	/**
	 * In milliseconds, and used only as the connect timeout; the default is ten minutes.
	 */
	private int timeout = 600000;
	/**
	 * Counts connection attempts within one connect call; the fifth attempt is the last.
	 */
	private int reconnectAttepts;
	private int httpStatusCode;
	private DateTime connectDate;
	private Handler handler;
	private E executor;
	private String method = (HTTP_METHOD.GET).toString();

	@SuppressWarnings("unchecked")
	public WebIT(String baseUrl) {
		url = new StringBuilder(baseUrl);
		instances.add(this);
	}

//-----------------------------------------------------------------------------

	public void method(HTTP_METHOD value) {
		switch (value) {
			case GET:
				method = HTTP_METHOD.GET.toString();
				break;
			case POST:
				method = HTTP_METHOD.POST.toString();
				break;
			case PUT:
				method = HTTP_METHOD.PUT.toString();
				break;
			case DELETE:
				method = HTTP_METHOD.DELETE.toString();
				break;
		}
	}

	public void route(Object value) {
		if (value == null) return;
		String stringValue = value instanceof String ? (String) value : value.toString();
		// A slash is inserted only when missing, e.g. a base ending in "/api" plus "process/set"
		// gives ".../api/process/set"; the value itself is appended unencoded.
		if (!url.toString().endsWith("/")) url.append("/");
		url.append(stringValue);
	}

	public void routeV(Object value) {
		String stringValue = value instanceof String ? (String) value : value.toString();
		// Unlike route, the value goes through C.urlEncode before it is appended; used here for
		// identifiers and version strings.
		route(C.urlEncode(stringValue));
	}
	public void param(Object key, Object value) {
		// A null key or value is dropped without error.
		if (key == null || value == null) return;
		String stringKey = key instanceof String ? (String) key : key.toString();
		String stringValue = value instanceof String ? (String) value : value.toString();
		params.put(stringKey, stringValue);
	}
	public void param(Object key) {
		// An empty value is later serialized as the bare key, with no "=".
		param(key, "");
	}
	public void data(Object key, Object value) {
		if (key == null || value == null) return;
		String stringKey = key instanceof String ? (String) key : key.toString();
		String stringValue = value instanceof String ? (String) value : value.toString();
		data.put(stringKey, stringValue);
	}
	public void setTimeout(int value) {
		timeout = value;
	}

	public void connect() {
		connect(null);
	}
	public void connect(Handler handler) {
		this.handler = handler;
		// Resetting the count gives each connect call its own five attempts.
		reconnectAttepts = 0;
		reconnect();
	}
	public void cancel() {
		try {
			if (executor != null) executor.cancel();
			// A retry waiting for its delay sees this and does not reconnect.
			executor = null;
			if (connection != null) connection.disconnect();
		} catch (Exception e) {
			C.LOG("EXCEPTION: %s", e.toString());
		} finally {
			instances.remove(this);
		}
	}

//-----------------------------------------------------------------------------

	private void reconnect() {
		if (C.OFFLINE_MODE) {
			offlineReconnect();
			return;
		}
		// The counter rises with every attempt that opens a connection, so this ends the retries of
		// network errors.
		if (reconnectAttepts == 5) {
			useHandler(Status.customError(Status.CUSTOM_ERROR.NO_INTERNET, "NO_INTERNET"), null);
			return;
		}
		final String url = fullUrl();

		if (url == null || url.length() == 0) {
			useHandler(Status.customError(Status.CUSTOM_ERROR.NO_URL, "NO_URL"), null);
			return;
		}

		if (!C.checkInternet()) {
			useHandler(Status.customError(Status.CUSTOM_ERROR.NO_INTERNET, "NO_INTERNET"), null);
			return;
		}
		// Any earlier executor of this request is cancelled before a new one is made, so only the
		// latest attempt stays live.
		if (executor != null) executor.cancel();
		executor = new E(true) {
			@Override
			protected Object runAsync() {
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(timeout);
					connection.addRequestProperty("Accept-Charset", "UTF-8");

					reconnectAttepts++;
					// A JsonHandler selects JSON: it adds this Accept header and chooses text
					// parsing below; any other handler, or none, gets the body decoded as a
					// Bitmap.
					if (handler != null && handler instanceof JsonHandler)
						connection.addRequestProperty("Accept", "application/json");
					// Form fields go into the request body as url-encoded pairs in UTF-8, and
					// writing a body needs setDoOutput.
					if (data.size() > 0) {
						connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setDoOutput(true);
						OutputStream output = null;
						try {
							output = connection.getOutputStream();
							output.write(serializeUrlDict(data).getBytes("UTF-8"));
						} catch (Exception e) {
							return Status.exError(e);
						} finally {
							if (output != null) output.close();
						}
					}

					// Start time for the elapsed seconds in the sandbox log written by useHandler.
					connectDate = new DateTime();
					connection.connect();
					try {
						httpStatusCode = connection.getResponseCode();
					} catch (IOException e) {
						httpStatusCode = connection.getResponseCode();
					}
				} catch (Exception e) {
					return Status.exError(e);
				}

				InputStream input = null;
				InputStreamReader isr = null;
				BufferedReader reader = null;
				try {
					try {
						// For every status of 400 and above the body comes from the error stream,
						// so an HTTP error carries the server's text.
						input = httpStatusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();

						if (handler != null && handler instanceof JsonHandler) {
							isr = new InputStreamReader(input);
							reader = new BufferedReader(isr);
							// Lines are joined with their line breaks dropped.
							StringBuilder sb = new StringBuilder(1024);
							String line;
							while ((line = reader.readLine()) != null)
								sb.append(line);
							String unparsedData = sb.toString();
							// Any status other than 200 or 204 becomes an HTTP error that carries
							// the raw body, and no JSON parse is tried.
							if (httpStatusCode != 200 && httpStatusCode != 204) {
								return Status.httpError(httpStatusCode, unparsedData);
							}
							Object results = new JSON(unparsedData).parse();
							// A null parse result is an error only when the body was non-empty; an
							// empty body passes on as a null result.
							if (results == null && unparsedData.length() != 0)
								return Status.customError(Status.CUSTOM_ERROR.JSON_UNPARSABLE, unparsedData);
							return results;
						} else {
							return BitmapFactory.decodeStream(input);
						}
					} finally {
						if (input != null) input.close();
						if (isr != null) isr.close();
						if (reader != null) reader.close();
					}
				} catch (Exception e) {
					return Status.exError(e);
				}
			}

			@Override
			protected void processResult(Object results) {
				if (results instanceof Status) {
					Status status = (Status) results;
					Object errorPointer = status.errorDetails();
					// Only these network exceptions are retried; each retry goes through reconnect
					// again, so the internet check and the attempt limit apply again.
					if (status.isExError() && (
						errorPointer instanceof UnknownHostException
						|| errorPointer instanceof EOFException
						|| errorPointer instanceof SocketException
						|| errorPointer instanceof SocketTimeoutException
					)) {
						C.runDelayed(1000, new Runnable() {
							@Override
							public void run() {
								if (executor != null)
									reconnect();
							}
						});
					} else {
						useHandler(status, null);
					}
				} else {
					// Anything that is not a Status is a successful body: parsed JSON, a Bitmap or
					// null.
					useHandler(Status.ok(), results);
				}
			}
		};
	}

	private String fullUrl() {
		if (params.size() > 0)
			return C.SF("%s?%s", url, serializeUrlDict(params));
		return url.toString();
	}

	public String curl() {
		// Builds an equivalent curl command for the sandbox log, e.g. curl -i -H "Accept:
		// application/json" -X POST --data "a=1" followed by the quoted URL.
		return C.SF("curl -i%s -X %s%s \"%s\"",
			(handler != null && handler instanceof JsonHandler) ? " -H \"Accept: application/json\"" : "",
			method,
			(data.size() > 0) ? C.SF(" --data \"%s\"", serializeUrlDict(data)) : "",
			fullUrl());
	}

	private String serializeUrlDict(Dict dict) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : dict.entrySet()) {
			if (sb.length() > 0) sb.append("&");
			String val = entry.getValue().toString();
			// Values go through C.urlEncode but keys do not, and an empty value yields the bare
			// key, e.g. {a:"1", b:""} gives "a=1&b".
			sb.append((val.length() > 0) ? C.SF("%s=%s", entry.getKey(), C.urlEncode(val)) : entry.getKey());
		}
		return sb.toString();
	}

	public void useHandler(Status status, Object results) {
		// In sandbox mode each finished request that got as far as connecting is logged as a curl
		// command with its duration.
		if (C.SANDBOX_MODE) {
			if (connectDate != null)
				C.LOG("%s\n- Done in %d seconds", curl(), -connectDate.secondsSinceNow());
		}
		if (handler != null) {
			// Null or an empty string reaches either handler as null; other results go to an
			// ImageHandler cast to Bitmap, which matches runAsync decoding a Bitmap whenever the
			// handler is not a JsonHandler.
			if (results == null || (results instanceof String && ((String) results).length() == 0)) {
				if (handler instanceof JsonHandler)
					((JsonHandler) handler).action(status, null);
				else
					((ImageHandler) handler).action(status, null);
			}
			else
			if (handler instanceof JsonHandler)
				((JsonHandler) handler).action(status, results);
			else
				((ImageHandler) handler).action(status, (Bitmap) results);
		}
		// Removal runs even when there is no handler, so fire-and-forget requests also leave the
		// list.
		instances.remove(this);
	}
	private void offlineReconnect() {
		// In offline mode no request is made: JSON callers get an OFFLINE_MODE error, image
		// callers an ok status with no bitmap, followed by a call to ME.getProfilePic().
		if (handler != null) {
			if (handler instanceof JsonHandler)
				((JsonHandler) handler).action(Status.customError(Status.CUSTOM_ERROR.OFFLINE_MODE, "OFFLINE_MODE"), null);
			else {
				((ImageHandler) handler).action(Status.ok(), null);
				ME.getProfilePic();
			}
		}
		instances.remove(this);
	}

//-----------------------------------------------------------------------------

	public enum HTTP_METHOD {
		GET, DELETE, POST, PUT
	}

	/**
	 * Marker type; the concrete subclass decides the Accept header, how the body is decoded and
	 * which callback runs.
	 */
	public interface Handler {}
	public static abstract class JsonHandler implements Handler {
		/**
		 * Receives parsed JSON, or null for an empty body or any error, so status should be
		 * checked first.
		 */
		public abstract void action(Status status, Object response);
	}
	public static abstract class ImageHandler implements Handler {
		public abstract void action(Status status, Bitmap response);
	}
}
