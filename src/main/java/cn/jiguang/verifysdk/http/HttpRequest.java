/*
 * Carries the settings that HttpUtils reads when it opens one connection: the URL, optional
 * connect and read timeouts, a header map and an optional Android Network to route the call
 * through.
 */
package cn.jiguang.verifysdk.http;

import android.net.Network;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	private String url;
	private int connectTimeout;
	private int readTimeout;
	private Map<String, String> headers;
	private Network network;

	public HttpRequest(String url) {
		this.url = url;
		// -1 marks a timeout as unset; applyRequestConfig applies only values of zero or more, so
		// the connection keeps its own default.
		this.connectTimeout = -1;
		this.readTimeout = -1;
		headers = new HashMap<String, String>();
	}

	public String getUrl() {
		return url;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * Negative values throw, so once a timeout is set it can never go back to the unset -1.
	 */
	public void setConnectTimeout(int millis) {
		if (millis < 0)
			throw new IllegalArgumentException("timeout can not be negative");
		this.connectTimeout = millis;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int millis) {
		if (millis < 0)
			throw new IllegalArgumentException("timeout can not be negative");
		this.readTimeout = millis;
	}

	/**
	 * Putting a name again replaces the earlier value; HashMap keys are case-sensitive, so
	 * "user-agent" and "User-Agent" would both be kept.
	 */
	public void addHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public void setUserAgent(String name) {
		this.headers.put("User-Agent", name);
	}

	/**
	 * Returns the live map, not a copy, so callers can add headers through it.
	 */
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public Network getNetwork() {
		return this.network;
	}
}
