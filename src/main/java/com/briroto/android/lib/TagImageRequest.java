package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TagImageRequest extends ServerRequestTask
{
    public TagImageRequest(RequestListener listener, GGroupPrivate group, String originBase64, String tagName, String label)
    {
        this.listener = listener;
        m_group = group;
        m_originBase64 = originBase64;
        m_tagName = tagName;
        m_label = label;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // The body carries only the tag name and the base64 image. The label is stored but not
        // sent.
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("name"), m_tagName);
        data.put(Helpers.staticString("image"), m_originBase64);
        return JsonSerializer.toString(data);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // construct request URL for tag image upload
        url.append("tags/");
        url.append(m_group.getId());
        url.append("/image");

        // no parameters needed
        return false;
    }

    @Override
    public int getInitialRetryInterval()
    {
        // Image uploads start retrying after 8000 ms.
        return 8000;
    }

    /**
     *  Group used in the request.
     */
    private GGroupPrivate   m_group;

    /**
     * String contains image in base64 format.
     */
    private String          m_originBase64;

    /**
     * Tag name sent in the request.
     */
    private String          m_tagName;

    /**
     * Label of the tag.
     */
    private String          m_label;
}
