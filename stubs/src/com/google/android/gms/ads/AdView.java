package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's banner view, which no registry serves.
 */
public class AdView {

    public void destroy() {
    }
}
