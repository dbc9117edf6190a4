/*
 * Declares an empty class with no fields or methods.
 */
package org.fenrivex.utils;

public class DBUtil {
}
