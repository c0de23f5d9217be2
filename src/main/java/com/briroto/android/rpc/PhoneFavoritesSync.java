/*
 * Uploads phone favorites once. start creates a favorites provider for the app context, registers
 * a new PhoneFavoritesSync as its listener on briroto's handler, and asks the provider to refresh.
 * When the provider reports ready, the listener takes the list and stops the provider. If any
 * favorites exist, it sends them with PhoneFavoritesListMethod over the stored gateway and
 * connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GPhoneFavoriteListener;
import com.briroto.android.hal.GPhoneFavoriteProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GPhoneFavorite;

class PhoneFavoritesSync
    implements GPhoneFavoriteListener
{
    /**
     * Private so that instances come only from start, which pairs each listener with the provider
     * it later reads and stops.
     */
    private PhoneFavoritesSync(GMessageGateway gateway,
                               GConnection connection,
                               GBrirotoPrivate briroto,
                               GPhoneFavoriteProvider provider)
    {
        this.gateway = gateway;
        this.connection = connection;
        this.briroto = briroto;
        this.provider = provider;
    }

    public static void start(GMessageGateway gateway,
                             GConnection connection,
                             GBrirotoPrivate briroto)
    {
        GPhoneFavoriteProvider provider = HalFactory.createPhoneFavoriteProvider(briroto.getContextHolder().getContext());
        provider.start(new PhoneFavoritesSync(gateway, connection, briroto, provider), briroto.getHandler());
        provider.refresh(false);
    }

    @Override
    public void phoneFavoritesReady(GPhoneFavoriteProvider sender)
    {
        // The stored provider is used, and the sender argument is ignored.
        GArray<GPhoneFavorite> favorites = provider.getPhoneFavorites();
        // The provider is stopped before anything is sent and whether or not the list is empty; a
        // null or empty list sends nothing.
        provider.stop();
        if ((favorites != null) && (0 != favorites.length())) {
            GRpcMethod rpcMethod = new PhoneFavoritesListMethod();
            GArray<Object> params = RpcMessages.packParameters(briroto, favorites);
            rpcMethod.call(gateway, connection, params);
        }
    }

    private GMessageGateway gateway;
    private GConnection connection;
    private GPhoneFavoriteProvider provider;
    private GBrirotoPrivate briroto;
}
