// Stand-in for Google Play services (security): the platform's own security provider is used as it
// is, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
	public static void installIfNeeded(Context context) {}
}
