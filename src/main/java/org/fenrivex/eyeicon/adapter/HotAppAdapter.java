/*
 * Declares an empty public class with no fields or methods.
 */
package org.fenrivex.eyeicon.adapter;

public class HotAppAdapter {
}
