/*
 * Checks whether a string names a PNG image reached over http or https.
 */
package de.selrerel.arduboymate;

import android.net.Uri;

import java.util.Locale;

public class Utils {

    /**
     * True for an http or https URL whose path ends in .png, case ignored.
     */
    public static boolean isValidPNGURI(String uri) {
        if (uri == null || uri.isEmpty())
            return false;
        Uri u = Uri.parse(uri);
        // A string without a scheme fails, and a query after .png still passes because getPath
        // excludes it.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https"))
                && u.getPath() != null && u.getPath().toLowerCase(Locale.ROOT).endsWith(".png");
    }
}
