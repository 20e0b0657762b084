package com.pelsavio.socialprivacyscanner.register;

/**
 * <code>GCMCommonUtilities</code> is a utility class that defines the global variables
 * for GCM register
 */

public final class GCMCommonUtilities {
  
    /**
     * Tag used on log messages.
     */
    public static final String LOG_TAG = "FPSAGCMClient";

    /**
     * Registration extra.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * App server URL in TMPN
     */
    public static String SERVER_URL = "";

    /**
     * App sender ID
     */
    public static String SENDER_ID = "";

    /**
     * Prepended to the SHA-1 hash-key input in TMPNServerUtilities.register, so it must match the
     * value the server uses.
     */
    public static final String Salt = "SALT_PLACEHOLDER";

    /**
     * Prefixes the IMEI before hashing into UniqueID, and is also sent as its own field.
     */
    public static final String PID = "FP10";
    
    public static final String PNServiceID = "150";
    
	public static final String UPDATE_PATTERN = "UPDATEPATTERN";
}
