/*
 * Declares an empty public class with no members.
 */
package com.quaratra.griffin;

public class Griffin {
}
