package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;

/* package */ interface PlaceListener extends GCommon {

    /**
     * @param place {@link com.briroto.android.api.GPlace}
     */
    void onPlace(GPlace place);

}
