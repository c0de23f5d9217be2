package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Implements GCommon by holding the owning briroto instance given at construction.
 */
class BrirotoCommon implements GCommon {

    /*********************************************************************
     *
     *   BrirotoCommon implementation
     *
     *********************************************************************/
    public BrirotoCommon(GBrirotoPrivate briroto) {
       m_briroto = briroto;
    }

    /*********************************************************************
     *
     *   Members
     *
     *********************************************************************/
    private GBrirotoPrivate      m_briroto;
}
