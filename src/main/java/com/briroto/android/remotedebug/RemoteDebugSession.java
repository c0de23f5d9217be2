/*
 * Runs one remote debugging session over a PersistentChannel socket, exchanging DevTools-style
 * JSON messages. start opens the channel and subscribes to SDK events. connected sends a hello
 * envelope, while SDK events go out as ticket summaries and details and, when enabled, as raw
 * event records. Incoming text messages are dispatched on their "method" field to console
 * commands, DOM or Page handlers, or a plain ack. logLevel and eventsEnabled are set by console
 * commands and gate what log and eventsOccurred send; stop unsubscribes and closes the channel.
 */
package com.briroto.android.remotedebug;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.PersistentChannel;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;

class RemoteDebugSession implements GRemoteDebugger, GWebSocketListener
{

    /**
     * Set only by connected and cleared by disconnected and stop; failed leaves it unchanged.
     */
    private boolean connected = false;
    /**
     * log forwards only severities at or above this value; start sets 7.
     */
    private int logLevel;
    private boolean eventsEnabled;
    /**
     * Non-null only between start and stop; start, stop and the callbacks use it as the "session
     * running" marker.
     */
    private GBrirotoPrivate briroto;
    private PersistentChannel channel;
    private GRemoteDebugListener listener;

    /**
     * Serializes the ticket's details, wraps them in the message envelope and sends them as JSON
     * over the channel.
     */
    private void sendTicketDetails(GUserTicket t)
    {
        GPrimitive msg = MessageEnvelope.wrap(CardSerializer.serializeTicketDetails(t, true, briroto));
        String data =
        JsonSerializer.toString(msg);
        channel.send(data);
    }

    private void sendTicketSummary(GUserTicket t)
    {
        GPrimitive msg = MessageEnvelope.wrap(CardSerializer.serializeTicketSummary(t, true, briroto));
        String data =
        JsonSerializer.toString(msg);
        channel.send(data);
    }

    /**
     * The hello message goes out before connected is set and before the listener hears of the
     * connection.
     */
    @Override
    public void connected(GWebSocket socket)
    {
        GPrimitive hello = SessionHello.create(briroto);
        GPrimitive msg = MessageEnvelope.wrap(hello);
        String data = JsonSerializer.toString(msg);
        channel.send(data);

        connected = true;
        if (null != listener)
        {
            listener.connected();
        }
    }

