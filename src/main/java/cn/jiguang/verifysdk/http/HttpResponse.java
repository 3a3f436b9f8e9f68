/*
 * Holds what one request produced as filled in by HttpUtils: the body text, the HTTP status or a
 * local error code, and the Expires and Cache-Control header values.
 */
package cn.jiguang.verifysdk.http;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
	private String requestUrl;
	private String responseBody; // 服务器返回的数据
	/**
	 * Stays -1 when no code is ever set.
	 */
	private int responseCode = -1;

	private Map<String, Object> responseHeaders;

	/**
	 * 是否从缓存机制中取出的数据
	 */
	private boolean cached;
	private boolean closed;
	private int retryCount;

	public HttpResponse(String requestUrl) {
		this.requestUrl = requestUrl;
		this.retryCount = 0;
		this.cached = false;
		this.closed = false;
		responseHeaders = new HashMap<String, Object>();
	}

	/**
	 * Leaves requestUrl null and the flags and retry count at their false and zero defaults.
	 */
	public HttpResponse() {
		responseHeaders = new HashMap<String, Object>();
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * The value may be null when the server sent no such header; the map stores it as null.
	 */
	public void putHeader(String name, String value) {
		if (responseHeaders != null) {
			responseHeaders.put(name, value);
		}
	}

	@Override
	public String toString() {
		// Shows only body and code; URL, headers and flags are left out.
		return "HttpResponse{" + "responseBody='" + responseBody + '\''
				+ ", responseCode=" + responseCode + '}';
	}
}
