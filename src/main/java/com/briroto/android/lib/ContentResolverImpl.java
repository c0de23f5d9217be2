package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/**
 * Dispatches loads to providers in registration order. This class never removes providers, and
 * stop() stops each of them.
 */
class ContentResolverImpl implements GContentResolver {

    /**
     * This resolver never claims a uri itself and serves only as a dispatcher to the providers
     * registered with it.
     */
    public boolean isMatches(GUri uri) {
        return false;
    }

    // Attempt to find a suitable content provider to load the specified uri.
    // If a suitable provider is found, matching content is returned. Otherwise
    // it returns null.
    public GCommon load(GUri uri) {
        // The first provider that matches wins, and its failure returns null without trying the
        // later providers.
        int count = _providers.size();
        for (int n = 0; n < count; n++) {
            GContentProvider provider = _providers.elementAt(n);
            if (!provider.isMatches(uri))
                continue;

            GCommon result = null;

            // Got suitable provider - request content from it
            try {
                result = provider.load(uri);
            }

            catch (Exception ex) {
                // A provider exception is logged and becomes a null result, so callers cannot tell
                // it apart from a provider that found nothing.
                Debug.ex(ex, false);
            }
            return result;
        }

        // no suitable content provider found
        return null;
    }

    public void registerProvider(GContentProvider provider) {
        // Registering the same provider twice adds it twice. load() still uses only the first
        // match, but stop() calls it twice.
        _providers.addElement(provider);
    }

    public void stop() {
        int count = _providers.size();
        for (int n = 0; n < count; n++) {
            GContentProvider provider = _providers.elementAt(n);
            provider.stop();
        }
    }

    private GVector<GContentProvider> _providers = new GVector<GContentProvider>();
}
