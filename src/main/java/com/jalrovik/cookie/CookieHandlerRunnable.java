/*
 * Asks the REST client to refresh the authentication token whenever a kept cookie is close to
 * expiring, using CookieManager to decide.
 */
package com.jalrovik.cookie;

import com.jalrovik.restclient.RestWebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scheduled every minute: refreshes the authentication token before its cookie expires.
 */
@Component
public class CookieHandlerRunnable implements Runnable {

	/**
	 * 2 × 60 × 1000 = 120000 ms. With a cookie 90 s from expiry a run refreshes, while at 150 s it
	 * waits for a later run.
	 */
	private static final long REFRESH_BEFORE_EXPIRY_MILLISECONDS = 2 * 60 * 1000L;

	@Autowired
	private CookieManager cookieManager;

	@Autowired
	private RestWebClient restWebClient;

	@Override
	public void run() {
		if (cookieManager.isExpiringWithin(REFRESH_BEFORE_EXPIRY_MILLISECONDS)) {
			restWebClient.refreshToken();
		}
	}
}
