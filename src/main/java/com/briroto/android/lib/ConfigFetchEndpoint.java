/*
 * Fetches the server configuration and applies it to the local config. A streaming JSON handler
 * sorts known keys by nesting depth into typed fields that have defaults, and the endpoint exposes
 * that handler as its response. Once the result is "ok", process() copies the parsed values into
 * GConfigPrivate, refreshes the debug levels and saves. cancel() swaps in a fresh handler, so a
 * later attempt parses from defaults again.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class ConfigFetchEndpoint extends BaseApiEndpoint {

    /*********************************************************************
     *
     *   Internal types
     *
     *********************************************************************/
    private static class ConfigResponseHandler extends JsonHandler {

        /**
         * The numeric limits default to 0, which process() reads as "not sent", leaving the
         * current config value in place.
         */
        public long       maxTicketDuration;
        public long       postRatePeriod;
        public long       maxNameLength;
        public GPrimitive supportedServers;
        public String     logUrl;
        /**
         * fileLevel and debugLevel have no default and stay null when the reply omits them;
         * process() passes them on as they are.
         */
        public String     fileLevel;
        public String     debugLevel;
        public long       logUploadFrequency;
        public boolean    postRatePluggedHigh;
        public boolean    accuracyPluggedHigh;
        public boolean    postRateStationaryLow;
        public boolean    accuracyStationaryLow;
        public boolean    invitePollPushEnabled;
        public String     configLabel;
        public long       etaUpdateInterval;
        /**
         * Created only when an invite_urls key appears at depth 2; staying null tells endObject
         * there are no URLs to collect.
         */
        private JsonSerializer.PrimitiveHandler urlsParser;

        /**
         * Any key missing from the reply keeps these defaults, for example etaUpdateInterval stays
         * 60000 and invitePollPushEnabled stays true, and process() then writes them into the
         * config as they stand.
         */
        public ConfigResponseHandler() {
            maxTicketDuration = 0;
            postRatePeriod    = 0;
            maxNameLength     = 0;
            logUrl            = Helpers.emptyString();
            postRatePluggedHigh   = true;
            accuracyPluggedHigh   = true;
            postRateStationaryLow = false;
            accuracyStationaryLow = false;
            invitePollPushEnabled = true;
            logUploadFrequency = 0;
            etaUpdateInterval = 60000;
        }

        /**
         * Every key is remembered in key because primitive() receives only the depth and value and
         * must match against the most recently started key.
         */
        @Override
        public boolean startPair(int depth, String key) {
            // save the current key
            this.key = key;

            // Only invite_urls one level below the top object gets a nested handler; the pushed
            // PrimitiveHandler collects that key's value, and its result is read when the
            // enclosing depth-2 object closes.
            if ((2 == depth) && key.equals("invite_urls")) {
                urlsParser = new JsonSerializer.PrimitiveHandler(stack, depth);
                stack.pushHandler(urlsParser);
            }

            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value) {
            // Depth selects the level of the reply: depth 1 carries the top-level result, depth 2
            // the config values plus time and error fields, and depth 3 the log url, file and
            // debug levels and upload frequency; unknown keys at any depth are ignored.
            switch (depth) {
                case 1: {
                    // grab result
                    if (key.equals("result")) {
                        result = value.ownString(true);
                    }
                    break;
                }
                case 2: {
                    if (key.equals("config")) {
                        configLabel = value.ownString(true);
                    }
                    else if (key.equals("max_ticket_duration")) {
                        maxTicketDuration = value.getLong();
                    } else if (key.equals("post_rate_period")) {
                        postRatePeriod = value.getLong();
                    } else if (key.equals("max_name_length")) {
                        maxNameLength = value.getLong();
                    } else if (key.equals("post_rate_plugged_high")) {
                        postRatePluggedHigh = value.getBool();
                    } else if (key.equals("accuracy_plugged_high")) {
                        accuracyPluggedHigh = value.getBool();
                    } else if (key.equals("post_rate_stationary_low")) {
                        postRateStationaryLow = value.getBool();
                    } else if (key.equals("accuracy_stationary_low")) {
                        accuracyStationaryLow = value.getBool();
                    } else if (key.equals("invite_poll_push_enabled")) {
                        invitePollPushEnabled = value.getBool();
                    } else if (key.equals("eta_update_interval")) {
                        etaUpdateInterval = value.getLong();
                    } else if( key.equals("time") )  {
                        time = value.getLong();
                    } else if( key.equals("error") ) {
                        error = value.ownString(true);
                    } else if( key.equals("error_detail") ) {
                        errorDetail = value.ownString(true);
                    }
                    break;
                }
                case 3: {
                    if (key.equals("url")) {
                        logUrl = value.ownString(true);
                    } else if (key.equals("file")) {
                        fileLevel = value.ownString(true);
                    } else if (key.equals("debug")) {
                        debugLevel = value.ownString(true);
                    } else if (key.equals("upload_frequency")) {
                        logUploadFrequency = value.getLong();
                    }
                    break;
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            switch (depth) {
                // Closing the top-level object ends this handler's work, so it removes itself from
                // the shared stack.
                case 1: {
                    // pop ourselves off the stack
                    stack.popHandler();
                    break;
                }
                case 2: {
                    // see if we have the data we wanted
                    if (null != urlsParser) {
                        supportedServers = new Primitive(2);
                        GPrimitive urls = urlsParser.getResult();
                        int count = urls.size();
                        for (int i = 0; i < count; ++i) {
                            String url = urls.getString(i);
                            supportedServers.put(url, 0L);
                        }
                    }
                    break;
                }
            }
            return true;
        }
    }

    /*********************************************************************
     *
     *   GApiEndpoint implementation
     *
     *********************************************************************/
    // constructor
    public ConfigFetchEndpoint(GBrirotoPrivate briroto) {
        // The same handler is stored as the base class response, which getResult, getTime and
        // getError read, and as configResponse, which process() reads for the typed fields.
        m_briroto  = briroto;
        m_config   = (GConfigPrivate)m_briroto.getConfig();
        response = configResponse = new ConfigResponseHandler();
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint) {
        // Returns 4 when the other endpoint is also a config fetch, and otherwise 0, the same
        // value the base class returns.
        if (!(endpoint instanceof ConfigFetchEndpoint)) {
            return 0;
        }
        return 4;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("config");
        // Returns false because the path has no query string, so BaseApiEndpoint.appendUrl starts
        // any debug warnings parameter with '?'.
        return false;
    }

    @Override
    public void cancel() {
        // Both references are replaced together, so response and configResponse keep pointing at
        // the same fresh handler with default values.
        response = configResponse = new ConfigResponseHandler();
    }

    @Override
    public boolean process() {
        // Nothing is written to the config unless the parsed result equals "ok"; otherwise
        // process() returns false and the current config is left as it was.
        if (configResponse.result.equals("ok")) {
            long maxTicketDuration = configResponse.maxTicketDuration;
            // A zero value means the key was absent or sent as 0, so the stored limit is kept; the
            // period and name length are narrowed to int when stored, keeping only the low 32 bits
            // of a larger long.
            if (0 != maxTicketDuration) {
                m_config.setMaximumTicketDuration(maxTicketDuration);
            }

            long postRatePeriod = configResponse.postRatePeriod;
            if (0 != postRatePeriod) {
                m_config.setPostRatePeriod((int)postRatePeriod);
            }

            long maxNameLength = configResponse.maxNameLength;
            if (0 != maxNameLength) {
                m_config.setMaximumNicknameLength((int)maxNameLength);
            }

            // update the log url if it changed
            if (!Helpers.isEmpty(configResponse.logUrl) &&
                !Helpers.safeEquals(configResponse.logUrl, m_config.getLogUrl()) ) {
                m_config.setLogUrl(configResponse.logUrl);
            }

            // The file and debug levels are stored before Debug.updateLevels reads the config, so
            // the new levels take effect within this same call.
            m_config.setFileLevel(configResponse.fileLevel);
            m_config.setDebugLevel(configResponse.debugLevel);
            if( configResponse.logUploadFrequency != m_config.getLogUploadFrequency() ) {
                m_config.setLogUploadFrequency(configResponse.logUploadFrequency);
            }
            Debug.updateLevels(m_config);

            // save supported urls
            GPrimitive supportedServers = configResponse.supportedServers;
            // Left unchanged when the reply carried no invite_urls.
            if (null != supportedServers) {
                m_config.setSupportedServers(supportedServers);
            }

            m_config.setPostRatePluggedHigh(configResponse.postRatePluggedHigh);
            m_config.setAccuracyPluggedHigh(configResponse.accuracyPluggedHigh);
            m_config.setPostRateStationaryLow(configResponse.postRateStationaryLow);
            m_config.setAccuracyStationaryLow(configResponse.accuracyStationaryLow);
            m_config.setInvitePollPushEnabled(configResponse.invitePollPushEnabled);
            m_config.setEtaUpdateInterval(configResponse.etaUpdateInterval);

            m_config.saveConfigVersionInfo();
            m_config.setConfigLabel(configResponse.configLabel);

            // save the configuration
            m_config.save();

            return true;
        }
        return false;
    }

    /*********************************************************************
     *
     *   Members
     *
     *********************************************************************/
    private GBrirotoPrivate       m_briroto;
    private GConfigPrivate        m_config;
    private ConfigResponseHandler configResponse;
}
