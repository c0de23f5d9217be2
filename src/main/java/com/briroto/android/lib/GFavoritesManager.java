/*
 * Declares the internal favorites manager. It has a start/stop lifecycle tied to a briroto object,
 * loads from a context holder and config string, keeps one draft ticket, and holds favorite
 * tickets that can be matched, added, removed by ticket or index, and moved.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GContextHolder;

public interface GFavoritesManager extends com.briroto.android.api.GFavoritesManager {
  void start(GBriroto briroto);
  void stop();

  void load(GContextHolder contextHolder, String config);

  void setDraft(GTicket ticket);
  GTicket getDraft();

  GArray<GTicket> getFavorites();

  boolean hasFavorite(GTicket ticket);
  GTicket findMatch(GTicket ticket);
  void addFavorite(GTicket ticket);
  void removeFavorite(GTicket ticket);
  void removeFavorite(int index);
  void moveFavorite(int from, int to);
}
