// Part of the stand-in for the product server, which can't be had here: a small working server
// written for this project that serves the requests the app's jobs send. This file holds its
// state (accounts, tokens, tickets, invites; all in memory) and answers each request; not the
// vendor's code.
package com.briroto.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The product server's API as the SDK's lib/ builds and parses it: account/create and
 * account/login, and under /v2/ the config, the user's tickets, invites, consent, triggers,
 * linked accounts, device, echo, profile, favorites, nickname and avatar, the appends and the
 * batch. Every answer is computed from what earlier requests stored. handle() turns one request
 * into the reply envelope {"result","response","meta":{"time"[,"error","error_detail"]}}; it is
 * synchronized, so the transport's threads all see one consistent state.
 */
final class StandInApi
{
    static final String CONFIG_LABEL = "stand-in-1";
    static final long MAX_TICKET_DURATION = 14400000L;
    static final long MAX_NAME_LENGTH = 64L;
    static final long TOKEN_LIFETIME_S = 86400L;
    static final long POST_RATE = 10000L;
    // A viewer counts as "viewing" an invite for this long after it last fetched it
    static final long VIEWING_WINDOW = 60000L;

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    // Base32 digits without I, L, O and U; "00" first makes a valid aspect-1 code (TicketCodeBase32)
    private static final String CODE_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final List<String> RESERVED = List.of("id", "time", "error", "error_detail");

    /** A request that fails: its error code goes to meta.error. */
    private static final class Failure extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        final String error;

