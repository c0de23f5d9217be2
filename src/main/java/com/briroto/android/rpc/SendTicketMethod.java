/*
 * Implements the send_ticket RPC. The call method writes a ticket into a body map and sends it. On
 * receipt, handle parses the body into a new ticket and returns any failure as an error-response
 * call. It then keeps only the invites allowed by their type and linked accounts, and stamps the
 * connection's brand on them. Finally it switches the SMS send mode to 3 and sends the ticket, and
 * a SmsModeRestoreListener puts the previous mode back once every invite reaches state 4, 7 or 8.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class SendTicketMethod implements GRpcMethod
{

    @Override
    public void call(GMessageGateway gateway, GConnection connection, 
                     GArray<Object> providerParams)
    {
         // The caller must put a GTicket at index 0 of providerParams.
         GTicket _ticket = (GTicket)providerParams.at(0);
         GPrimitive msg = RpcMessages.createMessage(getName());
         // Primitive type 2 is the key/value map type
         GPrimitive body = CoreFactory.createPrimitive(2);
         RpcTicketCodec.writeTicket(_ticket, body);
         msg.put(Helpers.staticString("body"), body);
         gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, 
                       GPrimitive message, GArray<Object> providerParams)
    {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(providerParams);
        GLinkedAccountsManager accountsManager = briroto.getLinkedAccountsManager();
        GPrimitive body = message.get(Helpers.staticString("body"));

        // A missing body is answered with an INVALID_BODY error-response call, whose parameters
        // are the method name, the error and null.
        if (null == body) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());
            connection.getProtocol().call(gateway, connection, 
                                          ErrorResponseMethod.errorResponseName(), 
                                          RpcMessages.packParameters(
                                              getName(), error, null));
            return;
        }

        // The incoming state entry is removed before parsing, so parseTicketChecked never sees it.
        body.remove(Helpers.staticString("state"));
        
        GTicketPrivate ticket = LibFactory.createTicket(false);
        // A null result means the parse succeeded. Any other string is sent back as the error
        // text.
        String error = RpcTicketCodec.parseTicketChecked(ticket, body, briroto);
        if (null != error) {
            GPrimitive error2 = CoreFactory.createPrimitive(error);
            connection.getProtocol().call(gateway, connection, 
                                          ErrorResponseMethod.errorResponseName(), 
                                          RpcMessages.packParameters(
                                              getName(), error2, null));
            return;
        }

        // The invites are copied and then cleared from the ticket, so the loop reads the copy
        // while re-adding only accepted invites to the ticket.
        GArray<GInvite> invites = ticket.getInvites().clone();
        ticket.removeAllInvites();

        int count = invites.length();
        // A ticket with no invites is neither sent nor answered.
        if (0 == count) {
            return;
        }
        String brand = connection.getBrand();

        for (int i = 0; i < count; i++) {
            GInvite invite = invites.at(i);
            int type = invite.getType();
            // Type 4 needs the LINKED_ACCOUNT_TYPE_TWITTER account to be linked, and type 10 needs
            // the LINKED_ACCOUNT_TYPE_EVERNOTE account. For example, with invites of types 4, 5
            // and 7 and the first account in state 2, types 4 and 7 are kept and type 5 is
            // dropped.
            if (type == 4) {
                GLinkedAccount account = accountsManager.getAccount(
                    BrirotoConstants.LINKED_ACCOUNT_TYPE_TWITTER());
                if (isAccountLinked(account)) {
                    if (null != brand) {
                        invite.setBrand(brand);
                    }
                    ticket.addInvite(invite);
                }
            } else if (type == 10) {
                GLinkedAccount account = accountsManager.getAccount(
                    BrirotoConstants.LINKED_ACCOUNT_TYPE_EVERNOTE());
                if (isAccountLinked(account)) {
                    if (null != brand) {
                        invite.setBrand(brand);
                    }
                    ticket.addInvite(invite);
                }
            } else if (type != 5) {
                // All other invite types except type 5 are passed through
                if (null != brand) {
                    invite.setBrand(brand);
                }
                ticket.addInvite(invite);
            }
        }
        // The current mode must be read before setSmsSendMode(3) runs. Reversing the order would
        // make the listener later restore 3.
        ticket.addListener(new SmsModeRestoreListener(briroto.getSmsSendMode()));
        briroto.setSmsSendMode(3);
        briroto.sendTicket(ticket);
    }

    /**
     * An account counts as linked only when it is non-null and in state 2.
     */
    private boolean isAccountLinked(GLinkedAccount account)
    {
        return null != account && 2 == account.getState();
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("send_ticket");
    }

    private static class SmsModeRestoreListener implements GEventListener
    {
        public SmsModeRestoreListener(int mode)
        {
            smsSendMode_ = mode;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // Only type 4 events with at least one bit of 0x1f000 set are inspected, and extra is
            // then cast to GTicket.
            if (4 == type &&
                (code & 0x1f000) != 0) {
                GTicket ticket = (GTicket)extra;
                GArray<GInvite> invites = ticket.getInvites();
                int count = invites.length();
                // The flag starts true, so a ticket with no invites restores the mode on the first
                // matching event.
                boolean allFinished = true;
                for (int i = 0; i < count; i++) {
                    GInvite invite = invites.at(i);
                    if (invite.getState() != 4 &&
                        invite.getState() != 7 &&
                        invite.getState() != 8) {
                        allFinished = false;
                        break;
                    }
                }
                if (allFinished) {
                    briroto.setSmsSendMode(smsSendMode_);
                    // The listener removes itself after restoring the mode, so the restore runs
                    // only once for this ticket.
                    ticket.removeListener(Helpers.<GEventListener>wrapThis(this));
                }
                return;
            }
        }

        private int smsSendMode_;
    }
}
