/*
 * Mutable holder for a card object's ids, type and data and for the Briroto it is bound to. start
 * binds it to a Briroto and a card id; every other field has a plain setter with no checks. Each
 * getter returns null until its field is set, except getData, which starts with the primitive made
 * here.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

/**
 * Card object whose data starts as an empty primitive of type 2. Start attaches it to a Briroto
 * and a card.
 */
class CardObjectImpl implements GCardObjectPrivate
{
    public CardObjectImpl()
    {
        // Data is non-null from here on unless setData is later given null.
        mData = CoreFactory.createPrimitive(2);
    }

    public void start(GBrirotoPrivate briroto, String cardId)
    {
        mBriroto = briroto;
        mCardId = cardId;
    }

    public String getCardId()
    {
        return mCardId;
    }

    public GPrimitive getData()
    {
        return mData;
    }

    /**
     * Returns the private instance through the public interface; it is null before start and after
     * stop.
     */
    public GBriroto getBriroto()
    {
        return mBriroto;
    }

    public String getId()
    {
        return mId;
    }

    public String getMemberId()
    {
        return mMemberId;
    }

    public String getType()
    {
        return mType;
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * Overwrites the card id given to start.
     */
    public void setCardId(String cardId)
    {
        mCardId = cardId;
    }

    public void setData(GPrimitive data)
    {
        mData = data;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public void setMemberId(String memberId)
    {
        mMemberId = memberId;
    }

    public void setType(String type)
    {
        mType = type;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    /**
     * Only the Briroto reference is cleared. The card id and the data stay.
     */
    public void stop()
    {
        mBriroto = null;
    }

    private GPrimitive mData;
    private GBrirotoPrivate mBriroto;
    private String mId;
    private String mCardId;
    private String mMemberId;
    private String mType;
    private String mUserId;
}