        Failure(String error, String detail)
        {
            super(detail);
            this.error = error;
        }
    }

    private static final class Account
    {
        String id, password, device, name, avatarUrl, pushProvider, pushToken, lastEcho;
        byte[] avatar;
        long created;
        long favoritesVersion = 1;
        Map<String, Object> consent = new LinkedHashMap<>();
        final List<Object> triggers = new ArrayList<>();
        final List<Object> linkedAccounts = new ArrayList<>();
        final List<Object> favorites = new ArrayList<>();
        final List<Object> tags = new ArrayList<>();
    }

    private static final class Token
    {
        Account account;
        long expires;
    }

    private static final class Ticket
    {
        String id, source;
        Account owner;
        long start, end, endChanged;
        // Properties by "pid/name", each stored as sent: {t, pid, n, v}
        final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
        // Decoded track points: time, lat*1e6, lng*1e6, speed*100, bearing, altitude, hacc, vacc
        final List<Long[]> points = new ArrayList<>();
        final List<Object> diagnostics = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
    }

    private static final class Invite
    {
        String code, url, type, status, text, reference;
        boolean visibleAll;
        Ticket ticket;
        long created, changed;
        // type[, subtype, name, address] as create_invite gave them
        final Map<String, Object> recipient = new LinkedHashMap<>();
        // Viewer account id -> time of its last fetch of the invite
        final Map<String, Long> views = new LinkedHashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final String baseUrl;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Invite> invites = new LinkedHashMap<>();

    /** @param baseUrl this server, e.g. https://127.0.0.1:8080, for invite and avatar URLs */
    StandInApi(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    /**
     * Answers one request. path is the raw path (/account/..., /v2/...), query the decoded query
     * parameters, body the request body (empty when there was none).
     */
    synchronized Map<String, Object> handle(String method, String path, Map<String, String> query, byte[] body,
                                            String authorization)
    {
        long now = System.currentTimeMillis();
        try
        {
            Object response;
            if (path.equals("/account/create"))
            {
                response = createAccount(query, now);
            }
            else if (path.equals("/account/login"))
            {
                response = login(query, now);
            }
            else if (path.startsWith("/v2/"))
            {
                response = route(authenticate(authorization, now), method, path.substring(4), query, body, now);
            }
            else
            {
                throw new Failure("not_found", "no such path: " + path);
            }
            return envelope(response, null, null);
        }
        catch (Failure failure)
        {
            return envelope(null, failure.error, failure.getMessage());
        }
        catch (RuntimeException bug)
        {
            bug.printStackTrace();
            return envelope(null, "internal_error", bug.toString());
        }
    }

    static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq < 0 && !pair.isEmpty())
                {
                    query.put(decode(pair), "");
                }
                else if (eq > 0)
                {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private Object route(Account me, String method, String path, Map<String, String> q, byte[] body, long now)
    {
        return switch (path)
        {
            case "config" -> config();
            case "batch" -> batch(me, body, now);
            case "users/self" -> user(me);
            case "users/self/tickets" -> ticketList(me, q, now);
            case "users/self/consent" -> "POST".equals(method) ? storeConsent(me, body) : me.consent;
            case "users/self/triggers" -> me.triggers;
            case "tags/self" -> map("userTags", me.tags);
            case "users/self/linked_accounts" -> map("items", me.linkedAccounts);
            case "users/self/register_device" -> registerDevice(me, q);
            case "users/self/create_ticket" -> createTicket(me, q, now);
            case "users/self/invites" -> inviteRefresh(me, q, now);
            case "users/self/echo" -> echo(me, q);
            case "users/self/favorites" -> favorites(me);
            case "users/self/update" -> updateUser(me, q);
            case "users/self/upload_avatar" -> uploadAvatar(me, body);
            case "tickets/append_data" -> appendData(me, q, body, now);
            case "tickets/append_location" -> appendLocation(me, q, body, now);
            case "tickets/append_diagnostics" -> appendDiagnostics(me, q, body);
            default -> routeById(me, path, q, now);
        };
    }

    /** tickets/<id>[/create_invite|/update|/expire] and invites/<code>/update|properties */
    private Object routeById(Account me, String path, Map<String, String> q, long now)
    {
        String[] part = path.split("/");
        if (part.length == 2 && part[0].equals("tickets"))
        {
            Ticket ticket = ownTicket(me, part[1]);
            if (ticket == null)
            {
                throw new Failure("not_found", "no such ticket: " + part[1]);
            }
            return ticketJson(ticket, q, now);
        }
        String action = part.length == 3 ? part[0] + "/" + part[2] : "";
        switch (action)
        {
            case "tickets/create_invite":
                return createInvite(liveTicket(me, part[1], now), q, now);
            case "tickets/update":
                Ticket ticket = liveTicket(me, part[1], now);
                return updateTicket(ticket, now + Math.min(positive(q, "duration"), MAX_TICKET_DURATION), now);
            case "tickets/expire":
                return updateTicket(liveTicket(me, part[1], now), now, now);
            case "invites/update":
                return updateInvite(me, part[1], q, now);
            case "invites/properties":
                return inviteProperties(me, part[1], now);
            default:
                throw new Failure("not_found", "no such path: /v2/" + path);
        }
    }

    private Object createAccount(Map<String, String> q, long now)
    {
        required(q, "api_key");
        Account account = new Account();
        account.id = uniqueId(accounts, 12);
        account.password = newId(20);
        account.created = now;
        accounts.put(account.id, account);
        return map("id", account.id, "password", account.password);
    }

    private Object login(Map<String, String> q, long now)
    {
        required(q, "api_key");
        Account account = accounts.get(q.getOrDefault("id", ""));
        if (account == null || !account.password.equals(q.get("password")))
        {
            throw new Failure("access_denied", "wrong account id or password");
        }
        account.device = q.get("device");
        tokens.values().removeIf(old -> old.expires <= now);
        Token token = new Token();
        token.account = account;
        token.expires = now + TOKEN_LIFETIME_S * 1000L;
        String value = uniqueId(tokens, 32);
        tokens.put(value, token);
        return map("access_token", value, "expires_in", TOKEN_LIFETIME_S, "config", CONFIG_LABEL);
    }

    private Account authenticate(String authorization, long now)
    {
        String prefix = "Bearer ";
        Token token = null;
        if (authorization != null && authorization.regionMatches(true, 0, prefix, 0, prefix.length()))
        {
            token = tokens.get(authorization.substring(prefix.length()).trim());
        }
        if (token == null)
        {
            throw new Failure("oauth_token", "missing or unknown access token");
        }
        if (token.expires <= now)
        {
            throw new Failure("oauth_token", "access token expired");
        }
        return token.account;
    }

    private Object config()
    {
        return map("config", CONFIG_LABEL,
                   "max_ticket_duration", MAX_TICKET_DURATION,
                   "post_rate_period", 120000L,
                   "max_name_length", MAX_NAME_LENGTH,
                   "post_rate_plugged_high", true,
                   "accuracy_plugged_high", true,
                   "post_rate_stationary_low", false,
                   "accuracy_stationary_low", false,
                   "invite_poll_push_enabled", true,
                   "eta_update_interval", 60000L,
                   "invite_urls", List.of(baseUrl.substring(baseUrl.indexOf("//") + 2) + "/"));
    }

    private Object user(Account me)
    {
        Map<String, Object> json = map("id", me.id);
        if (me.name != null && !me.name.isEmpty())
        {
            json.put("name", me.name);
        }
        if (me.avatarUrl != null)
        {
            json.put("avatar", me.avatarUrl);
        }
        json.put("created_time", me.created);
        json.put("versions", map("favorites", String.valueOf(me.favoritesVersion)));
        return json;
    }

    private Object updateUser(Account me, Map<String, String> q)
    {
        if (!q.containsKey("name"))
        {
            throw new Failure("required_argument", "name is missing");
        }
        String name = q.get("name").trim();
        if (name.length() > MAX_NAME_LENGTH)
        {
            throw new Failure("invalid_argument", "name is longer than " + MAX_NAME_LENGTH);
        }
        me.name = name;
        return user(me);
    }

    private Object uploadAvatar(Account me, byte[] body)
    {
        if (body.length == 0)
        {
            throw new Failure("invalid_argument", "no image");
        }
        me.avatar = body;
        me.avatarUrl = baseUrl + "/avatars/" + newId(12) + ".jpg";
        return map("type", "avatar", "url", me.avatarUrl);
    }

    private Object favorites(Account me)
    {
        Map<String, Object> blob = map("favorites", me.favorites, "next_tag", me.favorites.size() + 1L);
        return map("version", String.valueOf(me.favoritesVersion), "data", blob);
    }

    private Object echo(Account me, Map<String, String> q)
    {
        me.lastEcho = q.getOrDefault("data", "");
        return map("data", me.lastEcho);
    }

    private Object registerDevice(Account me, Map<String, String> q)
    {
        me.pushProvider = required(q, "provider");
        me.pushToken = required(q, "auth_id");
        return map("provider", me.pushProvider, "auth_id", me.pushToken);
    }

    private Object storeConsent(Account me, byte[] body)
    {
        if (!(parseBody(body) instanceof Map<?, ?> posted))
        {
            throw new Failure("serialization_error", "the consent record must be a JSON object");
        }
        Map<String, Object> record = map("id", me.consent.containsKey("id") ? me.consent.get("id") : newId(12));
        posted.forEach((key, value) ->
        {
            if (!RESERVED.contains(key))
            {
                record.put((String) key, value);
            }
        });
        me.consent = record;
        return record;
    }

    private Object ticketList(Account me, Map<String, String> q, long now)
    {
        boolean activeOnly = "active".equals(q.get("state"));
        long minEndTime = number(q, "min_end_time", 0);
        List<Object> list = new ArrayList<>();
        for (Ticket ticket : tickets.values())
        {
            if (ticket.owner == me && (!activeOnly || ticket.end > now) && ticket.end >= minEndTime)
            {
                list.add(ticketJson(ticket, q, now));
            }
        }
        return map("tickets", list);
    }

    private Object createTicket(Account me, Map<String, String> q, long now)
    {
        Ticket ticket = new Ticket();
        ticket.id = uniqueId(tickets, 10);
        ticket.owner = me;
        ticket.source = q.get("source");
        ticket.start = now;
        ticket.end = now + Math.min(positive(q, "duration"), MAX_TICKET_DURATION);
        ticket.endChanged = now;
        tickets.put(ticket.id, ticket);
        return ticketJson(ticket, q, now);
    }

    /**
     * A ticket as the tickets list, create_ticket and a ticket fetch read it; properties and
     * invites only when the query asks.
     */
    private Map<String, Object> ticketJson(Ticket ticket, Map<String, String> q, long now)
    {
        Map<String, Object> json = map("id", ticket.id, "start_time", ticket.start, "end_time", ticket.end);
        if ("true".equals(q.get("properties")))
        {
            json.put("properties", new ArrayList<>(ticket.properties.values()));
        }
        if ("true".equals(q.get("invites")))
        {
            List<Object> list = new ArrayList<>();
            for (Invite invite : ticket.invites)
            {
                Map<String, Object> item = map("id", invite.code, "type", invite.type, "status", invite.status,
                                               "url", invite.url, "text", invite.text, "created", invite.created,
                                               "last_view", lastView(invite), "viewers", (long) invite.views.size(),
                                               "viewing", viewing(invite, now));
                if (invite.visibleAll)
                {
                    item.put("visible", "all");
                }
                if (invite.reference != null)
                {
                    item.put("reference", invite.reference);
                }
                item.put("recipient", invite.recipient);
                list.add(item);
            }
            json.put("invites", list);
        }
        return json;
    }

    /**
     * Ticket update and expire: a new end time; the reply is flat, as their any-depth readers
     * need.
     */
    private Object updateTicket(Ticket ticket, long end, long now)
    {
        ticket.end = end;
        ticket.endChanged = now;
        return map("id", ticket.id, "start_time", ticket.start, "end_time", ticket.end);
    }

    private Object createInvite(Ticket ticket, Map<String, String> q, long now)
    {
        String type = required(q, "type");
        String send = q.get("send");
        if (!"server".equals(send) && !"client".equals(send))
        {
            throw new Failure("invalid_argument", "send must be server or client");
        }
        Invite invite = new Invite();
        do
        {
            StringBuilder code = new StringBuilder("00");
            for (int n = 0; n < 6; n++)
            {
                code.append(n == 2 ? "-" : "").append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            invite.code = code.toString();
        }
        while (invites.containsKey(codeKey(invite.code)));
        invite.ticket = ticket;
        invite.type = type;
        invite.status = send.equals("server") ? "sent" : "client";
        invite.url = baseUrl + "/" + invite.code;
        String text = q.get("text");
        invite.text = (text == null || text.isEmpty()) ? invite.url : text + " " + invite.url;
        invite.created = now;
        invite.changed = now;
        invite.recipient.put("type", type);
        for (String key : List.of("subtype", "name", "address"))
        {
            if (q.get(key) != null && !q.get(key).isEmpty())
            {
                invite.recipient.put(key, q.get(key));
            }
        }
        invite.visibleAll = "all".equals(q.get("visible"));
        invite.reference = q.get("reference");
        ticket.invites.add(invite);
        invites.put(codeKey(invite.code), invite);
        return map("id", invite.code, "type", type, "status", invite.status, "url", invite.url,
                   "text", invite.text, "created", invite.created);
    }

    private Object updateInvite(Account me, String code, Map<String, String> q, long now)
    {
        Invite invite = invites.get(codeKey(code));
        if (invite == null || invite.ticket.owner != me)
        {
            throw new Failure("not_found", "no such invite: " + code);
        }
        String status = q.get("status");
        if (!"sent".equals(status) && !"failed".equals(status))
        {
            throw new Failure("invalid_argument", "status must be sent or failed");
        }
        invite.status = status;
        invite.changed = now;
        return map("id", invite.code, "status", invite.status);
    }

    /**
     * The invites refresh, and the reply of append_location: the user's invites that changed
     * since the given time.
     */
    private Object inviteRefresh(Account me, Map<String, String> q, long now)
    {
        long since = number(q, "since", 0);
        boolean withExpired = "true".equals(q.get("expired"));
        List<Object> list = new ArrayList<>();
        for (Ticket ticket : tickets.values())
        {
            if (ticket.owner != me || (!withExpired && ticket.end <= now))
            {
                continue;
            }
            for (Invite invite : ticket.invites)
            {
                if (changedAt(invite, now) >= since)
                {
                    list.add(map("id", invite.code, "ticket_id", ticket.id, "status", invite.status,
                                 "viewers", (long) invite.views.size(), "viewing", viewing(invite, now),
                                 "last_view", lastView(invite)));
                }
            }
        }
        return map("last_refresh", now, "post_rate", POST_RATE, "invites", list);
    }

    /**
     * Invite properties: what a viewer sees of the invite's ticket; a fetch by another account
     * is a view.
     */
    private Object inviteProperties(Account me, String code, long now)
    {
        Invite invite = invites.get(codeKey(code));
        if (invite == null)
        {
            throw new Failure("not_found", "no such invite: " + code);
        }
        Ticket ticket = invite.ticket;
        Account owner = ticket.owner;
        if (owner != me)
        {
            invite.views.put(me.id, now);
            invite.changed = now;
        }
        List<Object> properties = new ArrayList<>();
        properties.add(property(ticket.start, "owner", owner.id));
        if (owner.name != null && !owner.name.isEmpty())
        {
            properties.add(property(ticket.start, "name", owner.name));
        }
        if (owner.avatarUrl != null)
        {
            properties.add(property(ticket.start, "avatar", owner.avatarUrl));
        }
        properties.add(property(ticket.start, "start_time", ticket.start));
        properties.add(property(ticket.endChanged, "end_time", ticket.end));
        properties.addAll(ticket.properties.values());
        return map("type", "ticket_invite", "properties", properties, "location", encodePoints(ticket.points));
    }

    private Object appendData(Account me, Map<String, String> q, byte[] body, long now)
    {
        List<Ticket> targets = ticketsByIds(me, q);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : bodyArray(body))
        {
            if (!(item instanceof Map<?, ?> row) || !(row.get("n") instanceof String name))
            {
                throw new Failure("invalid_argument", "a property is an object {t, pid, n, v}");
            }
            long time = row.get("t") instanceof Number t ? t.longValue() : now;
            long pid = row.get("pid") instanceof Number p ? p.longValue() : 0L;
            rows.add(map("t", time, "pid", pid, "n", name, "v", row.get("v")));
        }
        for (Ticket ticket : targets)
        {
            for (Map<String, Object> row : rows)
            {
                String key = row.get("pid") + "/" + row.get("n");
                if (row.get("v") == null)
                {
                    ticket.properties.remove(key);
                }
                else
                {
                    ticket.properties.put(key, row);
                }
            }
        }
        return map("ids", idsOf(targets), "properties", (long) rows.size());
    }

    private Object appendLocation(Account me, Map<String, String> q, byte[] body, long now)
    {
        List<Long[]> points = decodePoints(bodyArray(body));
        List<Ticket> targets = new ArrayList<>();
        if (q.get("ids") != null && !q.get("ids").isEmpty())
        {
            targets = ticketsByIds(me, q);
        }
        else
        {
            for (Ticket ticket : tickets.values())
            {
                if (ticket.owner == me && ticket.end > now)
                {
                    targets.add(ticket);
                }
            }
        }
        for (Ticket ticket : targets)
        {
            ticket.points.addAll(points);
        }
        return inviteRefresh(me, q, now);
    }

    private Object appendDiagnostics(Account me, Map<String, String> q, byte[] body)
    {
        List<Ticket> targets = ticketsByIds(me, q);
        List<Object> events = bodyArray(body);
        for (Ticket ticket : targets)
        {
            ticket.diagnostics.addAll(events);
        }
        return map("ids", idsOf(targets), "events", (long) events.size());
    }

    /** Batch: each member runs through route() as if sent alone; one item per member, in order. */
    private Object batch(Account me, byte[] body, long now)
    {
        List<Object> items = new ArrayList<>();
        for (Object member : bodyArray(body))
        {
            Map<String, Object> reply;
            long code = 200;
            try
            {
                if (!(member instanceof Map<?, ?> request) || !(request.get("url") instanceof String url))
                {
                    throw new Failure("invalid_argument", "a batch member is an object {method, url[, body]}");
                }
                String method = request.get("method") instanceof String m ? m : "GET";
                byte[] memberBody = request.containsKey("body")
                    ? Json.write(request.get("body")).getBytes(StandardCharsets.UTF_8) : new byte[0];
                int mark = url.indexOf('?');
                String path = (mark < 0 ? url : url.substring(0, mark)).replaceFirst("^/?(v2/)?", "");
                if (path.equals("batch"))
                {
                    throw new Failure("invalid_argument", "a batch cannot hold a batch");
                }
                Map<String, String> query = parseQuery(mark < 0 ? null : url.substring(mark + 1));
                reply = envelope(route(me, method, path, query, memberBody, now), null, null);
            }
            catch (Failure failure)
            {
                code = "not_found".equals(failure.error) ? 404 : 400;
                reply = envelope(null, failure.error, failure.getMessage());
            }
            items.add(map("code", code, "body", reply));
        }
        return map("batch", items);
    }

    /**
     * Decodes append_location's points: each field is a delta from the previous point's value when that was
     * present (the first point's base is 0), else absolute; null or left out is unavailable.
     */
    private static List<Long[]> decodePoints(List<Object> array)
    {
        long[] previous = new long[8];
        boolean[] present = new boolean[8];
        Arrays.fill(present, true);
        List<Long[]> points = new ArrayList<>();
        for (Object item : array)
        {
            if (!(item instanceof List<?> fields))
            {
                throw new Failure("serialization_error", "a point is an array");
            }
            Long[] point = new Long[8];
            for (int f = 0; f < 8; f++)
            {
                Object value = f < fields.size() ? fields.get(f) : null;
                if (value instanceof Number number)
                {
                    previous[f] = number.longValue() + (present[f] ? previous[f] : 0L);
                    point[f] = previous[f];
                }
                present[f] = point[f] != null;
            }
            if (point[0] == null || point[1] == null || point[2] == null)
            {
                throw new Failure("serialization_error", "a point needs time, latitude and longitude");
            }
            points.add(point);
        }
        return points;
    }

    /**
     * Encodes points as the invite properties reader wants them: the first absolute, then deltas from the previous
     * point where that had the field, absolute where it had not, and an explicit null for every
     * unavailable field (the reader resets its base on null).
     */
    private static List<Object> encodePoints(List<Long[]> points)
    {
        List<Object> out = new ArrayList<>();
        Long[] previous = null;
        for (Long[] point : points)
        {
            List<Object> fields = new ArrayList<>();
            for (int f = 0; f < 8; f++)
            {
                boolean delta = point[f] != null && previous != null && previous[f] != null;
                fields.add(delta ? Long.valueOf(point[f] - previous[f]) : point[f]);
            }
            out.add(fields);
            previous = point;
        }
        return out;
    }

    private Ticket ownTicket(Account me, String id)
    {
        Ticket ticket = tickets.get(id);
        return ticket != null && ticket.owner == me ? ticket : null;
    }

    private Ticket liveTicket(Account me, String id, long now)
    {
        Ticket ticket = ownTicket(me, id);
        if (ticket == null || ticket.end <= now)
        {
            throw new Failure("incorrect_state", (ticket == null ? "no such ticket: " : "ticket has expired: ") + id);
        }
        return ticket;
    }

    private List<Ticket> ticketsByIds(Account me, Map<String, String> q)
    {
        List<Ticket> list = new ArrayList<>();
        for (String id : required(q, "ids").split(","))
        {
            Ticket ticket = ownTicket(me, id.trim());
            if (ticket == null)
            {
                throw new Failure("invalid_argument", "no such ticket: " + id);
            }
            list.add(ticket);
        }
        return list;
    }

    private static List<Object> idsOf(List<Ticket> list)
    {
        List<Object> ids = new ArrayList<>();
        list.forEach(ticket -> ids.add(ticket.id));
        return ids;
    }

    private static long lastView(Invite invite)
    {
        return invite.views.values().stream().mapToLong(Long::longValue).max().orElse(0L);
    }

    private static long viewing(Invite invite, long now)
    {
        return invite.views.values().stream().filter(seen -> seen + VIEWING_WINDOW > now).count();
    }

    /** The last change of the invite, counting the moment a viewer stopped counting as viewing. */
    private static long changedAt(Invite invite, long now)
    {
        long changed = invite.changed;
        for (long seen : invite.views.values())
        {
            if (seen + VIEWING_WINDOW <= now)
            {
                changed = Math.max(changed, seen + VIEWING_WINDOW);
            }
        }
        return changed;
    }

    private static Map<String, Object> property(long time, String name, Object value)
    {
        return map("t", time, "pid", 0L, "n", name, "v", value);
    }

    private static String codeKey(String code)
    {
        return code.replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static Object parseBody(byte[] body)
    {
        try
        {
            return Json.parse(new String(body, StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException bad)
        {
            throw new Failure("serialization_error", bad.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> bodyArray(byte[] body)
    {
        if (!(parseBody(body) instanceof List<?> list))
        {
            throw new Failure("serialization_error", "the body must be a JSON array");
        }
        return (List<Object>) list;
    }

    private static String required(Map<String, String> q, String key)
    {
        String value = q.get(key);
        if (value == null || value.isEmpty())
        {
            throw new Failure("required_argument", key + " is missing");
        }
        return value;
    }

    private static long number(Map<String, String> q, String key, long fallback)
    {
        String value = q.get(key);
        try
        {
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }
        catch (NumberFormatException bad)
        {
            throw new Failure("invalid_argument", key + " must be a number");
        }
    }

    private static long positive(Map<String, String> q, String key)
    {
        long value = number(q, key, 0);
        if (value <= 0)
        {
            throw new Failure("invalid_argument", key + " must be a positive number");
        }
        return value;
    }

    private static String decode(String raw)
    {
        try
        {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException bad)
        {
            return raw;
        }
    }

    private String newId(int length)
    {
        StringBuilder id = new StringBuilder(length);
        for (int n = 0; n < length; n++)
        {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private String uniqueId(Map<String, ?> taken, int length)
    {
        String id;
        do
        {
            id = newId(length);
        }
        while (taken.containsKey(id));
        return id;
    }

    private static Map<String, Object> envelope(Object response, String error, String detail)
    {
        Map<String, Object> meta = map("time", System.currentTimeMillis());
        if (error != null)
        {
            meta.put("error", error);
            meta.put("error_detail", detail);
        }
        Map<String, Object> reply = map("result", error == null ? "ok" : "failure");
        if (error == null)
        {
            reply.put("response", response);
        }
        reply.put("meta", meta);
        return reply;
    }

    private static Map<String, Object> map(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
