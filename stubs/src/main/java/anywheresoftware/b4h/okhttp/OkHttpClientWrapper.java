// Stand-in for the B4A runtime class anywheresoftware.b4h.okhttp.OkHttpClientWrapper (the OkHttp
// based HTTP client of B4A, with its nested OkHttpRequest and OkHttpResponse), written from this
// project's callers (httpjob / httputils2service, and rboxapp through httpjob's _getrequest() and
// _response). It runs the requests on OkHttp 3.14.9, over HTTPS with the JVM's default trust store
// (javax.net.ssl.trustStore when set), saves each response body into a file, and raises
// <eventname>_responsesuccess(response, taskid) or
// <eventname>_responseerror(response, reason, statuscode, taskid) on the caller's BA, on the main looper.
package anywheresoftware.b4h.okhttp;

import anywheresoftware.b4a.BA;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpClientWrapper {
	/** Status code reported when no response arrived (connection refused, timeout, TLS failure...). */
	public static final int NO_RESPONSE = -1;
	/** Longest error body (in bytes) that is read into the error reason. */
	private static final int MAX_REASON_BYTES = 64 * 1024;

	private OkHttpClient client;
	private String eventName;

	/** Builds the client. Events are raised as eventName_responsesuccess / eventName_responseerror. */
	public void Initialize(String EventName) throws Exception {
		eventName = EventName.toLowerCase(Locale.ROOT);
		X509TrustManager tm = defaultTrustManager();
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { tm }, null);
		// daemon threads: an idle client does not keep the process (or a host JVM) alive
		java.util.concurrent.ThreadPoolExecutor pool = new java.util.concurrent.ThreadPoolExecutor(0, Integer.MAX_VALUE,
				60, TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<Runnable>(),
				new java.util.concurrent.ThreadFactory() {
					private int n;

					@Override
					public synchronized Thread newThread(Runnable r) {
						Thread t = new Thread(r, "OkHttpClientWrapper " + (++n));
						t.setDaemon(true);
						return t;
					}
				});
		client = new OkHttpClient.Builder()
				.dispatcher(new okhttp3.Dispatcher(pool))
				.sslSocketFactory(ssl.getSocketFactory(), tm)
				.followRedirects(true)
				.followSslRedirects(true)
				.build();
	}

	public boolean IsInitialized() {
		return client != null;
	}

	/**
	 * The JVM's default trust: the key store named by javax.net.ssl.trustStore when that property
	 * names a file (as the build sets it), otherwise the platform's default CA store.
	 */
	private static X509TrustManager defaultTrustManager() throws Exception {
		KeyStore ks = null;
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path != null && path.length() > 0 && !path.equals("NONE") && new java.io.File(path).isFile()) {
			String type = System.getProperty("javax.net.ssl.trustStoreType");
			if (type == null || type.length() == 0)
				type = path.toLowerCase(Locale.ROOT).endsWith(".p12") || path.toLowerCase(Locale.ROOT).endsWith(".pfx")
						? "PKCS12" : KeyStore.getDefaultType();
			String pass = System.getProperty("javax.net.ssl.trustStorePassword");
			ks = KeyStore.getInstance(type);
			InputStream in = new FileInputStream(path);
			try {
				ks.load(in, pass == null ? null : pass.toCharArray());
			} finally {
				in.close();
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		for (TrustManager t : tmf.getTrustManagers()) {
			if (t instanceof X509TrustManager)
				return (X509TrustManager) t;
		}
		throw new IllegalStateException("No X509TrustManager in the default TrustManagerFactory");
	}

	/**
	 * Sends request in the background. The response body is written to the file dir/fileName
	 * (replacing it; empty for HEAD). When done, raises on ba (on the main looper):
	 * eventname_responsesuccess(OkHttpResponse, taskId) for a 2xx status, otherwise
	 * eventname_responseerror(OkHttpResponse, reason, statusCode, taskId), where reason is the
	 * error body text (or the status line) and statusCode is -1 if no response arrived.
	 */
	public boolean Execute(final BA ba, OkHttpRequest request, final int TaskId, String dir, String fileName) throws Exception {
		if (client == null)
			throw new IllegalStateException("OkHttpClientWrapper is not initialized");
		if (ba == null)
			throw new IllegalArgumentException("Execute needs the BA that gets the events");
		final Request req = request.build();
		final java.io.File out = new java.io.File(dir, fileName);
		long t = request.getTimeout();
		OkHttpClient c = client.newBuilder()
				.connectTimeout(t, TimeUnit.MILLISECONDS)
				.readTimeout(t, TimeUnit.MILLISECONDS)
				.writeTimeout(t, TimeUnit.MILLISECONDS)
				.build();
		c.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				raiseError(ba, new OkHttpResponse(), describe(e), NO_RESPONSE, TaskId);
			}

			@Override
			public void onResponse(Call call, Response response) {
				OkHttpResponse r = new OkHttpResponse(response);
				try {
					saveBody(response, out);
				} catch (IOException e) {
					raiseError(ba, r, describe(e), r.getStatusCode(), TaskId);
					return;
				} finally {
					response.close();
				}
				if (response.isSuccessful()) {
					ba.raiseEventFromUI(OkHttpClientWrapper.this, eventName + "_responsesuccess", r, TaskId);
				} else {
					String reason = readReason(out);
					if (reason.length() == 0)
						reason = (r.getStatusCode() + " " + r.getStatusMessage()).trim();
					raiseError(ba, r, reason, r.getStatusCode(), TaskId);
				}
			}
		});
		return true;
	}

	private void raiseError(BA ba, OkHttpResponse r, String reason, int statusCode, int taskId) {
		ba.raiseEventFromUI(this, eventName + "_responseerror", r, reason, statusCode, taskId);
	}

	private static String describe(IOException e) {
		return e.getMessage() == null ? e.toString() : e.getClass().getSimpleName() + ": " + e.getMessage();
	}

	/** Writes the body to out (an empty file when there is none). */
	private static void saveBody(Response response, java.io.File out) throws IOException {
		java.io.File parent = out.getParentFile();
		if (parent != null && !parent.isDirectory())
			parent.mkdirs();
		OutputStream os = new FileOutputStream(out, false);
		try {
			ResponseBody body = response.body();
			if (body != null) {
				InputStream in = body.byteStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					os.write(buf, 0, n);
			}
		} finally {
			os.close();
		}
	}

	private static String readReason(java.io.File f) {
		try {
			InputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[(int) Math.min(f.length(), MAX_REASON_BYTES)];
				int off = 0, n;
				while (off < buf.length && (n = in.read(buf, off, buf.length - off)) != -1)
					off += n;
				return new String(buf, 0, off, StandardCharsets.UTF_8).trim();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/** A request: method, URL, headers, body and timeout. Built by httpjob, adjusted by its callers. */
	public static class OkHttpRequest {
		/** Default timeout of a request, in milliseconds. */
		public static final int DEFAULT_TIMEOUT = 30000;
		private String method;
		private String url;
		private byte[] data;
		private String contentType;
		private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		private int timeout = DEFAULT_TIMEOUT;

		private void init(String method, String url, byte[] data) {
			// parsed now so that a bad URL fails at the call that gives it
			okhttp3.HttpUrl.get(url);
			this.method = method;
			this.url = url;
			this.data = data;
			this.contentType = null;
			headers.clear();
		}

		public void InitializeGet(String URL) {
			init("GET", URL, null);
		}

		public void InitializeHead(String URL) {
			init("HEAD", URL, null);
		}

		/** A POST with the given body bytes. */
		public void InitializePost2(String URL, byte[] Data) {
			init("POST", URL, Data == null ? new byte[0] : Data);
		}

		/** Sets (replaces) a request header. */
		public void SetHeader(String Name, String Value) {
			headers.put(Name, Value);
		}

		/** The Content-Type of the body of a POST. */
		public void SetContentType(String ContentType) {
			contentType = ContentType;
		}

		/** Connect, read and write timeout, in milliseconds. */
		public void setTimeout(int Timeout) {
			timeout = Timeout;
		}

		public int getTimeout() {
			return timeout;
		}

		Request build() {
			if (method == null)
				throw new IllegalStateException("OkHttpRequest is not initialized");
			Request.Builder b = new Request.Builder().url(url);
			for (java.util.Map.Entry<String, String> e : headers.entrySet())
				b.header(e.getKey(), e.getValue());
			if (method.equals("POST"))
				b.post(RequestBody.create(contentType == null ? null : MediaType.parse(contentType), data));
			else if (method.equals("HEAD"))
				b.head();
			else
				b.get();
			return b.build();
		}
	}

	/**
	 * What came back: status, headers and the Content-Length. A request that got no response
	 * has status -1, content length -1 and no headers.
	 */
	public static class OkHttpResponse {
		private final int statusCode;
		private final String statusMessage;
		private final long contentLength;
		/** header name in lower case -> its values, in order */
		private final LinkedHashMap<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

		/** A response that has not arrived (or never did): status -1. */
		public OkHttpResponse() {
			statusCode = NO_RESPONSE;
			statusMessage = "";
			contentLength = -1;
		}

		OkHttpResponse(Response response) {
			statusCode = response.code();
			statusMessage = response.message() == null ? "" : response.message();
			Headers h = response.headers();
			for (int i = 0; i < h.size(); i++) {
				String name = h.name(i).toLowerCase(Locale.ROOT);
				List<String> l = headers.get(name);
				if (l == null) {
					l = new ArrayList<String>();
					headers.put(name, l);
				}
				l.add(h.value(i));
			}
			long cl = -1;
			String v = h.get("Content-Length");
			if (v != null) {
				try {
					cl = Long.parseLong(v.trim());
				} catch (NumberFormatException e) {
					cl = -1;
				}
			}
			contentLength = cl;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/** The reason phrase of the status line (e.g. "Not Found"); empty if none. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** The Content-Length header, or -1 when the response did not give one. */
		public long getContentLength() {
			return contentLength;
		}

		/**
		 * The headers as a Map: key = header name in lower case (e.g. "date"), value = a list of its
		 * values (its string form is "[value1, value2]").
		 */
		public anywheresoftware.b4a.objects.collections.Map GetHeaders() {
			anywheresoftware.b4a.objects.collections.Map m = new anywheresoftware.b4a.objects.collections.Map();
			m.Initialize();
			for (java.util.Map.Entry<String, List<String>> e : headers.entrySet())
				m.Put(e.getKey(), new ArrayList<String>(e.getValue()));
			return m;
		}
	}
}
