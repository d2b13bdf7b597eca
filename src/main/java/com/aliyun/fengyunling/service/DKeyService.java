/*
 * Computes the six-digit time-based code that both the code screen and the widget show. All state
 * is passed in, so the same arguments in the same window always give the same code, and any
 * failure surfaces as one IllegalStateException.
 */
package com.aliyun.fengyunling.service;

import android.content.Context;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 动态口令：30秒一个时间窗口
 */
public class DKeyService {

	private static final int WINDOW_SECONDS = 30;

	/**
	 * The 6-digit code of the window at device seconds + timeDiff: HMAC-SHA1 keyed with the session
	 * key over the bid followed by the window number as 8 big-endian bytes, truncated as RFC 4226
	 * says.
	 */
	public static String getOtp(Context context, String bid, String sessionKey, long timeDiff) {
		// Integer division groups token seconds into windows: seconds 30 through 59 all give
		// window 1.
		long window = (System.currentTimeMillis() / 1000 + timeDiff) / WINDOW_SECONDS;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(sessionKey.getBytes("UTF-8"), "HmacSHA1"));
			mac.update(bid.getBytes("UTF-8"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(window).array());
			// The low four bits of the last byte pick an offset from 0 to 15, so offset + 3 stays
			// inside the 20-byte SHA-1 output.
			int offset = hash[hash.length - 1] & 0xf;
			// Masking the top byte with 0x7f keeps the 31-bit value non-negative, so the modulo
			// below is never negative.
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			// %06d keeps leading zeros, so a remainder of 4321 shows as 004321.
			return String.format("%06d", binary % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException("OTP failed", e);
		}
	}
}
