package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest
{
    private static class Callbacks implements CommandHandler, GAccountListener
    {
        String token;
        long expires;
        GServerError error;
        public void batchFailed(BatchRequest task) {}
        public void batchCompleted(BatchRequest task) {}
        public void accessTokenRefused(String accessToken) {}
        public void accountCreated(String accountId, String password) {}
        public void failedToCreate(boolean shouldRetry, int httpStatus, GServerError error) {}
        public void loggedIn(String accessToken, long expirationTime) { token = accessToken; expires = expirationTime; }
        public void failedToLogin(int httpStatus, GServerError serverError) { error = serverError; }
        public void retryAccountCreate(GPrimitive profile) {}
    }

    private final GBrirotoPrivate briroto = (GBrirotoPrivate) App.instance().getBrirotoManager().getBriroto();
    private final Callbacks callbacks = new Callbacks();

    @Test
    public void batchReplyPutsTheFetchedTicketIntoHistory()
    {
        TicketImpl wanted = new TicketImpl(false);
        wanted.setId("tk-42");
        TicketUpdateTask fetch = new TicketUpdateTask(briroto, wanted, true);
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
        endpoints.addElement(fetch);
        BatchRequest batch = new BatchRequest(briroto, callbacks, endpoints);
        batch.buildBatchBody(new Primitive(false));

        assertTrue(batch.parseResponse("{\"result\":\"ok\",\"response\":{\"batch\":[{\"code\":200,\"body\":"
            + "{\"result\":\"ok\",\"response\":{\"id\":\"tk-42\",\"start_time\":1700000000000,\"end_time\":1700003600000,"
            + "\"properties\":[{\"t\":1700000000000,\"n\":\"message\",\"v\":\"On my way \\\"home\\\" \\u00e9\"},"
            + "{\"t\":1700000000000,\"pid\":0,\"n\":\"destination\",\"v\":{\"lat\":47.6,\"lng\":-122.3,\"name\":\"Caf\\u00e9\"}}]},"
            + "\"meta\":{\"time\":1700000000500}}}]},\"meta\":{\"time\":1700000000900}}"));
        assertEquals("ok", fetch.getResult());
        assertEquals(1700000000500L, fetch.getTime());
        assertEquals(200, fetch.getCode());

        batch.handleBatchResponse();
        GTicketPrivate ticket = (GTicketPrivate) briroto.getHistoryManager().findTicketByTicketId("tk-42");
        assertEquals("On my way \"home\" \u00e9", ticket.getMessage());
        assertEquals(1700000000000L, ticket.getStartTime());
        assertEquals(1700003600000L, ticket.getExpireTime());
        assertEquals("Caf\u00e9", ticket.getDestination().getName());
        assertEquals(-122.3, ticket.getDestination().getLongitude(), 1e-9);
        assertTrue(Math.abs(briroto.getTime() - 1700000000900L) < 60000);
    }

    @Test
    public void inviteNotYetViewedHasNoLastViewTime()
    {
        // The null follows a number that was read, and must not give that number back
        JsonParser parser = new JsonParser();
        TicketParsers.TicketHandler handler = new TicketParsers.TicketHandler(parser);
        parser.pushHandler(handler);
        assertTrue(parser.parse("{\"id\":\"tk-7\",\"invites\":[{\"id\":\"inv-1\",\"created\":1700000000000,\"last_view\":null}]}"));
        assertEquals(0L, handler.ticket.getInvites().at(0).getLastViewTime());
    }

    private LoginRequest login(String reply)
    {
        // Parsed as BatchHttpJob parses the reply of the endpoint it sends alone
        LoginRequest login = new LoginRequest(briroto, "acct", "pw", callbacks);
        JsonParser parser = new JsonParser();
        parser.pushHandler(login.getHandler(parser));
        assertTrue(parser.parse(reply));
        parser.clearStack();
        return login;
    }

    @Test
    public void loginReplyHandsOverTheTokenOrTheServersRefusal()
    {
        LoginRequest ok = login("{\"result\":\"ok\",\"response\":{\"access_token\":\"tok-1\",\"expires_in\":3600,"
            + "\"logging\":{\"file\":\"info\"}},\"meta\":{\"time\":1700000001000}}");
        assertEquals(1700000001000L, ok.getTime());
        assertTrue(ok.process());
        assertEquals("tok-1", callbacks.token);
        assertEquals(3540000L, callbacks.expires - briroto.getTime(), 1000);

        LoginRequest denied = login("{\"result\":\"failure\",\"meta\":{\"time\":1700000002000,"
            + "\"error\":\"access_denied\",\"error_detail\":\"Bad password\"}}");
        assertFalse(denied.process());
        assertEquals(3, callbacks.error.getType());
        assertEquals("3: access_denied (Bad password)", callbacks.error.toString());
    }
}
