/*
 * Stand-in for BreadCrumber of Locale's plug-in library, which no registry serves: only the one
 * member that EditActivity calls, written from its caller.
 */
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber {

    private BreadCrumber() {
    }

    /**
     * The host's breadcrumb (extra com.twofortyfouram.locale.intent.extra.BREADCRUMB) followed by
     * " > " and currentCrumb, or currentCrumb alone when the host passes none.
     */
    public static String generateBreadcrumb(final Context context, final Intent intent, final String currentCrumb) {
        final String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null) {
            return currentCrumb;
        }
        return breadcrumb + " > " + currentCrumb;
    }
}
