package com.telrevia.heliokb.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads and downloads files by URL (http, https or file).
 */
public class WebFileReader {

	/** Connect and read timeout in milliseconds. */
	public static int connTimeout = 30000;

	/**
	 * Nothing to set up: https uses the JVM's own certificate and host name checks and its trust
	 * store.
	 */
	public static void setup() {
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
