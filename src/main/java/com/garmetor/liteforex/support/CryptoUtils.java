package com.garmetor.liteforex.support;

import android.util.Base64;

import com.garmetor.liteforex.models.DecodedValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * md5 hashes, and DES with a key string for the values the app keeps: Base64 text in and out.
 * Any failure, a wrong key among them, gives a DecodedValue that is not valid.
 */
public class CryptoUtils
{
	public static String md5(String text)
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : digest(text))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static byte[] digest(String text)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The DES key is made from the md5 of the whole key string.
	 */
	private static Cipher cipher(int mode, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(digest(key))));
		return cipher;
	}

	public static DecodedValue encryptDes(String text, String key)
	{
		DecodedValue result = new DecodedValue();
		try
		{
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			result.value = Base64.encodeToString(encrypted, Base64.NO_WRAP);
			result.valid = true;
		}
		catch(Exception e)
		{
			AppUtils.logLine("[Crypto]: encrypt fail");
		}
		return result;
	}

	public static DecodedValue decryptDes(String text, String key)
	{
		DecodedValue result = new DecodedValue();
		try
		{
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
			result.value = new String(decrypted, StandardCharsets.UTF_8);
			result.valid = true;
		}
		catch(Exception e)
		{
			AppUtils.logLine("[Crypto]: decrypt fail");
		}
		return result;
	}
}
