package com.jalleria.reality.util;

import com.jalleria.util.Util;

import java.io.IOException;

/**
 * The settings in reality.properties, found in the directories of the classpath.
 */
public class Properties extends java.util.Properties {

	public Properties() throws IOException {
		putAll(Util.loadPropertyFile("reality.properties"));
	}
}
