package com.privanor.sendsilentmail.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Provides methods to clean a <code>Bundle</code> to reduce the risk of a
 * "Bad Bundle" exception.
 * <p>
 * A Bad Bundle exception occurs if the Android platform attempts to read a
 * Parcel where the data does not exactly match what was written.
 */
public final class BundleScrubber
{
    /**
     * Cleans the extras of an <code>Intent</code>.
     *
     * @see #scrub(android.os.Bundle)
     */
    public static boolean scrub(final Intent intent)
    {
        if (null == intent)
        {
            return false;
        }

        return scrub(intent.getExtras());
    }

    /**
     * Cleans a <code>Bundle</code> to ensure that it can be read. If an error
     * is encountered, the bundle's extras are removed.
     *
     * @return true if the bundle had to be cleared.
     */
    public static boolean scrub(final Bundle bundle)
    {
        if (null != bundle)
        {
            try
            {
                /*
                 * containsKey() makes the Bundle unparcel its content, so an
                 * unreadable Bundle throws here. It doesn't matter what we
                 * actually call containsKey() with. It could be null.
                 */
                bundle.containsKey(null);
            }
            catch (final Exception e)
            {
                bundle.clear();
                return true;
            }

        }

        return false;
    }
}
