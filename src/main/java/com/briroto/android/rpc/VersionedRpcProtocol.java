/*
 * Routes RPC messages by method name. A protocol starts with only the session request and response
 * methods. upgrade adds the methods of a given version plus those of every earlier version, and
 * raises the stored version. call looks up a method by name and sends with it. handle parses a
 * JSON string, reads its method field and passes the parsed command to the matching handler. Both
 * call and handle return false when no registered method has the name.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class VersionedRpcProtocol
    implements GRpcProtocol
{
    public static GRpcProtocol createBaseProtocol()
    {
        // Until upgrade runs, every call or incoming message naming anything other than the two
        // session methods returns false.
        GRpcProtocol protocol = new VersionedRpcProtocol();
        protocol.addMethod(new SessionRequestMethod());
        protocol.addMethod(new SessionResponseMethod());
        return protocol;
    }

    @Override
    public double getConsumerVersion()
    {
        return version;
    }

    @Override
    public boolean upgrade(double version)
    {
        // The version only rises, because the recursive calls below pass lower values. Example:
        // upgrade(1.2) sets 1.2, then upgrade(1.1) and upgrade(1.0) leave it unchanged, and the
        // methods register in the order 1.0, 1.1, 1.2. The version is set before matching, so an
        // unlisted value such as 2.0 still raises it while adding no methods and returning false.
        if (version > this.version) {
            this.version = version;
        }

        // Each version registers the methods of all earlier versions first.
        if (1.0 == version) {
            // Versions are compared with exact double equality, so only the literal values 1.0
            // through 1.6 listed here select a method list; a computed value that differs in its
            // last bit matches none.
            addMethod(new SessionInitMethod());
            addMethod(new GetFavoritesMethod());
            addMethod(new FavoritesListMethod());
            addMethod(new GetSocialTokensMethod());
            addMethod(new SocialTokensListMethod());
            addMethod(new CalendarEventsMethod());
            addMethod(new CalendarEventsListMethod());
            addMethod(new GetCallLogMethod());
            addMethod(new CallLogMethod());
            addMethod(new GetInviteAvatarMethod());
            addMethod(new InviteAvatarMethod());
            addMethod(new LocationUpdatesMethod());
            addMethod(new DismissNotificationMethod());
            addMethod(new GetSystemHealthMethod());
            addMethod(new SystemHealthMethod());
            addMethod(new SetBatteryForceMethod());
            addMethod(new GetRecentTicketsMethod());
            addMethod(new RecentTicketsListMethod());
            addMethod(new GetRecentTicketMethod());
            addMethod(new RecentTicketMethod());
            addMethod(new GetSharingStateMethod());
            addMethod(new SharingStateMethod());
            addMethod(new SendTicketMethod());
            addMethod(new ModifyTicketMethod());
            addMethod(new ExpireTicketMethod());
            addMethod(new SendRequestMethod());
            addMethod(new RequestInviteMethod());
            addMethod(new RequestInviteResponseMethod());
            addMethod(new GetUsersMethod());
            addMethod(new UsersListMethod());
            addMethod(new GetUserAvatarMethod());
            addMethod(new UserAvatarMethod());
            addMethod(new GetUserSnapshotMethod());
            addMethod(new UserSnapshotMethod());
            addMethod(new TicketInviteMethod());
            addMethod(new TicketInviteResponseMethod());
            return true;
        }
        else if (1.1 == version) {
            upgrade(1.0);
            addMethod(new ErrorResponseMethod());
            addMethod(new GetDestinationsMethod());
            addMethod(new DestinationsListMethod());
            return true;
        }
        else if (1.2 == version) {
            upgrade(1.1);
            addMethod(new PhoneFavoritesMethod());
            addMethod(new PhoneFavoritesListMethod());
            addMethod(new StopWatchingUserMethod());
            return true;
        }
        else if (1.3 == version) {
            upgrade(1.2);
            addMethod(new LegacyLocationUpdateMethod());
            addMethod(new StealthLocationUpdatesMethod());
            addMethod(new GetSelfUserMethod());
            addMethod(new SelfUserMethod());
            return true;
        }
        else if (1.4 == version) {
            upgrade(1.3);
            addMethod(new ConsumerLocationDataMethod());
            addMethod(new LocationUpdateMethod());
            return true;
        }
        else if (1.5 == version) {
            upgrade(1.4);
            addMethod(new StartPairingMethod());
            addMethod(new CancelPairingMethod());
            addMethod(new PairingResponseMethod());
            return true;
        }
        else if (1.6 == version) {
            upgrade(1.5);
            addMethod(new GetCardsMethod());
            addMethod(new CardsListMethod());
            addMethod(new GetCardDetailsMethod());
            addMethod(new CardDetailsMethod());
            addMethod(new ShareToCardMethod());
            addMethod(new ShareToCardResponseMethod());
            addMethod(new StopSharingToCardMethod());
            addMethod(new StopSharingToCardResponseMethod());
            addMethod(new RequestToCardMethod());
            addMethod(new RequestToCardResponseMethod());
            return true;
        }

        return false;
    }

    @Override
    public boolean call(GMessageGateway gateway, GConnection connection, String method, GArray<Object> params)
    {
        // An unknown name returns false without sending, so a caller can tell an unsupported
        // method from a sent one.
        GRpcMethod rpcMethod = methods.get(method);
        if (rpcMethod == null) {
            return false;
        }
        rpcMethod.call(gateway, connection, params);
        return true;
    }

    @Override
    public boolean handle(GMessageGateway gateway, GConnection connection, String message, GArray<Object> params)
    {
        // Each failed step (empty text, text that does not parse, a missing or empty method, an
        // unregistered method) returns false and runs no handler.
        if (Helpers.isEmpty(message)) {
            return false;
        }

        GPrimitive command = JsonSerializer.toPrimitive(message);
        if (null == command) {
            return false;
        }

        String method = command.getString(Helpers.staticString("method"));
        if (Helpers.isEmpty(method)) {
            return false;
        }

        GRpcMethod rpcMethod = methods.get(method);
        if (rpcMethod == null) {
            return false;
        }
        rpcMethod.handle(gateway, connection, command, params);
        return true;
    }

    @Override
    public void addMethod(GRpcMethod method)
    {
        // Methods are stored under the string getName returns, and call and handle look them up by
        // that same string.
        methods.put(method.getName(), method);
    }

    public VersionedRpcProtocol()
    {
        methods = new GHashtable<String, GRpcMethod>();
        // The version starts at 0.0, below every version upgrade accepts, so the first successful
        // upgrade always sets it.
        version = 0.0;
    }

    private GHashtable<String, GRpcMethod> methods;

    private double version;
}
