package com.eg;

/*
 * Reversible encryption of the strings the agent stores or sends (proxy password, posted lines):
 * each char is mixed with a key char and its position and written as four hex digits.
 */
public class EgCrypt {

	private static String key = "vm#Agent!7";
	private static String oldKey = "InsideView";

	public static String encrypt(String s) {
		return transform(s, key);
	}

	// deterministic: the receiver recognises a header by encrypting the one it expects
	public static String oldencrypt(String s) {
		return transform(s, oldKey);
	}

	// "" and "none" stand for no value and are left as they are
	public static String decrypt(String s) {
		if (s == null || s.length() == 0 || s.equals("none")) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length() / 4; i++) {
			int c = Integer.parseInt(s.substring(4 * i, 4 * i + 4), 16);
			sb.append((char) (c ^ mask(key, i)));
		}
		return sb.toString();
	}

	private static String transform(String s, String k) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			String hex = Integer.toHexString((s.charAt(i) ^ mask(k, i)) | 0x10000);
			sb.append(hex.substring(1));
		}
		return sb.toString();
	}

	private static int mask(String k, int i) {
		return (k.charAt(i % k.length()) * 31 + i * 7) & 0xffff;
	}
}
