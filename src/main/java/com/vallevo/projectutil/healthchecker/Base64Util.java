package com.vallevo.projectutil.healthchecker;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the HTTP Basic Authorization header.
 */
public class Base64Util {

	public static byte[] encode(String text) {
		return Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
	}
}
