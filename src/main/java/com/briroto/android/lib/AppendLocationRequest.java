/*
 * Uploads a batch of locations for one ticket, or for no ticket when it is null, and reads the
 * reply as an invites refresh. url() puts the last invite refresh time and some flags in the
 * query. post() encodes the locations as a compact, delta-coded JSON array and caches it.
 * process() applies the invites reply only when its result is "ok". cancel() drops both the cached
 * body and the reply, so a retry rebuilds them.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class AppendLocationRequest extends BaseRequest {

    public AppendLocationRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GLinkedList<GLocation> locations) {
        mBriroto = briroto;
        // A null ticket leaves the id null, so url() leaves out the ids parameter.
        mTicketId = (null == ticket) ? null : ticket.getId();
        mLocations = locations;
        mSiblings = mBriroto.areSiblingTicketsAllowed();
        mViewers = mBriroto.isInviteViewersTrackingEnabled();
        mSharingSpeed = mBriroto.getConfig().isSharingSpeed();
        mCachedPost = null;
        // The same fresh reply object goes into the base class's response field and stays typed
        // here, so process() can read its fields.
        response = mInvitesResponse = new InvitesRefreshEndpoint.InvitesResponse(mViewers);
        mSinceTime = mBriroto.getTicketProtocol().getLastInviteRefreshTime();
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb) {
        // Example: since 1500, ticket "abc", siblings on and viewers off give
        // tickets/append_location?since=1500&expired=true&ids=abc&siblings=true; a since of 0
        // drops the expired parameter.
        sb.append("tickets/append_location?since=");
        sb.append(mSinceTime);
        if (0 != mSinceTime) {
            sb.append("&expired=true");
        }
        if (!Helpers.isEmpty(mTicketId)) {
            sb.append("&ids=");
            sb.append(mTicketId);
        }
        if (mSiblings) {
            sb.append("&siblings=true");
        }
        if (mViewers) {
            sb.append("&viewers=true");
        }
        return true;
    }

    @Override
    public String post() {
        // The body is built once per attempt; only cancel() clears it.
        if (!Helpers.isEmpty(mCachedPost)) {
            return mCachedPost;
        }

        // p0 holds the values last written to the payload and p1 the current location's values, in
        // the order time, latitude, longitude, speed, bearing, altitude, horizontal accuracy and
        // vertical accuracy.
        long[] p0 = new long[8];
        long[] p1 = new long[8];

        for (int i = 0; i < 8; ++i) {
            p0[i] = 0;
        }

        long time;
        int ind = 0;
        StringBuilder payload = new StringBuilder(100 * mLocations.size());
        GLocation loc = null;
        boolean post;
        int until;
        int count = mLocations.size();

        // 268435455 marks a value that is not available
        payload.append('[');
        Enumeration<GLocation> x = mLocations.elements();
        while (x.hasMoreElements()) {
            loc = x.nextElement();

            p1[0] = loc.getTime();
            // Coordinates become integer millionths of a degree, e.g. 37.123456 becomes 37123456;
            // speed is scaled by 100 and the remaining fields are truncated to whole units.
            p1[1] = (long)(loc.getLatitude() * 1000000);
            p1[2] = (long)(loc.getLongitude() * 1000000);
            p1[3] = (mSharingSpeed && loc.hasSpeed()) ? (long)(loc.getSpeed() * 100) : 268435455L;
            p1[4] = loc.hasBearing() ? (long)(loc.getBearing()) : 268435455L;
            p1[5] = loc.hasAltitude() ? (long)(loc.getAltitude()) : 268435455L;
            p1[6] = loc.hasHAccuracy() ? (long)(loc.getHAccuracy()) : 268435455L;
            p1[7] = loc.hasVAccuracy() ? (long)(loc.getVAccuracy()) : 268435455L;

            // The first and last locations are always written; any other is written only if a
            // field other than time differs from the last written entry, so a run of identical
            // fixes collapses to its first entry plus the final one.
            post = ((0 == ind) || ((count - 1) == ind));
            if (false == post) {
                for (int i = 1; i < p1.length; ++i) {
                    if (p0[i] != p1[i]) {
                        post = true;
                        break;
                    }
                }
            }
            if (post) {
                until = 7;
                // Trailing unavailable fields are trimmed rather than sent; an unavailable field
                // before an available one is written as null.
                while ((until >= 0) && (268435455L == p1[until])) {
                    --until;
                }
                payload.append('[');
                for (int i = 0; i <= until; ++i) {
                    if (268435455L != p1[i]) {
                        // Each value is the difference from the last written value, or the
                        // absolute value when that one was unavailable; p0 starts at zero, so the
                        // first entry carries absolute values. Example: latitudes 37123456 then
                        // 37123500 are written as 37123456 and 44.
                        if (268435455L != p0[i]) {
                            time = p1[i] - p0[i];
                            payload.append(time);
                        } else {
                            payload.append(p1[i]);
                        }
                    } else {
                        payload.append("null");
                    }
                    if (until != i) {
                        payload.append(',');
                    }
                }
                payload.append(']');
                // The last location is always written, so the array never ends with a stray comma;
                // an empty list yields "[]".
                if (ind != count - 1) {
                    payload.append(',');
                }
                // The baseline only moves on written entries, so skipped locations don't shift
                // later deltas.
                for (int i = 0; i < p1.length; ++i) {
                    p0[i] = p1[i];
                }
            }
            ++ind;
        }
        payload.append(']');

        mCachedPost = payload.toString();
        return mCachedPost;
    }

    @Override
    public boolean process() {
        boolean success = false;
        if (mInvitesResponse.result.equals("ok")) {
            success = true;
            // apply the results
            InvitesRefreshEndpoint.applyInviteRefresh(mBriroto, mInvitesResponse);
            mBriroto.getServerPost().rememberEvents(512);
        }
        return success;
    }

    @Override
    public void cancel() {
        mCachedPost = null;
        // A retried attempt neither reuses the old body nor sees the previous result.
        response = mInvitesResponse = new InvitesRefreshEndpoint.InvitesResponse(mViewers);
    }

    @Override
    public int shouldAdd(GApiEndpoint pendingRequest) {
        int ret = 0;
        if (pendingRequest instanceof InvitesRefreshEndpoint) {
            // Code 4 is returned when the pending request is a InvitesRefreshEndpoint.
            ret = 4;
        }
        return ret;
    }

    private GBrirotoPrivate mBriroto;

    private long mSinceTime;

    private boolean mSiblings;

    private boolean mViewers;

    private String mTicketId;

    private GLinkedList<GLocation> mLocations;

    private String mCachedPost;

    private InvitesRefreshEndpoint.InvitesResponse mInvitesResponse;

    private boolean mSharingSpeed;
}
