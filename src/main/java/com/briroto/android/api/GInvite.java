package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One recipient of a ticket: the address it was sent to, its code and URL, and view counts.
 */
public interface GInvite extends GCommon
{
    /**
     * An int invite type; BrirotoTools.inviteTypeEnumToString gives its name, for example "sms".
     */
    int getType();
    String getSubtype();
    String getCode();
    String getAddress();
    String getName();
    String getText();
    String getUrl();
    int getState();
    long getCreatedTime();

    /**
     * These are counts; the viewers themselves are listed by GInviteViewers.
     */
    int getViewers();
    int getViewing();
    long getLastViewTime();

    void setVisible(boolean visible);
    void setBrand(String brand);
    /**
     * Sets the brand only when none is set yet; setBrand always replaces it.
     */
    void applyBrand(String brand);
    void setRequestTicket(GTicket ticket);

    /**
     * Reports the result of a send that the client made itself (for example by SMS or the
     * clipboard).
     */
    boolean completeClientSideSend(boolean success);

    boolean isEqual(GCommon other);
    GInvite clone();
    void setReference(String reference);
}
