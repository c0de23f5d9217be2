package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 *  Static helpers for composing debug reports.
 *
 *  @hide
 */
class ReportHelper
{
    /**
     *  The application key.
     */
    public static String appKey;

    /**
     *  The device identifier.
     */
    public static String deviceId;

    /**
     *  The briroto api base url.
     */
    public static String baseUrl;

    /**
     *  The cached context holder.
     */
    public static GContextHolder contextHolder;

    /**
     *
     * Builds a debug report.
     *
     * @param  name                The report name.
     * @param  createTime          The time the report was created.
     * @param  runtimeReport       The runtime report text.
     * @param  errorReport         The error report text.
     *
     * @return  The report text.
     *
     */
    public static String createReport(String name, long createTime, String runtimeReport, String errorReport)
    {
        // The report is built in a fixed order: properties first, then the optional runtime and
        // error sections, which are skipped entirely when null or empty.
        StringBuilder sb = new StringBuilder(10240);

        // properties
        String key = Helpers.substrlen(Helpers.safeStr(appKey), 0, 6);
        sb.append("Properties:");
        sb.append("\nReport Name:       "); sb.append(name);
        sb.append("\nBase Url:          "); sb.append(Helpers.safeStr(baseUrl));
        sb.append("\nApplication Key:   "); sb.append(key); sb.append("...");
        // The version numbers are written out literally here, in the suffix and in the client
        // params; changing the API version means editing all of them together.
        sb.append("\nApi Version:       "); sb.append(2); sb.append('.'); sb.append(108); sb.append('.'); sb.append(258);
        sb.append("\nApi Version Full:  "); sb.append(2); sb.append('.'); sb.append(108); sb.append('.'); sb.append(258); sb.append('.'); sb.append(0); sb.append('.'); sb.append(0); sb.append('.'); sb.append(0);
        sb.append("\nApp Build Name:    "); sb.append(StaticConfig.BUILD_NAME);
        // Throws if contextHolder was never assigned, since it is read without a null check.
        DebugBase.appendReport(contextHolder.getContext(), sb);

        // runtime report
        if (!Helpers.isEmpty(runtimeReport))
        {
            sb.append("\n\nRuntime:"); sb.append(runtimeReport);
        }

        // error report
        if (!Helpers.isEmpty(errorReport))
        {
            sb.append("\n\nError Details:"); sb.append(errorReport);
        }

        // finished
        return sb.toString();
    }

    /**
     *
     * Creates a new report suffix string.
     *
     * @param  contextHolder         A context holder.
     * @param  createTime            The time the report was created.
     * @param  release               Whether the suffix is marked as release (R) or debug (D).
     *
     * @return  A suffix string in the format: time_random_deviceid_BUILD_2.108_258_[R|D]_lang_osversion_brand_model.
     *
     */
    public static String createReportSuffix(GContextHolder contextHolder, long createTime, boolean release)
    {
        // Segments are joined with underscores, so any segment that itself contains an underscore
        // makes the suffix ambiguous to split.
        StringBuilder sb = new StringBuilder(256);
        sb.append(Platform.timeToString(createTime));
        sb.append('_');
        // The random hex keeps two reports created in the same time unit from getting the same
        // suffix.
        sb.append(Platform.getRandom4Hex());
        sb.append('_');
        // A missing device id is replaced by a fixed placeholder so the segment count stays
        // constant.
        sb.append(null != deviceId ? deviceId : Helpers.staticString("unknown-device-id"));
        sb.append('_');
        sb.append(StaticConfig.BUILD_NAME);
        sb.append('_');
        sb.append(2);
        sb.append('.');
        sb.append(108);
        sb.append('_');
        sb.append(258);
        // The release flag writes _R_ or _D_, which also supplies the separators on both sides.
        sb.append(release ? "_R_" : "_D_");
        sb.append(Platform.getLanguage());
        sb.append('_');
        sb.append(Platform.getOsVersion());
        sb.append('_');
        sb.append(Platform.getDeviceBrand());
        sb.append('_');
        sb.append(Platform.getDeviceModel());
        return sb.toString();
    }

