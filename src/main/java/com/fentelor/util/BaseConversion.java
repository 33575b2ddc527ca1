package com.fentelor.util;

/**
 * Text encodings of binary data and strings used by NVPString, VsBinary and VsProperties.
 */
public class BaseConversion {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Encodes the bytes as Base64 text. A null array gives an empty string.
	 */
	public static String Base64Recode(byte[] data) {
		if (data == null)
			return "";
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Encodes the bytes as hex text, two characters a byte. A null array gives an empty string.
	 */
	public static String HascRecode(byte[] data) {
		if (data == null)
			return "";
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Escapes the characters that XML text and attribute values cannot hold as they are.
	 */
	public static String XMLRecode(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
