/*
 * Decodes Base64 text into a UTF-8 string; blank input returns an empty string without calling the
 * decoder.
 */
package com.garmetor.liteforex.analytics;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextCodec
{
	public static String decodeBase64(String text)
	{
		if(text.trim().length() == 0)
			return "";
		byte[] bytes = Base64.decode(text, Base64.DEFAULT);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
