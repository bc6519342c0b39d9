/*
 * Stand-in for the vendor's common cache helper (com.calveria.ab.common.utils), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.ab.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose entries are forgotten a fixed time after they were computed.
 */
public class ExpiringCache {

	private final long timeToLive;

	private final Map<Object, Object> values = new HashMap<Object, Object>();

	private final Map<Object, Long> expiries = new HashMap<Object, Long>();

	/**
	 * @param timeToLive how long an entry is kept, in milliseconds
	 */
	public ExpiringCache(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * A look-up that computes and stores the value when the cache has none (or only an expired
	 * one) for the key.
	 *
	 * @param <V> the type of the value
	 */
	public static abstract class EvalWhenMissing<V> {

		/**
		 * @return the key of the value
		 */
		public abstract Object key();

		/**
		 * @return the value, computed anew
		 */
		public abstract V value();

		/**
		 * Returns the cached value of {@link #key()}, computing it with {@link #value()} when it is
		 * missing or expired.
		 *
		 * @param cache the cache
		 * @return the value
		 */
		public Object getFrom(ExpiringCache cache) {
			Object key = key();
			long now = System.currentTimeMillis();
			synchronized (cache) {
				Long expiry = cache.expiries.get(key);
				if (expiry != null && expiry.longValue() > now) {
					return cache.values.get(key);
				}
			}
			V computed = value();
			synchronized (cache) {
				cache.values.put(key, computed);
				cache.expiries.put(key, Long.valueOf(System.currentTimeMillis() + cache.timeToLive));
			}
			return computed;
		}
	}
}
