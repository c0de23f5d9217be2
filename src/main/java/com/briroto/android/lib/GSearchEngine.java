/*
 * Declares an internal search engine that is started and stopped with a briroto object. Each
 * search returns a request handle that completed and cancel take back.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public interface GSearchEngine extends GEventSink {
  void start(GBrirotoPrivate briroto);
  void stop();

  GCommon search(String query, GLatLng location);
  void completed(GCommon request, GArray<GSearchResult> results);
  void cancel(GCommon request);
}
