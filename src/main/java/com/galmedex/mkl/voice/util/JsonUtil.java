/*
 * Thin helpers over fastjson that turn JSON text into a HashMap, a list of HashMaps or a single
 * value, returning "" or null instead of throwing.
 */
package com.galmedex.mkl.voice.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;

public class JsonUtil {
	public static String getJsonValue(String html,String keyname)
	{
		String value="";
		 try {
			 HashMap m=JSON.parseObject(html, HashMap.class);  
			 // WebTools.show turns a missing key or the text "null" into an empty string.
			 value=WebTools.show(m.get(keyname));
		}catch(Exception ex)
		{
			
		}
		 return value;
	}
	public static List<HashMap> getJsonList(String html)
	{
		List<HashMap> list=null;
		try {
			list=JSON.parseArray(html, HashMap.class);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	public static HashMap getJsonMapByKey(String html,String keyname)
	{
		HashMap hashmap=null;
		try {
			 // Reads the key's value as text and parses that text again, so an absent key hands an
			 // empty string to the inner parse.
			 hashmap=JSON.parseObject(getJsonValue(html,keyname), HashMap.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashmap;
	}
	public static List<HashMap> getJsonListByKey(String html,String keyname)
	{
		List<HashMap> list=null;
		try {
			list=JSON.parseArray(getJsonValue(html,keyname), HashMap.class);			
		} catch (Exception e) {
		}
		return list;
	}
}
