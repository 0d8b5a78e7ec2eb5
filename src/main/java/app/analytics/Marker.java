/*
 * Declares an empty public class with no members.
 */
package app.analytics;

public class Marker {
}
