package com.alnovik.checkme.util;

import java.util.StringTokenizer;

public class TokenUtil
{
	/**
	 * Returns the last space-separated token of the string.
	 * @param msg
	 * @return
	 */
	public static String lastToken(String msg)
	{
		// With no tokens, as in an empty or all-space string, msg comes back unchanged.
		StringTokenizer token = new StringTokenizer(msg, " ");
		while (token.hasMoreElements())
		{
			msg = token.nextToken();
		}
		return msg;
	}
}
