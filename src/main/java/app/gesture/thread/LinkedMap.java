package app.gesture.thread;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order.
 */
public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
}
