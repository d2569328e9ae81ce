package cn.privadex.weibo.cache;

import java.util.HashMap;

/**
 * Process-wide store of the account data the adapters show: "ADAPTER_CACHE_PATHS" and
 * "ADAPTER_CACHE_ACCOUNTS".
 */
public class AdapterCache {
	private static AdapterCache instance;
	private HashMap<String, Object> cache = new HashMap<String, Object>();

	public static synchronized AdapterCache getInstance() {
		if (instance == null) {
			instance = new AdapterCache();
		}
		return instance;
	}

	public synchronized void put(String key, Object value) {
		cache.put(key, value);
	}

	public synchronized Object get(String key) {
		return cache.get(key);
	}

	public synchronized void remove(String key) {
		cache.remove(key);
	}
}