    /**
     *
     * Gathers various information about all currently active Briroto instances.
     *
     * @param  platforms        The currently active platforms.
     * @param  includeTickets   If true then ticket counts and invite codes are included.
     *
     * @return  A runtime report.
     *
     */
    public static String createRuntimeReport(GVector<GBrirotoPrivate> platforms, boolean includeTickets)
    {
        // check if there are platforms
        if ((null == platforms) || (0 == platforms.size()))
        {
            // Null and empty vectors both give this single line, never an empty string.
            return Helpers.staticString("\nNo platforms found");
        }

        // prepare helper objects
        GBrirotoPrivate briroto;
        GCorrectedTime time;
        GPrimitive settings;
        GConfigPrivate config;
        Enumeration<String> en;
        GPrimitive accountsData;
        GPrimitive accountData;
        String key;
        GHistoryManager historyManager;
        GArray<GTicket> tickets;
        GTicket ticket;
        GArray<GInvite> invites;
        GInvite invite;
        String code;
        int count;
        // One timestamp is taken for the whole report so every platform's durations are measured
        // against the same instant.
        long now = Concurrent.getTime();

        // process
        StringBuilder sb = new StringBuilder(10240);
        int len = platforms.size();
        for (int i=0; i<len; ++i)
        {
            // process config
            briroto = platforms.elementAt(i);
            // Unstarted platforms have no usable config, so only a marker line is written for
            // them.
            if (!briroto.isStarted())
            {
                // skip unstarted platforms
                sb.append("\nNot started platform found");
                continue;
            }

            // get config
            config = (GConfigPrivate)briroto.getConfig();

            // The full config contents are serialized here, so whatever the config holds ends up
            // in the report text.
            sb.append("\nConfig:            "); sb.append(JsonSerializer.toString(config.getContents()));

            sb.append("\nDevice Id:         "); sb.append(Helpers.safeStr(config.getDeviceId()));

            accountsData = config.getAccounts();
            if ((null != accountsData) && (0 != accountsData.size()))
            {
                // construct report accounts map and write it
                settings = new Primitive(2);
                en = accountsData.getKeys();
                while (en.hasMoreElements())
                {
                    // some providers may have empty settings - ignore them
                    key = en.nextElement();
                    accountData = accountsData.get(key);
                    if (null == accountData)
                    {
                        continue;
                    }

                    // use only limited part
                    settings.put(key, accountData.getString(Helpers.staticString("un")));
                }
                sb.append("\nAccounts:          "); sb.append(JsonSerializer.toString(settings));
            }

            // platform lifetime and history
            time = briroto.getCorrectedTime();
            if (null != time)
            {
                // Lifetime and state duration are in whole seconds; for example, a start time
                // 125400 ms before now prints 125.
                sb.append("\nLifetime:          "); sb.append((now - time.getPlatformStartTime()) / 1000);
                sb.append("\nSwitches:          "); sb.append(time.getStateChangesCount());
                sb.append("\nState:             "); sb.append(briroto.isActive() ? "active" : "passive");
                sb.append("\nState Duration:    "); sb.append((now - time.getLastStateChangeTime()) / 1000);
            }

            // ticket details
            if (includeTickets)
            {
                historyManager = briroto.getHistoryManager();
                if (null != historyManager)
                {
                    tickets = historyManager.getTickets();
                    if (null != tickets)
                    {
                        count = tickets.length();
                        if (0 == count)
                        {
                            // With no tickets this moves on to the next platform; nothing after
                            // this point in the loop body writes for it.
                            continue;
                        }
                        sb.append("\nTickets Count:     "); sb.append(count);
                        sb.append("\nTickets:          ");
                        // At most three tickets are listed, and only the first invite code of
                        // each, although the count line shows the full total.
                        count = Math.min(count,  3);
                        for (int j=0; j<count; ++j)
                        {
                            ticket = tickets.at(j);
                            if (null != ticket)
                            {
                                invites = ticket.getInvites();
                                if ((null != invites) && (0 != invites.length()))
                                {
                                    invite = invites.at(0);
                                    if (null != invite)
                                    {
                                        code = invite.getCode();
                                        if (!Helpers.isEmpty(code))
                                        {
                                            sb.append(' ');
                                            sb.append(code);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // done
        return sb.toString();
    }

    /**
     *
     * Gathers various information about client and environment.
     *
     * @param  contextHolder     A context holder.
     *
     * @return  A set of URL encoded parameters appropriate for the back end.
     *
     */
    public static String createClientParams(GContextHolder contextHolder)
    {
        StringBuilder sb = new StringBuilder(512);

        sb.append("app=");    sb.append(Helpers.urlEncode(Platform.getAppName(contextHolder.getContext())));
        sb.append("&ver=");   sb.append(Platform.getAppVersion(contextHolder.getContext()));
        sb.append("&api=");   sb.append(2); sb.append('.'); sb.append(108); sb.append('.'); sb.append(258);
        sb.append("&os=");    sb.append(Platform.getOsName());
        sb.append("&osver="); sb.append(Platform.getOsVersion());
        sb.append("&device="); sb.append(Helpers.urlEncode(Platform.getDeviceName()));
        sb.append("&build="); sb.append(StaticConfig.BUILD_NAME);
        sb.append("&tz=");
        long secondsFromGMT = Platform.secondsFromGMT();
        // Both parts come from the absolute offset and the sign is written separately; for
        // example, -19800 seconds gives 330 minutes, printed as -05:30.
        int minutesFromGMT = (int)(Math.abs(secondsFromGMT / 60));
        int hoursFromGMT = minutesFromGMT / 60;
        minutesFromGMT = minutesFromGMT % 60;
        if (secondsFromGMT < 0)
        {
            sb.append('-');
        }
        // Hours and minutes are padded to two digits so the value always reads as HH:MM.
        if (10 > hoursFromGMT)      sb.append('0');
        sb.append(hoursFromGMT);    sb.append(':');
        if (10 > minutesFromGMT)    sb.append('0');
        sb.append(minutesFromGMT);
        sb.append("&locale="); sb.append(Platform.getLanguage());
        sb.append("&region="); sb.append(Platform.getRegion());

        return sb.toString();
    }
}
