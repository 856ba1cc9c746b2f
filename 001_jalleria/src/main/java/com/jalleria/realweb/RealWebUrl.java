package com.jalleria.realweb;

import javax.servlet.http.HttpServletRequest;

/**
 * A RealWeb request path: /SECTION/COMMAND/page, where the command may hold
 * several parts (/SECTION/A/B/page gives command A/B). Missing parts are "".
 */
public class RealWebUrl {

	public String section = "";
	public String command = "";
	public String page = "";
	public boolean debug;		// the request has a __debug parameter
	public int reqNo;

	public RealWebUrl(HttpServletRequest req) {
		this(req, 0);
	}

	public RealWebUrl(HttpServletRequest req, int reqNo) {
		this.reqNo = reqNo;
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		if (path.startsWith("/"))
			path = path.substring(1);
		int first = path.indexOf('/');
		int last = path.lastIndexOf('/');
		if (first < 0) {
			section = path;
		} else {
			section = path.substring(0, first);
			if (last > first)
				command = path.substring(first + 1, last);
			page = path.substring(last + 1);
		}
		debug = req.getParameterValues("__debug") != null;
	}

	public RealWebUrl(String section) {
		this.section = section;
	}
}
