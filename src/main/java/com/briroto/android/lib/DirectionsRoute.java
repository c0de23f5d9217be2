/*
 * Tracks one directions request (request time, origin, destination and travel mode) and its
 * outcome. state starts at 0 and becomes 1 when fetchingStarted stores the root. set() records
 * eta, etaTs and the track and moves to 2. failed() and noRouteFound() move to 3. Each outcome
 * sends a type 19 event through the CommonSink with code 1, 2 or 4. Listener and context calls are
 * all forwarded to that same sink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class DirectionsRoute implements GDirectionsPrivate {
	public DirectionsRoute(long requestTime, GLatLng originLatLng, GLatLng destinationLatLng, int travelMode) {
		// Initialize.
		state = 0;
		this.requestTime = requestTime;
		origin = originLatLng;
		destination = destinationLatLng;
		this.travelMode = travelMode;
		etaTs = 0;
		eta = 0;
		// This sink holds the listeners and context for this route and dispatches every event
		// below.
		sink = new CommonSink(Helpers.staticString("Directions"));
	}

	@Override
	public void fetchingStarted(GBriroto root) {
		// Start fetching.
		state = 1;
		// Without this root the notify methods return early. An outcome that arrives before
		// fetchingStarted is stored but never broadcast.
		briroto = root;
	}

	@Override
	public void set(long etaTs, long eta, GTrack track) {
		// Finished constructing (success).
		this.etaTs = etaTs;
		this.eta = eta;
		this.track = track;
		// state and the result fields are set before notifying, so listeners reading getState(),
		// getEta() or getTrack() see the new values.
		state = 2;
		notifyCompleted();
	}

	@Override
	public void failed() {
		// Finished constructing (failed).
		state = 3;
		notifyFailed();
	}

	@Override
	public void noRouteFound() {
		// Didn't find a route with the given origin + destination + travelMode. Reset the travel mode.
		travelMode = 1;
		// Both failure paths end in state 3. Listeners tell them apart only by event code, 2 for
		// failed() and 4 for noRouteFound(), and only this path resets travelMode to 1.
		state = 3;
		notifyNoRouteFound();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Private
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void notifyCompleted() {
		// Each notify method fires at most once per fetchingStarted because it clears briroto
		// after sending. For example, set() after failed() still updates eta and track but sends
		// no event.
		if (null == briroto) {
			return;
		}

		// Setup event fields.
		eventsOccurred(briroto, 19, 1, Helpers.wrapThis(this));

		// No need to keep the reference.
		briroto = null;
	}

	private void notifyFailed() {
		if (null == briroto) {
			return;
		}

		// Setup event fields.
		eventsOccurred(briroto, 19, 2, Helpers.wrapThis(this));

		// No need to keep the reference.
		briroto = null;
	}

	private void notifyNoRouteFound() {
		if (null == briroto) {
			return;
		}

		// Setup event fields.
		eventsOccurred(briroto, 19, 4, Helpers.wrapThis(this));

		// No need to keep the reference.
		briroto = null;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	// GDirections Interface Implementation
	//////////////////////////////////////////////////////////////////////////////////////////////
    @Override public long getRequestTime() {
        return requestTime;
    }

    @Override public GLatLng getOrigin() {
        return origin;
    }

    @Override public GLatLng getDestination() {
        return destination;
    }

    @Override public int getTravelMode() {
        return travelMode;
    }

    @Override public int getState() {
        return state;
    }

    @Override public long getEta() {
        return eta;
    }

    @Override public long getEtaTs() {
        return etaTs;
    }

	@Override public GTrack getTrack() {
		return track;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	// GCommon Interface Implementation
	//////////////////////////////////////////////////////////////////////////////////////////////
    @Override public void associateContext(long ctxId, Object obj) {
        sink.associateContext(ctxId, obj);
    }

    @Override public void clearContext(long ctxId) {
        sink.clearContext(ctxId);
    }

    @Override public void deriveContext(GEventSink sink) {
        this.sink.deriveContext(sink);
    }

    @Override public void eventsOccurred(GBriroto briroto, int type, int code, Object obj) {
        // The sink receives Helpers.wrapThis(this) as the event source, and the notify methods
        // pass the same wrapped value as the event object.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, obj);
    }

    @Override public Object getContext(long key) {
        return sink.getContext(key);
    }

    @Override public Enumeration<Long> getContextKeys() {
        return sink.getContextKeys();
    }

    @Override public boolean hasContext(long key) {
        return sink.hasContext(key);
    }

    

	//////////////////////////////////////////////////////////////////////////////////////////////
	// GEventSink Interface Implementation
	//////////////////////////////////////////////////////////////////////////////////////////////
    @Override public boolean addListener(GEventListener listener) {
        return sink.addListener(listener);
    }

    @Override public GArray<GEventListener> getListeners() {
        return sink.getListeners();
    }

    @Override public boolean removeListener(GEventListener listener) {
        return sink.removeListener(listener);
    }


	//////////////////////////////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////////////////////////////
	private GBriroto briroto;

	private GLatLng origin;
	private GLatLng destination;
	/**
	 * Stays null unless set() has run.
	 */
	private GTrack track;
	private int travelMode;
	/**
	 * 0 = created, 1 = fetching, 2 = route received, 3 = failed or no route found.
	 */
	private int state;
	/**
	 * eta and etaTs stay 0 until set() stores them.
	 */
	private long eta;
	private long etaTs;
	private CommonSink sink;
	private long requestTime;
}
