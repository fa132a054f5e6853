package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads and downloads files by URL (http, https or file).
 */
public class WebFileReader {

	/** Connect and read timeout in milliseconds. */
	public static int connTimeout = 30000;

	/**
	 * Accepts any server certificate and host name for https, as some data servers' certificates
	 * do not validate.
	 */
	public static void setup() {
		try {
			TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				public void checkClientTrusted(X509Certificate[] certs, String authType) { }
				public void checkServerTrusted(X509Certificate[] certs, String authType) { }
			} };
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAll, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An opened connection to url, or null if it cannot be opened.
	 */
	public static URLConnection getConnectionForHeader(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(connTimeout);
			conn.connect();
			return conn;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getContentType(String url) {
		URLConnection conn = getConnectionForHeader(url);
		if (conn == null)
			return null;
		try {
			return conn.getContentType();
		} finally {
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}
	}

	private static InputStream openStream(String url) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(connTimeout);
		if (conn instanceof HttpURLConnection) {
			int code = ((HttpURLConnection) conn).getResponseCode();
			if (code >= 400) {
				System.err.println("HTTP " + code + " for " + url);
				return null;
			}
		}
		return conn.getInputStream();
	}

	/**
	 * A reader on the contents of url, or null if the server answers with an error.
	 */
	public static BufferedReader getFileReader(String url) throws IOException {
		InputStream is = openStream(url);
		if (is == null)
			return null;
		return new BufferedReader(new InputStreamReader(is));
	}

	public static void downloadUrlToFile(String url, String localPath) throws IOException {
		InputStream is = openStream(url);
		if (is == null)
			throw new IOException("could not download " + url);
		try (InputStream in = is; FileOutputStream out = new FileOutputStream(localPath)) {
			in.transferTo(out);
		}
	}
}
