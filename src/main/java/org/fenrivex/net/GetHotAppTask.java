/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package org.fenrivex.net;

public class GetHotAppTask {
}
