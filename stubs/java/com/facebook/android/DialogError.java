/*
 * Stand-in for the Facebook SDK's DialogError (Facebook is not reachable here).
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
