package com.cydanix.android.func;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FuncStr {

	/**
	 * url中的文件名（去掉参数）
	 */
	public static String getUrlFileName(String url) {
		int q = url.indexOf('?');
		if (q >= 0)
			url = url.substring(0, q);
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 去掉空格、制表符、回车、换行
	 */
	public static String replaceBlank(String str) {
		return str.replaceAll("[ \t\r\n]", "");
	}
}
