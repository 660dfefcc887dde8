/*
 * Records when each cookie set by the server expires, from the Set-Cookie headers of responses,
 * and answers whether any of them expires soon. It is read from the scheduled refresh and written
 * from response handling.
 */
package com.jalrovik.cookie;

import com.jalrovik.log.LoggingHandler;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Keeps the cookies that the application server sets, with the time they expire.
 */
@Component
public class CookieManager {

	/**
	 * Keyed by cookie name, with the expiry as epoch milliseconds. The concurrent map lets updates
	 * and the scheduled check run on different threads.
	 */
	private final Map<String, Long> cookieExpiryTimes = new ConcurrentHashMap<>();

	private LoggingHandler logger = new LoggingHandler(getClass());

	public void updateCookies(HttpHeaders headers) {
		List<String> setCookieHeaders = headers.get(HttpHeaders.SET_COOKIE);
		// A response with no Set-Cookie header leaves the kept times unchanged.
		if (setCookieHeaders == null) {
			return;
		}
		for (String setCookieHeader : setCookieHeaders) {
			for (HttpCookie cookie : HttpCookie.parse(setCookieHeader)) {
				// Max-Age 0 deletes the cookie, so its time is dropped. A negative max age (no
				// lifetime given) falls through both branches and leaves any earlier entry
				// untouched.
				if (cookie.getMaxAge() == 0) {
					cookieExpiryTimes.remove(cookie.getName());
				} else if (cookie.getMaxAge() > 0) {
					// Max-Age=600 received at time T is stored as T + 600000.
					cookieExpiryTimes.put(cookie.getName(), System.currentTimeMillis() + cookie.getMaxAge() * 1000);
				}
				// The debug line is written for every parsed cookie, including removed ones and
				// those without a lifetime.
				logger.debug("Cookie " + cookie.getName() + " set to expire in " + cookie.getMaxAge() + " seconds");
			}
		}
	}

	/**
	 * @return true when a kept cookie expires within the given number of milliseconds
	 */
	public boolean isExpiringWithin(long milliseconds) {
		long limit = System.currentTimeMillis() + milliseconds;
		// An empty map gives false. Entries are not removed when their time passes, so a cookie
		// that has already expired keeps this returning true until a header replaces or deletes
		// it.
		return cookieExpiryTimes.values().stream().anyMatch(expiryTime -> expiryTime <= limit);
	}
}
