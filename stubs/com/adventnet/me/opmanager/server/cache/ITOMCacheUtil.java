// Stand-in for the maker's ITOMCacheUtil: named in-memory caches of the server.
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

  private static ITOMCacheUtil cacheUtil = new ITOMCacheUtil();
  private final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<>();

  public static ITOMCacheUtil getInstance() {
    return cacheUtil;
  }

  private Map<String, Object> cache(String name) {
    return caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
  }

  public void put(String cacheName, String key, Object value) {
    cache(cacheName).put(key, value);
  }

  public Object get(String cacheName, String key) {
    return cache(cacheName).get(key);
  }

  public Object remove(String cacheName, String key) {
    return cache(cacheName).remove(key);
  }
}
