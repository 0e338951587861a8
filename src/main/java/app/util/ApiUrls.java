/*
 * Builds the token and balance endpoint URLs by appending fixed paths to a base read once from
 * SessionStore at class load.
 */
package app.util;

import app.session.SessionStore;

public class ApiUrls {

	private static String baseUrl = SessionStore.getTerminalId();

	public static String getTokenUrl(){
		String url = baseUrl.concat("/api/oauth/token");
		return url;
	}

	public static String getBalanceUrl(){
		String url = baseUrl.concat("/tapcash/updatebalance");
		return url;
	}
}
