/*
 * Runs one HTTP GET or POST per HttpRequest on an AsyncTask and shares cookies with the WebView
 * CookieManager. A caller fills an HttpRequest through its setters and calls execute, which
 * creates a RequestTask. The task's background step encodes the params, opens the connection,
 * sends cookies, reads the status and parses the body according to ResponseType. The outcome
 * reaches HttpCallback either on the worker thread or in onPostExecute, depending on
 * callbacksEnabled. cancel disconnects the connection and cancels the task.
 */
package app.support;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpUtils {
	private final static Logger log = Logger.getLogger(HttpUtils.class);

	public enum ResponseType {
		JSON, GSON, TEXT, JSON_READER, BINARY, STREAM
	}
	/**
	 * 통신 방식을 지정한다
	 */
	public enum HttpMethod {
		GET, POST
	}

	private static String encodeParams(final Map<String, String> params) {
		return buildQuery(params);
	}

	/**
	 * Builds form-encoded text of key=value pairs joined by &, percent-encoded as UTF-8. For
	 * example, a="x y" and b=null give a=x+y&b=. Entries with a null key are skipped, and an empty
	 * map gives an empty string.
	 */
	private static String buildQuery(final Map<String, String> params) {
		final StringBuilder builder = new StringBuilder();
		try {
			// Encoding
			final Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while(iter.hasNext()) {
				final Map.Entry<String, String> entry = iter.next();
				final String key = entry.getKey();
				if(key == null) {
					continue;
				}
				builder.append(URLEncoder.encode(key, "utf-8")).append("=");

				final String value = (entry.getValue() != null) ? URLEncoder.encode(entry.getValue(), "utf-8") : "";
				builder.append(value);
				if(iter.hasNext()) {
					builder.append("&");
				}
			}
		} catch(final UnsupportedEncodingException ex) {
			// Every Java platform must support utf-8, so this catch is not expected to run.
			log.error("", ex);
		}
		return builder.toString();
	}

	/**
	 * Removes only session cookies from the shared CookieManager, so persistent cookies remain.
	 * API 22 and above flush to storage directly, and older versions go through CookieSyncManager.
	 */
	static public void clearCookies(final Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeSessionCookies(null);
			CookieManager.getInstance().flush();
		} else {
			final CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
			syncManager.startSync();
			CookieManager.getInstance().removeSessionCookie();
			syncManager.stopSync();
			syncManager.sync();
		}
	}

	/**
	 * Sends whatever cookies the WebView CookieManager holds for the request URL. A session set in
	 * a web page is therefore reused here, and storeCookies shares cookies in the other direction.
	 */
	private static void applyCookies(final Context context, final HttpURLConnection con) {
		final String url = con.getURL().toString();
		final CookieManager manager = CookieManager.getInstance();
		final String cookies = manager.getCookie(url);
		if(cookies != null) {
			log.debug("set cookie >> " + cookies);
			con.setRequestProperty("Cookie", cookies);
		}
	}

	/**
	 * Built once when the class loads. It is null if the factory fails.
	 */
	private static TrustManager[] trustManagers = defaultTrustManagers();

	private static TrustManager[] defaultTrustManagers() {
		try {
			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's trusted CA store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		} catch(final Exception ex) {
			log.error("", ex);
			return null;
		}
	}

	public static void fetchHeaders(final HttpURLConnection con) {
		final Map<String, List<String>> headers = con.getHeaderFields();
	}

	/**
	 * Each Set-Cookie value is stored against the request URL, so later requests and WebViews send
	 * it back.
	 */
	private static void storeCookies(final Context context, final HttpURLConnection con) {
		final String url = con.getURL().toString();
		final CookieManager manager = CookieManager.getInstance();
		final Map<String, List<String>> headers = con.getHeaderFields();
		final List<String> cookies = headers.get("Set-Cookie");
		if(cookies != null) {
			for(String cookie : cookies) {
				log.debug("store cookie >>  " + cookie);
				manager.setCookie(url, cookie);
			}
		}
	}

	/**
	 * HTTPS 의 trusted root certificate authority 설정을 플랫폼 기본값으로 적용한다.
	 */
	public static void applyDefaultTrustManagers() {
		// This replaces the process-wide default socket factory for every later
		// HttpsURLConnection. If trustManagers is null, SSLContext.init falls back to its default
		// trust managers.
		try {
			final SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch(final Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Holds the AsyncTask and the live connection of one request so that HttpRequest.cancel can
	 * reach both. connection is assigned on the worker thread.
	 */
	private static class RequestTask {
		AsyncTask task;
		HttpURLConnection connection;

		RequestTask() {
			this.task = null;
			this.connection = null;
		}

		/**
		 * STREAM returns the live stream untouched. JSON_READER returns a JsonReader over a fully
		 * buffered copy, BINARY returns the raw bytes, and every other type, including null, is
		 * read as text in the request charset. JSON and GSON then choose object or array by the
		 * first character: "[1,2]" becomes an array, while "ok" or text with leading whitespace
		 * stays a String.
		 */
		private Object parseBody(ResponseType type, InputStream in, String encoding, String charset) throws IOException, JSONException {
			if(type == ResponseType.STREAM) {
				return in;
			}
			Object result = null;
			byte[] buffer = new byte[8192];
			int size;
			final StringBuffer body = new StringBuffer();
			// Only a Content-Encoding of exactly gzip is inflated. Any other encoding is read as
			// it is.
			if(encoding != null && encoding.equals("gzip")) {
				if(type == ResponseType.JSON_READER) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					final GZIPInputStream gzipIn = new GZIPInputStream(in);
					while((size = gzipIn.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					gzipIn.close();
					ByteArrayInputStream bufferedBody = new ByteArrayInputStream(out.toByteArray());
					JsonReader reader = new JsonReader(new InputStreamReader(bufferedBody, charset));
					bufferedBody.close();
					out.close();
					log.debug("result :: JsonReader >> " + reader);
					return reader;
				} else if(type == ResponseType.BINARY) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					final GZIPInputStream gzipIn = new GZIPInputStream(in);
					while((size = gzipIn.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					gzipIn.close();
					byte[] data = out.toByteArray();
					out.close();
					log.debug("result :: binary[" + data.length + "]");
					return data;
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					final GZIPInputStream gzipIn = new GZIPInputStream(in);
					while((size = gzipIn.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					gzipIn.close();
					// Decoded whole with the request charset, so a multibyte character split
					// across reads stays intact.
					body.append(new String(out.toByteArray(), charset));
				}
			} else {
				// The body is buffered first, as for gzip, since the finally block disconnects the
				// live stream before a main-thread callback reads it.
				if(type == ResponseType.JSON_READER) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					in.close();
					InputStreamReader bodyReader = new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), charset);
					JsonReader reader = new JsonReader(bodyReader);
					log.debug("result :: JsonReader >> " + reader);
					return reader;
				} else if(type == ResponseType.BINARY) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					in.close();
					byte[] data = out.toByteArray();
					out.close();
					log.debug("result :: binary[" + data.length + "]");
					return data;
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
					in.close();
					body.append(new String(out.toByteArray(), charset));
				}
			}
			String data = body.toString();
			// A body that starts with { or [ but fails to parse throws JSONException, or a Gson
			// runtime exception in the GSON branch. runRequest catches it and reports it as an
			// error.
			if(type == ResponseType.JSON) {
				if(data.startsWith("{")) {
					result = new JSONObject(data);
				} else if(data.startsWith("[")) {
					result = new JSONArray(data);
				} else {
					result = data;
				}
			} else if(type == ResponseType.GSON) {
				JsonParser jsonParser = new JsonParser();
				if(data.startsWith("{")) {
					return jsonParser.parse(data).getAsJsonObject();
				} else if(data.startsWith("[")) {
					return jsonParser.parse(data).getAsJsonArray();
				} else {
					return data;
				}
			} else {
				result = data;
			}
			return result;
		}

		/**
		 * Builds an AsyncTask whose background step performs the request and whose post-execute
		 * step delivers the outcome, then hands it to AsyncTaskRunner to run.
		 */
		public void execute(final Context context, final HttpRequest request) {
			this.task = new AsyncTask() {

				// Returns {success, result} for deliverResult. When callbacksEnabled is false, the
				// callback is called here on the worker thread instead, and deliverResult does
				// nothing.
				protected Object[] runRequest(final Void... arg) {
					int responseCode;
					boolean success = false;
					Object result = null;
					try {
						final String params = HttpUtils.encodeParams(request.params);
						String url = request.url;
						if(request.method == HttpMethod.GET) {
							url = url + ((params.length() == 0) ? "" : ("?" + params));
						}
						final URL requestUrl = new URL(url);
						if(url.startsWith("https")) {
							connection = (HttpsURLConnection)requestUrl.openConnection();
						} else {
							connection = (HttpURLConnection)requestUrl.openConnection();
						}
						// Timeouts are given in seconds and converted, so 10 becomes 10000 ms.
						connection.setConnectTimeout((int)TimeUnit.MILLISECONDS.convert(request.connectTimeout, TimeUnit.SECONDS));
						// The read timeout is converted the same way, so the default of 15 becomes
						// 15000 ms.
						connection.setReadTimeout((int)TimeUnit.MILLISECONDS.convert(request.readTimeout, TimeUnit.SECONDS));
						connection.setUseCaches(false);
						// identity asks the server not to compress. The gzip branch of parseBody
						// still handles a server that compresses anyway.
						connection.setRequestProperty("Accept-Encoding", "identity");
						// Cookies have to be set at this point, because request headers cannot
						// change once the output stream is opened or connect runs.
						applyCookies(context, connection);
						// POST writes the encoded params as the body. writeBytes keeps only the
						// low byte of each char, which loses nothing because URLEncoder output is
						// ASCII.
						if(request.method == HttpMethod.POST) {
							connection.setRequestMethod("POST");
							connection.setDoOutput(true);
							final DataOutputStream out = new DataOutputStream(connection.getOutputStream());
							out.writeBytes(params);
							out.flush();
							out.close();
						} else if(request.method == HttpMethod.GET) {
							connection.setRequestMethod("GET");
						}
						connection.connect();
						responseCode = connection.getResponseCode();

						request.responseCode = responseCode;
						// Any status other than 200 counts as an error, including other 2xx codes;
						// a 404, for example, gives errorMessage Error[404]. On this path cookies
						// are not stored and the body is not read.
						if(responseCode != HttpURLConnection.HTTP_OK) {
							request.errorMessage = "Error[" + responseCode + "]";
							if(!request.callbacksEnabled) {
								if(request.callback != null) {
									request.callback.onError(request);
								}
							}
						} else {
							// Cookies are stored before the body is parsed, so they are kept even
							// if parsing throws.
							storeCookies(context, connection);
							fetchHeaders(connection);
							final InputStream in = connection.getInputStream();
							result = parseBody(request.responseType, in, connection.getContentEncoding(), request.charset);
							success = true;
							if(!request.callbacksEnabled) {
								if(request.callback != null) {
									request.callback.onSuccess(request, result);
								}
							}
						}
					} catch(Exception ex) {
						// This one catch covers network failures, timeouts and parse errors.
						// errorMessage takes the exception message, which may be null, and
						// responseCode is not updated here.
						request.errorMessage = ex.getMessage();
						log.error("", ex);
						if(!request.callbacksEnabled) {
							if(request.callback != null) {
								request.callback.onError(request);
							}
						}
					} finally {
						// Disconnecting on every path is why the non-stream bodies are buffered
						// before parseBody returns.
						if(connection != null) {
							connection.disconnect();
						}
					}
					return new Object[]{success, result};
				}

				// Runs on the main thread after runRequest. It returns at once when callbacks
				// already ran on the worker, and it skips a cancelled task so that no callback
				// follows cancel.
				protected void deliverResult(final Object[] result) {
					if(!request.callbacksEnabled) {
						return;
					}
					if(isCancelled()) {
						log.debug("this action was cancelled. callback is not called.");
						return;
					}
					// runRequest returns only a two-element array with a Boolean first, so this
					// unboxing cannot fail.
					boolean success = (boolean)result[0];
					Object body = result[1];
					if(success) {
						if(request.callback != null) {
							request.callback.onSuccess(request, body);
						}
					} else {
						if(request.callback != null) {
							request.callback.onError(request);
						}
					}
				}

				@Override
				protected Object[] doInBackground(Object[] args) {
					return runRequest((Void[])args);
				}

				@Override
				protected void onPostExecute(Object o) {
					deliverResult((Object[])o);
				}
			};
			AsyncTaskRunner.execute(task);
		}
	}

	/**
	 * Describes one request and also receives its outcome, because the worker writes responseCode
	 * and errorMessage into it. The defaults are GET, utf-8, a 10 s connect timeout, a 15 s read
	 * timeout and callbacks on the main thread. responseType starts as null, which parseBody reads
	 * as plain text.
	 */
	public static class HttpRequest {

		private int responseCode;

		private String url;
		private HttpMethod method;
		private String charset;
		private Map<String, String> params;
		private HttpCallback callback;
		private ResponseType responseType;
		private boolean cancelled;
		private String errorMessage;
		private RequestTask task;
		private int connectTimeout;
		private int readTimeout;

		private boolean callbacksEnabled;

		public HttpRequest() {
			this.method = HttpMethod.GET;
			this.charset = "utf-8";
			this.params = new LinkedHashMap<>();
			this.connectTimeout = 10;
			this.readTimeout = 15;
			this.callbacksEnabled = true;
		}

		public HttpRequest addParam(final String key, final String value) {
			this.params.put(key, value);
			return this;
		}

		/**
		 * Copies each entry through addParam. A key that is already present gets the new value but
		 * keeps its first position in the LinkedHashMap.
		 */
		public HttpRequest addParams(final Map<String, String> params) {
			Map.Entry<String, String> entry;
			for(Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); this.addParam(entry.getKey(), entry.getValue())) {
				entry = iterator.next();
			}

			return this;
		}

		/**
		 * Does nothing before execute. Disconnecting unblocks a worker waiting on I/O, which then
		 * falls into the error path. cancel(true) also interrupts the worker and stops
		 * onPostExecute from running.
		 */
		public void cancel() {
			if(task != null) {
				log.info("http reqeust cancelled.");
				this.cancelled = true;
				HttpURLConnection connection = task.connection;
				if(connection != null) {
					connection.disconnect();
				}
				AsyncTask asyncTask = task.task;
				if(asyncTask != null) {
					asyncTask.cancel(true);
				}
			}
		}

		/**
		 * Returns the live map, so changes made through it alter the parameters the request will
		 * send.
		 */
		public Map<String, String> getParams() {
			return this.params;
		}

		/**
		 * Each call creates a new RequestTask, so cancel reaches only the most recent one. Params
		 * are encoded when the background step starts, not here.
		 */
		public HttpRequest execute(final Context context) {
			this.task = new RequestTask();
			this.task.execute(context, this);
			return this;
		}

		public HttpRequest setCallback(final HttpCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * 연결 방식을 지정한다
		 */
		public HttpRequest setMethod(final HttpMethod method) {
			this.method = method;
			return this;
		}

		public HttpRequest setResponseType(final ResponseType responseType) {
			this.responseType = responseType;
			return this;
		}

		public HttpRequest setUrl(final String url) {
			this.url = url;
			return this;
		}

		/**
		 * HttpCallback 이 실행될 스레드를 지정한다.
		 *
		 * @param enabled
		 *     false 인 경우 HttpCallback 이 BackgroundThread 에서 실행된다
		 */
		public HttpRequest setCallbacksEnabled(final boolean enabled) {
			this.callbacksEnabled = enabled;
			return this;
		}
	}

	/**
	 * onSuccess receives a body whose type follows ResponseType. onError carries no exception; the
	 * request's errorMessage holds either the Error[code] text or the exception message.
	 */
	public interface HttpCallback {
		void onSuccess(final HttpRequest request, final Object result);

		void onError(final HttpRequest request);
	}
}
