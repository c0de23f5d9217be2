/*
 * Pairs an ad's link and image, both set once in the constructor and only read afterwards through
 * the two getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;

class GroupAdImpl implements GGroupAd
{
    private GImagePrivate image;
    private String link;

    public GroupAdImpl(String link, GImagePrivate image)
    {
        this.link = link;
        this.image = image;
    }

    @Override
    public GImage getImage()
    {
        return image;
    }

    @Override
    public String getLink()
    {
        return link;
    }
}
