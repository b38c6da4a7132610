/*
 * Declares the host hooks for VPN consent, collapsing, and the floating flag.
 */
package com.ixrovel.android;

import android.content.Intent;

public interface OverlayHost {
    void askVpnConsent(Intent intent);

    void collapse();

    boolean getFloating();
}
