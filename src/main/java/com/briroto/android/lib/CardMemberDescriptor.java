/*
 * Holds three string identifiers for a card member behind the GCardMemberDescriptorPrivate getters
 * and setters: the card's id, the member's own id and the user's id. The fields start as null, and
 * each setter stores its argument exactly as given with no check, so null or empty values pass
 * straight through to later readers.
 */
package com.briroto.android.lib;

/**
 *
 * <code>CardMemberDescriptor</code> local representation of the card member.
 *
 */
class CardMemberDescriptor implements GCardMemberDescriptorPrivate
{
    //----------------------------------------------------------------
    // GCardMemberDescriptorPrivate
    //----------------------------------------------------------------

    /**
     * GCardMemberDescriptorPrivate::getCardId
     */
    @Override
    public String getCardId()
    {
        // Returns null until setCardId has been called, because the field has no initial value.
        return cardId;
    }

    /**
     * GCardMemberDescriptorPrivate::setCardId
     */
    @Override
    public void setCardId(String cardId)
    {
        this.cardId = cardId;
    }

    /**
     * GCardMemberDescriptorPrivate::getId
     */
    @Override
    public String getId()
    {
        // The member id is kept apart from the user id; the two are set independently and nothing
        // here ties them together.
        return id;
    }

    /**
     * GCardMemberDescriptorPrivate::setId
     */
    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * GCardMemberDescriptorPrivate::getUserId
     */
    @Override
    public String getUserId()
    {
        return userId;
    }

    /**
     * GCardMemberDescriptorPrivate::setUserId
     */
    @Override
    public void setUserId(String userId)
    {
        // Overwrites any earlier value, so repeated calls keep only the last one.
        this.userId = userId;
    }


    //----------------------------------------------------------------
    // Member Methods
    //----------------------------------------------------------------

    /**
     * Default constructor.
     */
    public CardMemberDescriptor()
    {
    }


    //----------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------

    /**
     * Card ID.
     */
    private String cardId;

    /**
     * Member ID.
     */
    private String id;

    /**
     * User ID.
     */
    private String userId;
}
