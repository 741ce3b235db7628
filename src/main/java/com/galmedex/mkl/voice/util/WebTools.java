/*
 * Null-tolerant display and number parsing helpers.
 */
package com.galmedex.mkl.voice.util;

public class WebTools {
	public static String show(Object o)
	{
		// o.equals("null") holds only when o is the String "null", which also maps to "".
		if(o==null||o.equals("null"))
			return "";
		else
			return o.toString();
	}
	/**
	 * Strings as long as len or longer are cut and marked: "abcd" with len 4 gives "abcd...",
	 * "abc" stays "abc".
	 */
	public static String show(Object o,int len)
	{
		if(o==null||o.equals("null"))
			return "";
		else if(o.toString().length()<len)
			return o.toString();
		else
			return o.toString().substring(0, len)+"...";
	}
	public static String showEx(Object o)
	{
		if(o==null||o.equals("null"))
			return "";
		else
			return o.toString();
	}
	/**
	 * Any failure, including null or "", gives 0, so "0" and bad input look the same.
	 */
	public static int paserInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	public static Integer paserInteger(String s)
	{
		return new Integer(paserInt(s));
	}
	public static double paserdouble(String s)
	{
		try
		{
			return Double.parseDouble(s);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	public static float paserfloat(String s)
	{
		try
		{
			return Float.parseFloat(s);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	public static Double paserDouble(String s)
	{
		return new Double(paserdouble(s));
	}
}
