/*
 * An empty public class with no fields or methods.
 */
package com.quaratra.griffin;

public class PlatformKochava {
}
