package com.jalleria.realweb;

import com.jalleria.comms.dda.DDAConnectionSpec;
import com.jalleria.comms.dda.DDATcp;
import com.jalleria.reality.util.Properties;

import java.io.IOException;

/**
 * The connection settings of one section of reality.properties (keys SECTION.host,
 * SECTION.port, SECTION.database, SECTION.user, SECTION.account, SECTION.persistent,
 * SECTION.timeout, SECTION.timeoutPage, SECTION.loginPage, SECTION.loginFailed,
 * SECTION.onConnect and SECTION.onDisconnect).
 */
public class RwDatabase extends DDAConnectionSpec {

	public boolean persistent;			// one connection per session, not pooled
	public int timeout = 600;			// seconds
	public String timeoutPage = "";
	public String loginPage = "";
	public String loginFailed = "";
	public String onConnect = "";		// subroutine called on connection
	public String onDisconnect = "";	// subroutine called on disconnection
	public boolean noUser;				// no user in the settings: login from the form
	public boolean noAccount;			// no account in the settings

	private static Properties properties;

	/**
	 * @return a new object holding the settings of section
	 * @throws RealWebException when the section has no host
	 */
	public static synchronized RwDatabase getIniVars(String section) throws IOException {
		if (properties == null)
			properties = new Properties();
		RwDatabase spec = new RwDatabase();
		spec.host = properties.getProperty(section + ".host");
		if (spec.host == null)
			throw new RealWebException("section " + RealWeb.htmlEncode(section) + " not found in reality.properties");
		spec.port = Integer.parseInt(value(section, "port", String.valueOf(DDATcp.DEFAULT_PORT)));
		spec.database = value(section, "database", "");
		spec.noUser = properties.getProperty(section + ".user") == null;
		spec.user = value(section, "user", "");
		spec.noAccount = properties.getProperty(section + ".account") == null;
		spec.account = value(section, "account", "");
		spec.persistent = value(section, "persistent", "false").equalsIgnoreCase("true");
		spec.timeout = Integer.parseInt(value(section, "timeout", String.valueOf(spec.timeout)));
		spec.timeoutPage = value(section, "timeoutPage", "");
		spec.loginPage = value(section, "loginPage", "");
		spec.loginFailed = value(section, "loginFailed", "");
		spec.onConnect = value(section, "onConnect", "");
		spec.onDisconnect = value(section, "onDisconnect", "");
		return spec;
	}

	private static String value(String section, String key, String defaultValue) {
		return properties.getProperty(section + "." + key, defaultValue).trim();
	}

	/**
	 * Drops the loaded settings; the next getIniVars loads them again.
	 */
	public static synchronized void destroy() {
		properties = null;
	}
}
