// Stand-in for Google Mobile Ads' InitializationStatus (not served here): the status handed to the
// init-complete listener; the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
