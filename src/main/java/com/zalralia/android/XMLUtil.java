package com.zalralia.android;

public class XMLUtil {
	/**
	 * Makes a field name or value safe inside XML text: &, <, >, " and ' become entities.
	 */
	public static String cleanString(String a_text) {
		return a_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
