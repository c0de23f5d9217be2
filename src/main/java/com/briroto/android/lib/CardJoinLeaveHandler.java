package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 *
 * <code>CardJoinLeaveHandler</code> handles card joined and card left notifications.
 *
 */
class CardJoinLeaveHandler extends CardHandler
{
    //----------------------------------------------------------------
    // Member Methods
    //----------------------------------------------------------------

    /**
     * Constructor.
     */
    public CardJoinLeaveHandler(GBrirotoPrivate briroto, GPrimitive body)
    {
        this.briroto = briroto;
        this.cardManager = briroto.getCardManagerPrivate();
        this.body = body;
    }

    /**
     * Handle new card reference.
     */
    private void addCardById(String cardId)
    {
        GCardPrivate gcp = (GCardPrivate)this.cardManager.findCardByCardId(cardId);
        if (null == gcp)
        {
            // An unknown card is added as a placeholder holding only its id, state 16 and one
            // empty member.
            gcp = LibFactory.createCard();
            // The meaning of the state value is defined by the card class.
            gcp.setState(16);
            gcp.setId(cardId);
            // The single empty member stands in for the current user until full card data arrives.
            gcp.addMember(LibFactory.createCardMember());
            this.cardManager.addCard(gcp);
        }
    }

    /**
     * Handle removing self from card.
     */
    private void removeCardById(String cardId)
    {
        GCardPrivate gcp = (GCardPrivate)this.cardManager.findCardByCardId(cardId);
        if (null == gcp)
        {
            return;
        }
        // The state is changed before removal so the card object already carries it once it leaves
        // the manager.
        gcp.setState(1);
        this.cardManager.removeCard(gcp);
    }

    /**
     * Starts the card processing flow for this object
     */
    public void start()
    {
        // get body object
        GPrimitive p_body = this.body.get(Helpers.staticString("body"));
        if (null == p_body)
        {
            return;
        }

        // get type entry, ignore if not supported
        String type = p_body.getString(Helpers.staticString("type"));
        if (Helpers.isEmpty(type))
        {
            return;
        }

        // get card id, ignore if not supported
        String cardId = p_body.getString(Helpers.staticString("card_id"));
        if (Helpers.isEmpty(cardId))
        {
            return;
        }

        // process based on notification type
        if (type.equals("card_joined"))
        {
            this.addCardById(cardId);
        }
        else if (type.equals("card_left"))
        {
            this.removeCardById(cardId);
        }
    }


    //----------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------

    /**
     * CardManagerPrivate object.  Used to look up, add and remove cards.
     */
    private GCardManagerPrivate cardManager;

    /**
     * Body.
     */
    private GPrimitive body;
}
