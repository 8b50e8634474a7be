/*
 * Both static methods ignore their arguments and return fixed results, null and false; neither
 * reads the instance map.
 */
package com.solberel.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformArgs {
	
	private ConcurrentHashMap<String, Map<String, String>> arguments 
		= new ConcurrentHashMap<String, Map<String, String>>();
	
	public static Map<String, Object> getPlatformArgs(String user) {
		return null;
	}

	public static boolean addChildPlatform(String key, Map<String, Object> value) {
		return false;
	}
	
}