    @Override
    public void disconnected(GWebSocket socket)
    {
        connected = false;
        if (null != listener)
        {
            listener.disconnected();
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int id, int param1, Object data)
    {
        // Events that arrive before start has set briroto, or after stop, are dropped.
        if(this.briroto==null)
            return;

        if(channel!=null)
        {
            // For event id 1, param1 is checked as a bit mask and data must be a GUserTicket. Bit
            // 0x100000 sends a summary and bit 0x200000 sends details, so param1 0x300000 sends a
            // summary and then details.
            if (1 == id)
            {
                if ((param1 & 0x100000) != 0)
                {
                    sendTicketSummary((GUserTicket)data);
                }
                if ((param1 & 0x200000) != 0)
                {
                    sendTicketDetails((GUserTicket)data);
                }
            }

            // This check is independent of the ticket messages above, so with events enabled one
            // id-1 event can produce up to three messages.
            if (eventsEnabled)
            {
                GPrimitive obj = MessageEnvelope.wrap(CardSerializer.serializeEvent(id, param1, data));
                String evtMsg = JsonSerializer.toString(obj);
                channel.send(evtMsg);
            }
        }
    }

    @Override
    public void failed(GWebSocket socket, int code)
    {
        // Only the listener is told of the failure; the connected flag keeps its value.
        if(null!=listener)
        {
            listener.failed();
        }
    }

    /**
     * Binary frames are ignored; only text messages are handled.
     */
    @Override
    public void messageReceived(GWebSocket socket, final byte[] data)
    {

    }

    @Override
    public void messageReceived(GWebSocket socket, String strMsg)
    {
        if(briroto==null)
            return;

        if(channel!=null)
        {
            if (!Helpers.isEmpty(strMsg))
            {
                String msg = Helpers.staticString("------Debugger messageReceived-------");
                DebugBase.writeConsole(false, msg);
                DebugBase.writeConsole(false, strMsg);

                // Anything that doesn't parse to a primitive ends handling with no reply.
                GPrimitive pMsg = JsonSerializer.toPrimitive(strMsg);//assume it is a map and not array
                if (null == pMsg)
                {
                    return;
                }

                String c = pMsg.getString(Helpers.staticString("method"));
                boolean ok = !Helpers.isEmpty(c);
                if (!ok)
                {
                    return;
                }

                if (c.equals("Runtime.evaluate"))
                {
                    GPrimitive params = pMsg.get(Helpers.staticString("params"));

                    boolean isConsoleCmd = params.getString(Helpers.staticString("objectGroup")).equals("console");
                    if (isConsoleCmd)
                    {
                        String expression = params.getString(Helpers.staticString("expression"));
                        // indexOf > 0 needs a name before '=', so "=5" falls through to the other
                        // commands. "logging=5" splits into "logging" and "5".
                        if (expression.indexOf('=') > 0)
                        {

                            GVector<String> cmdArr = Helpers.split(expression,"=");
                            if (cmdArr.at(0).equalsIgnoreCase("logging"))
                            {
                                // For example, "logging=5" sets logLevel 5, after which log drops
                                // severities 0 to 4.
                                int level = (int) Helpers.toLong(cmdArr.at(1));
                                setConsoleDomainLogLevel(level);
                            }
                            else if (cmdArr.at(0).equalsIgnoreCase("events"))
                            {
                                // Only the exact values "true", "1" and "yes" enable events; any
                                // other value, including "True", disables them.
                                boolean enabled = cmdArr.at(1).equals("true") || cmdArr.at(1).equals("1") || cmdArr.at(1).equals("yes");
                                setConsoleDomainEventsEnabled(enabled);
                            }
                        }
                        else if (expression.equalsIgnoreCase("refreshdom"))
                        {

                            // The refreshed DOM is sent directly on the socket, not through the
                            // channel or the message envelope.
                            socket.send(JsonSerializer.toString(DomHandler.refreshDom()));
                        }
                        else if (expression.equalsIgnoreCase("help"))
                        {
                            String help = Helpers.staticString("Commands:\n    events=(true|false)\n            Toggles event logging. ex: events=true\n    refreshdom\n            Causes the Elements tab to refresh its contents.\n    logging=(0 - 7)\n            Changes text logging level displayed in this Console. 0 displays all log levels, 7 displays none. ex: logging=5\n    help\n            Displays this text.");
                            // Severity 100 passes every logLevel up to 100, so help is shown even
                            // at the default level 7.
                            log(100, help, false);
                        }
                    }
                }

                else if (c.equals("DOM.getDocument"))
                {

                    String responseMsg = JsonSerializer.toString(DomHandler.getDocument(pMsg, briroto));
                    socket.send(responseMsg);
                }

                else if (c.equals("Page.getResourceTree"))
                {
                    GPrimitive treeMsg = PageHandler.getResourceTree(pMsg, briroto);
                    String strMsgTree = JsonSerializer.toString(treeMsg);
                    DebugBase.writeConsole(false, strMsgTree);
                    socket.send(strMsgTree);
                }

                else if (c.equals("Page.getResourceContent"))
                {
                    GPrimitive fileMsg = PageHandler.getResourceContent(pMsg, briroto);
                    String strMsgFile = JsonSerializer.toString(fileMsg);
                    DebugBase.writeConsole(false, strMsgFile);
                    socket.send(strMsgFile);
                }

                else
                {
                    //send an ACK back
                    GPrimitive ack = CoreFactory.createPrimitive(2);
                    // Methods not handled above get a reply echoing the request's id with a null
                    // "error" field.
                    long msgId = pMsg.getLong(Helpers.staticString("id"));
                    ack.put(Helpers.staticString("id"), msgId);
                    ack.putNull(Helpers.staticString("error"));
                    socket.send(JsonSerializer.toString(ack));
                }
            }
        }
    }

    public RemoteDebugSession()
    {
    }

    @Override
    public void start(GBriroto _briroto, String serverURL, String authToken)
    {
        // A second start while running is ignored; a stopped session can start again because stop
        // clears briroto.
        if(briroto!=null)
            return;

        logLevel = 7;
        eventsEnabled = false;

        channel = new PersistentChannel(_briroto.getHandler());
        channel.open(serverURL,Helpers.wrapThis(this));

        // briroto is set after the channel opens; eventsOccurred and messageReceived return early
        // while it is null.
        briroto = (GBrirotoPrivate) _briroto;
        briroto.addListener(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // Cleared first, so isConnected returns false even when stop returns early because the
        // session never started.
        connected = false;

        if(briroto==null)
            return;

        // Unsubscribes before clearing briroto and closing the channel, so no event callback
        // reaches a closed channel.
        briroto.removeListener(Helpers.wrapThis(this));
        briroto = null;

        channel.close();
        channel = null;
    }

    @Override
    public void setListener(GRemoteDebugListener _listener)
    {
        listener = _listener;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void setConsoleDomainLogLevel(int level)
    {
        logLevel = level;
    }

    @Override
    public void setConsoleDomainEventsEnabled(boolean enable)
    {
        eventsEnabled = enable;
    }

    @Override
    public void log(int severity, String text, boolean queue)
    {
        // The filter uses the original severity, but a queued line is serialized with severity 5.
        // For example, with logLevel 7, severity 8 and queue true, the line is sent with severity
        // 5.
        if (severity >= logLevel)
        {
            GPrimitive logLine = CardSerializer.serializeLog(text, queue ? 5: severity);
            GPrimitive msg = MessageEnvelope.wrap(logLine);
            channel.send(JsonSerializer.toString(msg));
        }
    }
}
