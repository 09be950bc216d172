package com.mivorio.dev850235.app1034170;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to clients in the same process. It holds the
 * service weakly, so a connection a screen forgets to drop does not keep a destroyed service alive;
 * clients check what get() returns for null.
 */
public class LocalBinder<S> extends Binder {
    /**
     * The binder's only reference to the service. A strong one would keep the service alive as
     * long as a client holds the binder.
     */
    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
