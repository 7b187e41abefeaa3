/* Stand-in for the Facebook SDK's FacebookError (a sign-in service that can't be had here). */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
