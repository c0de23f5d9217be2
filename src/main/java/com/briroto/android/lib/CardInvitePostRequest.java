/*
 * Sends an invite for a card to the server as a POST request. The card id and the invite are
 * captured once in the constructor. post builds the JSON body from the invite plus the device's
 * language and region, and url points the request at that card's invites path. The serverSide flag
 * only chooses whether the body's "send" field is "server" or "client".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class CardInvitePostRequest extends ServerRequestTask {
    private GCardPrivate card;
    private GCardInvitePrivate cardInvite;
    private String cardId;
    private GInvite invite;
    private boolean serverSide;

    //  ===================================================
    //
    //  Constructor
    //
    //  ===================================================

    public CardInvitePostRequest(RequestListener listener, GCardPrivate card, GCardInvitePrivate cardInvite, boolean serverSide) {
        this.listener = listener;
        this.card = card;
        this.cardInvite = cardInvite;
        this.serverSide = serverSide;
        // Read once here, so the URL keeps the id the card had when the request was created;
        // cardInvite must be non-null because it is dereferenced on the next line.
        this.cardId = card.getId();
        this.invite = this.cardInvite.getInvite();
    }

    //  ===================================================
    //
    //  CardInvitePostRequest Implementation
    //
    //  ===================================================

    @Override
    public int methodType() {
        return 2;
    }

    //  ===================================================
    //
    //  Base Implementation
    //
    //  ===================================================

    @Override
    public String post() {
        // we always post JSON
        GPrimitive post = new Primitive(2);

        // The numeric invite type goes out as its string name. Name and address are added only
        // when non-empty, while type, locale, region and send are always present.
        int inviteType = invite.getType();
        String inviteTypeString = BrirotoTools.inviteTypeEnumToString(inviteType);
        post.put(Helpers.staticString("type"), inviteTypeString);

        String name = invite.getName();
        if (!Helpers.isEmpty(name)) {
            post.put(Helpers.staticString("name"), name);
        }

        String address = invite.getAddress();
        if (!Helpers.isEmpty(address)) {
            post.put(Helpers.staticString("address"), address);
        }

        // Add Locale / Region Info
        String language = Platform.getLanguage();
        post.put(Helpers.staticString("locale"), language);
        String region = Platform.getRegion();
        post.put(Helpers.staticString("region"), region);

        // SEND PARAM
        String send = this.serverSide ? Helpers.staticString("server") : Helpers.staticString("client");
        post.put(Helpers.staticString("send"), send);

        return JsonSerializer.toString(post);
    }

    @Override
    public boolean url(StringBuilder url) {
        //  Send to the card's invites endpoint
        url.append("cards/");
        url.append(cardId);
        url.append("/invites?activity=true");

        // true goes with the query string already started by "?activity=true"; InviteRequest.url
        // likewise returns true only after it has written a query part.
        return true;
    }
}
