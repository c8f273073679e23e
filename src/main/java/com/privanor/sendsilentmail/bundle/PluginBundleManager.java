package com.privanor.sendsilentmail.bundle;

import android.os.Bundle;

/**
 * Class for managing the contents of a {@code com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE} for this plug-in.
 */
public final class PluginBundleManager {
    /**
     * Type: {@code String}.
     */
    public static final String BUNDLE_EXTRA_STRING_MESSAGE = "com.yourcompany.yourapp.extra.STRING_MESSAGE";//$NON-NLS-1$

    public static final String BUNDLE_EXTRA_MAILUSER = "sampleuser";
    public static final String BUNDLE_EXTRA_MAILPWD = "pwd";
    public static final String BUNDLE_EXTRA_MAILSRV = "smtp.google.com";
    public static final String BUNDLE_EXTRA_MAILREC = "sampleuser@mail.example";

    /**
     * Type: {@code int}.
     */
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "com.yourcompany.yourcondition.extra.INT_VERSION_CODE";//$NON-NLS-1$

    /**
     * Method to verify the content of the bundle are correct.
     * <p>
     * This method will not mutate {@code bundle}.
     *
     * @param bundle bundle to verify. May be null, which will always return
     *               false.
     * @return true if the Bundle is valid, false if the bundle is invalid.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }

        if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE)) {
            return false;
        }

        if (bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0) !=
                bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1)) {
            return false;
        }

        return true;

    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private PluginBundleManager() {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }
}
