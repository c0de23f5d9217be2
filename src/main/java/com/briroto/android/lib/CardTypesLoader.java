/*
 * Gets card types either from a server endpoint or from a caller, and decodes each entry into the
 * card type that the card manager already holds under the same "id". It then posts an event with
 * codes 21 and 32 to the card manager's listeners. Only data that comes from the server response
 * is saved; refreshCardTypes applies the data without saving.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * For facilitating asynchronous communication between client and server.
 */
class CardTypesLoader extends CardHandler
{
    //=========================================================================
    // Public Methods
    //=========================================================================

    public CardTypesLoader(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }

    //====== Overrides ========================================================

    public void start()
    {
        briroto.getServerPost().invokeEndpoint(new CardTypesEndpoint(new CardTypesCallback(Helpers.wrapThis(this))), true, true);
    }

    public void refreshCardTypes(GPrimitive cardTypes)
    {
        processCardTypes(cardTypes, false);
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void processCardTypes(GPrimitive cardTypes, boolean save)
    {
        GCardManagerPrivate cardManager = briroto.getCardManagerPrivate();

        int count = cardTypes.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive primitive = cardTypes.get(i);
            // Entries are handled in array order. Each one is decoded into the existing card type
            // found through its "id" field.
            CardDecoder.decodeCardType((GCardTypePrivate)cardManager.findCardTypeById(primitive.getString(Helpers.staticString("id"))), primitive);
        }

        // save is true only on the server-response path, so data passed through refreshCardTypes
        // is never written back.
        if (save)
        {
            // Save card types
            cardManager.saveCardTypes(cardTypes);
        }

        // Notify listeners
        ListenerEvent.post(briroto, cardManager, 21, 32, null);
    }

    //====== Inner classes ====================================================

    private static class CardTypesCallback extends CardHandler.CardListener<CardTypesLoader>
    {
        public CardTypesCallback(CardTypesLoader target)
        {
            setTarget(target);
        }

        @Override
        public void onProgress(ServerRequestTask request, GPrimitive data)
        {
            target.processCardTypes(data, true);
        }

        /**
         * Errors are ignored, so nothing is decoded, saved or posted when the request fails.
         */
        @Override
        public void onError(ServerRequestTask request, String error)
        {
        }
    }
}
