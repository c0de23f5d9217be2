/*
 * Declares one search result: name, address, coordinates, a link, an icon, and phone numbers with
 * a separate list of their types.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GSearchResult extends GCommon {
  String getName();
  String getAddress();
  double getLatitude();
  double getLongitude();
  String getUrl();
  GImage getIcon();
  GArray<String> getPhoneNumbers();
  GArray<String> getPhoneNumberTypes();
}
