/*
 * Stand-in for the Facebook SDK's FacebookError (Facebook is not reachable here).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
