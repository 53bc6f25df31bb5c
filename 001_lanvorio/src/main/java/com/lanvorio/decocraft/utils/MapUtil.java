/*
 * Map helpers.
 */
package com.lanvorio.decocraft.utils;

import java.util.Map;
import java.util.TreeMap;

public final class MapUtil {

	private MapUtil() {}

	/** A copy of the map, iterated in the natural order of its keys. */
	public static <K extends Comparable<? super K>, V> Map<K, V> sortByKey(Map<K, V> map) {
		return new TreeMap<>(map);
	}
}
