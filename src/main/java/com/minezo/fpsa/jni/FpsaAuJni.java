package com.minezo.fpsa.jni;

import android.util.Log;

/**
 * This class includes function for AU JNI.
 */
public class FpsaAuJni {
    private static final String LOG_TAG = FpsaAuJni.class.getSimpleName();

    private static String errorMessage;
    public static int resultVer;
    public static int patternSize;
    /**
     * Send error message to outside.
     *
     * @param [errorMessage] Error message.
     * @param [result] Result version.
     */
    public static void cb_tmmsGetUpdateMessage(String errorMessage, int result) {
        Log.i(LOG_TAG, "[AU_JNI_CB] cb_tmmsGetUpdateMessage errorMessage = " + errorMessage
                + " result version = " + result);
        FpsaAuJni.errorMessage = errorMessage;
        resultVer = result;
    }

    /**
     * Send pattern size to outside.
     *
     * @param [totalSize] pattern size.
     */
    public static void cb_tmmsGetPatternTotalSize(int totalSize) {
        Log.i(LOG_TAG, "[AU_JNI_CB] cb_tmmsGetPatternTotalSize totalSize = " + totalSize);
        FpsaAuJni.patternSize = totalSize;
    }

    /**
     * AU update info function.
     *
     * @param [proxy] Proxy host.
     * @param [port] Proxy port.
     * @param [proxyUsername] Proxy user name.
     * @param [proxyPassword] Proxy password.
     * @param [proxyFlag] Proxy flag.
     * @param [auAddress] AU server address.
     * @param [oldVersion] Build number of the local pattern.
     * @param [patternPath] Pattern path.
     * @param [auPath] AU path.
     * @return Result code of update API
     */
    public static native int getUpdateInfo(String proxy, int port, String proxyUsername, String proxyPassword, int proxyFlag, String auAddress, int oldVersion, String patternPath, String auPath);

    /**
     * AU update info function.
     *
     * @param [configPath] Config path.
     * @param [productType] Product type.
     * @param [language] Device language value.
     * @param [country] Device country value.
     * @param [platform] Underline running platform.
     * @param [model] Device model.
     * @param [osVersion] OS version.
     * @param [appVersion] APK version.
     * @param [extra] Extra data.
     * @param [timeout] timeout.
     * @return Result code of update API
     */
    public static native int getProductUpdateInfo(String configPath, int productType, String language, String country, int platform, String model, String osVersion, String appVersion, String extra, int timeout);

    /**
     * AU update function.
     *
     * @param [proxy] Proxy host.
     * @param [port] Proxy port.
     * @param [proxyUsername] Proxy user name.
     * @param [proxyPassword] Proxy password.
     * @param [proxyFlag] Proxy flag.
     * @param [auAddress] AU server address.
     * @param [oldVersion] Build number of the local pattern.
     * @param [appVersion] APK version.
     * @param [patternPath] Pattern path.
     * @param [auPath] AU path.
     * @return Result code of update API
     */
    public static native int update(String proxy, int port, String proxyUsername, String proxyPassword, int proxyFlag, String auAddress, int oldVersion, String appVersion, String patternPath, String auPath);

    /**
     * AU update function.
     *
     * @param [configPath] Config path.
     * @param [productType] Product type.
     * @param [language] Device language.
     * @param [country] Device country.
     * @param [platform] Underline running platform.
     * @param [model] Device model.
     * @param [osVersion] OS version.
     * @param [appVersion] APK version.
     * @param [extra] Extra data.
     * @param [eulaPath] EULA path.
     * @param [timeout] timeout.
     * @return Result code of update API
     */
    public static native int updateProduct(String configPath, int productType, String language, String country, int platform, String model, String osVersion, String appVersion, String extra, String eulaPath, int timeout);

    /**
     * AU cancel update function.
     *
     * @return Result code of cancel update API
     */
    public static native int cancelUpdate();

    /**
     * AU cancel product update function.
     *
     * @return Result code of cancel update API
     */
    public static native int cancelProductUpdate();
}
