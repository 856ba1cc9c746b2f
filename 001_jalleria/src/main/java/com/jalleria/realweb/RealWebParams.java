package com.jalleria.realweb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request, response and URL of one RealWeb request, with its connection id.
 */
class RealWebParams {

	HttpServletRequest req;
	HttpServletResponse res;
	RealWebUrl URL;
	String connectionId;

	RealWebParams(HttpServletRequest req, HttpServletResponse res, RealWebUrl URL) {
		this.req = req;
		this.res = res;
		this.URL = URL;
	}
}
