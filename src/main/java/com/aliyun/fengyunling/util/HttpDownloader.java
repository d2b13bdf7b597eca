/*
 * Both public calls share one request path. A null payload means GET, and a non-null payload is
 * sent as a UTF-8 form POST. The response body is read fully and returned as UTF-8 text.
 */
package com.aliyun.fengyunling.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <http 请求>，失败时返回空字符串
 */
public class HttpDownloader {

	/**
	 * GET请求，返回内容文本
	 */
	public String download(String urlStr) {
		return request(urlStr, null);
	}

	/**
	 * POST表单，返回内容文本
	 */
	public String postform(String urlStr, String payload) {
		return request(urlStr, payload);
	}

	private String request(String urlStr, String payload) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			// Ten-second connect and read limits bound how long a caller can block on one request.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (payload != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(payload.getBytes("UTF-8"));
				os.close();
			}
			// getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx answer
			// lands in the catch just as a network failure does.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			// An empty body and a failed request both come back as "", so callers see the same
			// value for either.
			Log.e("HttpDownloader", "request " + urlStr + " error", e);
			return "";
		} finally {
			// Disconnecting in finally releases the connection on the success path and the failure
			// path alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
