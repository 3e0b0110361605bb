/*
 * Wraps one Apache HttpClient so app code can build a request (URL, form parameters, headers),
 * send it as GET, POST, PUT or DELETE, and then read status, reason phrase, content type and body
 * text from fields of this object. A caller starts with newRequest, adds parameters and headers,
 * then calls execute. The execute helpers first check the device network state, then send the
 * request, unpack gzip replies and store the body as text. The client does not follow redirects:
 * the redirect handler records a 302 target, and getStream follows a single 302 itself. Cookies
 * stay in the client's cookie store across requests, while each later request overwrites the
 * result fields.
 */
package com.cybetro.lj.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dynamixsoftware.ErrorAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class RestClient {

	/**
	 * Null until newRequest runs, so addParam and execute need newRequest first.
	 */
	public ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;

	private DefaultHttpClient client;
	private BasicHttpEntity customEntity = null;
	private String url;

	private String message;

	/**
	 * Written twice per request: first by the redirect handler while the client runs, then by the
	 * execute helper once the response is back.
	 */
	private int responseCode;
	private String response;
	/**
	 * Null or false means bodies are always read; only true limits reading to text or html content
	 * types.
	 */
	private Boolean onlyTextOrHtml;
	private String contentType;

	private String redirectUri = null;
	private Cookie cookie = null;
	private String location = null;

	public static final String TAG = "RestClient";

	// Redirects are never followed; a 302 target is remembered in redirectUri instead
	private RedirectHandler redirectHandler = new RedirectHandler() {

		// The client asks for this only after isRedirectRequested returns true, which never
		// happens here.
		public URI getLocationURI(HttpResponse response, HttpContext context)	throws ProtocolException {
			return null;
		}

		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			try {
				// Covers every response, not just redirects, because the client asks this for each
				// reply.
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 302) {
					// A 302 without a Location header throws here; the catch reports it and
					// redirectUri keeps its earlier value.
					String _redirectUri = response.getLastHeader("Location").getValue();
					StringBuilder tmpBuilder = new StringBuilder(_redirectUri);
					redirectUri = tmpBuilder.toString();
				}
			} catch (Exception e) {
				ErrorAgent.reportError(e, null);
				e.printStackTrace();
			}
			return false;
		}
	};

	/**
	 * A thread-safe connection manager with an http scheme on port 80 and an https scheme on port
	 * 443; the params are empty defaults, and POST sets its own timeouts per request.
	 */
	public RestClient() {
		HttpParams params = new BasicHttpParams();

		// PlainSocketFactory.getSocketFactory() - Plain, non-secure http to port 80
		// SSLSocketFactory.getSocketFactory() - Http with SSL layer to port 443
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// create connection manager using params and registry
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		client = new DefaultHttpClient(cm, params);

		client.setRedirectHandler(redirectHandler);
	}

	public String getLocation() {
		return location;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Builds "Mannine/<versionName>(Android <release>; <manufacturer> <model>)" with no space
	 * before the bracket; the "/<versionName>" part is left out when context is null or the
	 * package lookup fails.
	 */
	private String getUserAgent(Context context) {

		StringBuilder result = new StringBuilder("Mannine");

		if (context != null) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				result.append("/" + pinfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		result.append("(Android " + Build.VERSION.RELEASE + "; "	+ Build.MANUFACTURER + " " + Build.MODEL + ")");

		return result.toString();
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void _setCookie(Cookie cookie) {
		this.cookie = cookie;
	}

    /**
     * Changes only the target, so parameters and headers from the previous request are sent again.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Starts a fresh request by replacing the parameter and header lists; customEntity and
     * onlyTextOrHtml are not reset, so they carry over to later requests.
     */
    public RestClient newRequest(String url) {
        this.url = url;

        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();

		return this;
	}
	
	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Dispatches on method and returns this for chaining; only the GET branch applies the headers
	 * added with addHeader.
	 */
	public RestClient execute(Context context, RequestMethod method)	throws IOException {

		switch (method) {
			case GET: {
				// add parameters
				String combinedParams = "";
				if (!params.isEmpty()) {
					// Builds the query string: names go in raw and values are URL-encoded, so a=1
					// and b="x y" give "?a=1&b=x+y". While only "?" is present (length 1), no "&"
					// is added.
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						} else {
							combinedParams += paramString;
						}
					}
				}

				HttpGet request = new HttpGet(url + combinedParams);
				request.addHeader("Accept-Encoding", "gzip");
				request.addHeader("User-Agent", getUserAgent(context));

				// add headers
				for (NameValuePair h : headers) {
					request.addHeader(h.getName(), h.getValue());
				}

				executeRequest(context, request, url);
				break;
			}
			case POST: {
				HttpPost request = new HttpPost(url);
				request.addHeader("User-Agent", getUserAgent(context));
                HttpParams httpParams = request.getParams();
                // 15 seconds to connect and 15 seconds between reads, set only on POST requests.
                HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
                HttpConnectionParams.setSoTimeout(httpParams, 15000);

				// A custom entity wins over form parameters and goes through executePostRequest,
				// which neither asks for gzip nor records Location. With neither a custom entity
				// nor parameters, nothing is sent and the result fields keep the values from the
				// previous request.
				if (customEntity != null) {
					request.setEntity(customEntity);
					executePostRequest(context, request, url);
				} else if (!params.isEmpty()){
					request.addHeader("Accept-Encoding", "gzip");

					request.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					executeRequest(context, request, url);
				}
				break;
			}
			case PUT: {
				HttpPut request = new HttpPut(url);
				request.addHeader("User-Agent", getUserAgent(context));

				// Same choice as for POST: custom entity first, otherwise form parameters,
				// otherwise no request at all.
				if (customEntity != null) {
					request.setEntity(customEntity);
					executePutRequest(context, request, url);
				} else if (!params.isEmpty()){
					request.addHeader("Accept-Encoding", "gzip");
	
					request.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
	
					executeRequest(context, request, url);
				}

				break;
			}
			case DELETE: {
				// DELETE is always sent, even with no parameters, and gets no User-Agent header.
				HttpDeleteWithBody request = new HttpDeleteWithBody(url);

				if (!params.isEmpty()) {
					for (int i = 0; i < params.size(); i++) {
						// A parameter named "uh" is copied into both the X-Modhash and uh headers,
						// and it also stays in the form body.
						if (params.get(i).getName().equals("uh")) {
							request.addHeader("X-Modhash", params.get(i).getValue());
							request.addHeader("uh", params.get(i).getValue());
						}
					}

					request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				}
				
				executeDeleteRequest(context, request, url);
				break;
			}
		}
		return this;
	}

	/**
	 * url2 is not used; the request already holds its URI.
	 */
	private void executePostRequest(Context context, HttpPost request,
			String url2) throws IOException {

		HttpResponse httpResponse;

		checkConnectivity(context);
		httpResponse = client
				.execute(request);

		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		// Wraps the entity in InflatingEntity when any Content-Encoding element is gzip, so the
		// later read gets decompressed text.
		Header contentEncoding = httpResponse.getEntity()
				.getContentEncoding();
		if (contentEncoding != null) {
			for (HeaderElement element : contentEncoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					httpResponse.setEntity(new InflatingEntity(httpResponse
							.getEntity()));
					break;
				}
			}
		}

		HttpEntity entity = httpResponse.getEntity();

		setContentType(httpResponse.getEntity().getContentType().getValue());

		if (entity != null) {
			// The body is skipped only when onlyTextOrHtml is true and the type has neither "text"
			// nor "html": with "image/png" it is discarded and response keeps its old value, while
			// with "text/plain" it is read.
			if (contentType.contains("text") || contentType.contains("html") || onlyTextOrHtml == null || !onlyTextOrHtml) {
				InputStream instream = entity.getContent();
				response = convertStreamToString(instream);

				// Closing the input stream will trigger connection release
				instream.close();
			} else entity.consumeContent(); // a body left unread keeps its connection leased
		}
	}
	
	/**
	 * Same steps as executePostRequest, except that it checks for a missing entity before reading
	 * encoding or content type.
	 */
	private void executeDeleteRequest(Context context, HttpDeleteWithBody request, String url2) throws IOException {

		HttpResponse httpResponse;

		checkConnectivity(context);
		httpResponse = client.execute(request);

		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		// A 204 No Content answer has no entity.
		Header contentEncoding = httpResponse.getEntity() == null ? null : httpResponse.getEntity()
				.getContentEncoding();
		if (contentEncoding != null) {
			for (HeaderElement element : contentEncoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					httpResponse.setEntity(new InflatingEntity(httpResponse
							.getEntity()));
					break;
				}
			}
		}

		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			// Content type is updated only when a body is present, so after an empty reply
			// getContentType returns the previous request's value.
			setContentType(entity.getContentType().getValue());
			if (contentType.contains("text") || contentType.contains("html") || onlyTextOrHtml == null || !onlyTextOrHtml) {
				InputStream instream = entity.getContent();
				response = convertStreamToString(instream);

				// Closing the input stream will trigger connection release
				instream.close();
			} else entity.consumeContent();
		}
	}
	
	/**
	 * Same steps as executePostRequest, used for a PUT with a custom entity.
	 */
	private void executePutRequest(Context context, HttpPut request,
			String url2) throws IOException {

		HttpResponse httpResponse;

		checkConnectivity(context);
		httpResponse = client
				.execute(request);

		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		Header contentEncoding = httpResponse.getEntity()
				.getContentEncoding();
		if (contentEncoding != null) {
			for (HeaderElement element : contentEncoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					httpResponse.setEntity(new InflatingEntity(httpResponse
							.getEntity()));
					break;
				}
			}
		}

		HttpEntity entity = httpResponse.getEntity();

		setContentType(httpResponse.getEntity().getContentType().getValue());

		if (entity != null) {
			if (contentType.contains("text") || contentType.contains("html") || onlyTextOrHtml == null || !onlyTextOrHtml) {
				InputStream instream = entity.getContent();
				response = convertStreamToString(instream);

				// Closing the input stream will trigger connection release
				instream.close();
			} else entity.consumeContent();
		}
	}
    /**
     * Shared path for GET and for form-encoded POST and PUT; unlike the other helpers, it also
     * records the Location header.
     */
    private void executeRequest(Context context, HttpUriRequest request, String url2) throws IOException {

        HttpResponse httpResponse;

        checkConnectivity(context);
        httpResponse = client.execute(request);

        responseCode = httpResponse.getStatusLine().getStatusCode();
        message = httpResponse.getStatusLine().getReasonPhrase();

        Header contentEncoding = httpResponse.getEntity()
                .getContentEncoding();
        if (contentEncoding != null) {
            for (HeaderElement element : contentEncoding.getElements()) {
                if (element.getName().equalsIgnoreCase("gzip")) {
                    httpResponse.setEntity(new InflatingEntity(httpResponse
                            .getEntity()));
                    break;
                }
            }
        }

        HttpEntity entity = httpResponse.getEntity();

        setContentType(httpResponse.getEntity().getContentType().getValue());

        if (entity != null) {
            if (contentType.contains("text") || contentType.contains("html") || onlyTextOrHtml == null || !onlyTextOrHtml) {
                InputStream instream = entity.getContent();
                response = convertStreamToString(instream);

                // Closing the input stream will trigger connection release
                instream.close();
            } else entity.consumeContent();
        }

        // location is only overwritten and never cleared, so after a reply without Location it
        // still holds the earlier value.
        if (httpResponse != null && httpResponse.getLastHeader("Location") != null) {
            location = httpResponse.getLastHeader("Location").getValue();
        }
    }

	/**
	 * Decompresses on read: getContent wraps a new GZIPInputStream around the raw stream on each
	 * call.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 means the length is unknown, since the header length counts compressed bytes.
			return -1;
		}
	}

	/**
	 * Reads line by line with the platform default charset and ends every line with "\n", so
	 * "a\r\nb" becomes "a\nb\n". On a read error it returns what was read so far, and it always
	 * closes the stream.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Throwable t) {
			ErrorAgent.reportError(t, null);
			t.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ErrorAgent.reportError(e, null);
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the client's own cookie list, which includes cookies set by server replies.
	 */
	public List<Cookie> getCookies() {
		return client.getCookieStore().getCookies();
	}

	public void addCookie(Cookie cookieToAdd) {
		client.getCookieStore().addCookie(cookieToAdd);
	}

    public void addCookies(List<Cookie> cookiesToAdd) {
        for (Cookie c : cookiesToAdd) {
            client.getCookieStore().addCookie(c);
        }
    }

    /**
     * Replaces every stored cookie with the given list.
     */
    public void setCookies(List<Cookie> cookies) {
        client.getCookieStore().clear();
        addCookies(cookies);
    }

	/**
	 * Replaces every stored cookie with this single cookie.
	 */
	public void setCookie(Cookie cookie) {
		client.getCookieStore().clear();
		addCookie(cookie);
	}

	// Stores the normalized JSON in response; the returned object is always null
	public <T> T parseURL(Context context, String url, Class<T> classOfT) {
		newRequest(url);

		T object = null;

		// On any failure response is null, so no earlier body is taken for this one.
		try {
			execute(context, RequestMethod.GET);
			String stringResponse = getResponse();
			// A top-level array is first wrapped in an object, then " \"\"" values become null:
			// [{"a": ""}] becomes {"response": [{"a": null}]}.
			String jsonData = fixNull(checkStructure(stringResponse));
			response = jsonData;
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		return object;
	}

    /**
     * Throws when there is no active network or it is neither connected nor connecting. While it
     * is still connecting, it sleeps 500 ms and polls again, up to 10 times (about 5 seconds),
     * then returns even if not yet connected. A null ConnectivityManager skips the check.
     */
    public static void checkConnectivity(Context context) throws IOException {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = null;

        if (connMgr != null) {
            int i = 0;
            do {
                mNetworkInfo = connMgr.getActiveNetworkInfo();
                if (mNetworkInfo == null || !mNetworkInfo.isConnectedOrConnecting()) {
                    throw new IOException("No connection to the Internet");
                }
                // still connecting: wait and poll again, up to 10 times
                if (!mNetworkInfo.isConnected()) {
                    mNetworkInfo = null;
                    i++;
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                }
            } while (mNetworkInfo == null && i < 10);
        }
    }

	/**
	 * Returns the open body stream, which the caller must close to release the connection; it
	 * returns null when the body is absent or discarded under onlyTextOrHtml. Parameters and added
	 * headers are not used.
	 */
	public InputStream getStream(Context context, String url) throws IOException {
		HttpResponse httpResponse;

		HttpGet request = new HttpGet(url);
		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("User-Agent", getUserAgent(context));

		checkConnectivity(context);

		httpResponse = client.execute(request);
		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		// redirects are not followed automatically, so follow one 302 here
		if (responseCode == 302) {
			if (httpResponse.getEntity() != null)
				httpResponse.getEntity().consumeContent(); // gives the first connection back
			HttpGet requestAfter302 = new HttpGet(httpResponse.getLastHeader("Location").getValue());
			requestAfter302.addHeader("Accept-Encoding", "gzip");
			requestAfter302.addHeader("User-Agent", getUserAgent(context));
			httpResponse = client.execute(requestAfter302);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();
		}

		Header contentEncoding = httpResponse.getEntity().getContentEncoding();
		if (contentEncoding != null) {
			for (HeaderElement element : contentEncoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					httpResponse.setEntity(new InflatingEntity(httpResponse.getEntity()));
					break;
				}
			}
		}

		HttpEntity entity = httpResponse.getEntity();

		setContentType(httpResponse.getEntity().getContentType().getValue());

		InputStream is = null;
		if (entity != null) {
			if (contentType.contains("text") || contentType.contains("html") || onlyTextOrHtml == null || !onlyTextOrHtml) {
				is = entity.getContent();
			} else entity.consumeContent();
		}
		return is;
	}

	/**
	 * If the first non-blank character is "[", wraps the text as {"response": ...}. Empty input
	 * throws inside substring and null input throws on trim; both are caught, reported and
	 * returned unchanged.
	 */
	public static String checkStructure(String r) {
		try {
			if (r.trim().substring(0, 1).equals("["))
				r = "{\"response\": ".concat(r).concat("}");
		} catch (Exception e) {
			ErrorAgent.reportError(e, null);
			e.printStackTrace();
		}
		return r;
	}

	public static String fixNull(String r) {
		try {
			// Only matches a space before the quotes: {"a": ""} becomes {"a": null}, but {"a":""}
			// stays as it is. Null input is caught and returned as null.
			r = r.replace(" \"\"", " null");
		} catch (Exception e) {
			ErrorAgent.reportError(e, null);
			e.printStackTrace();
		}
		return r;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setOnlyTextOrHtml(Boolean onlyTextOrHtml) {
		this.onlyTextOrHtml = onlyTextOrHtml;
	}

	public Boolean getOnlyTextOrHtml() {
		return onlyTextOrHtml;
	}
	
	/**
	 * Kept until replaced, so every later POST and PUT sends this entity instead of form
	 * parameters.
	 */
	public void setCustomEntity(BasicHttpEntity entity) {
		customEntity = entity;
	}

	/**
	 * The HttpClient HttpDelete class cannot carry an entity, so this request type lets DELETE
	 * send a form body.
	 */
	private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public static final String METHOD_NAME = "DELETE";

		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDeleteWithBody(final String uri) {
			super();
			// URI.create throws IllegalArgumentException on a malformed URL, before any network
			// check.
			setURI(URI.create(uri));
		}
	}

	/**
	 * Set only when the redirect handler sees a 302, and never cleared between requests.
	 */
	public String getRedirectUri() {
		return redirectUri;
	}

}
