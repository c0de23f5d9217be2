/*
 * Builds the request path for one card's activity listing and adds optional query parameters for a
 * timestamp range, an id range, a result limit and a sort key. The constructor only stores the
 * filter values, and url() reads them later. A long value of -1 or a null string means that
 * parameter is left out. url() returns whether any query parameter was written.
 */
package com.briroto.android.lib;

class CardActivityJob extends ServerRequestTask
{
    public CardActivityJob(RequestListener listener, GCardPrivate card, long fromTimestamp,
                           long toTimestamp, String fromId, String toId, long limit, String sort)
    {
        this.listener = listener;
        m_card = card;
        m_fromTimestamp = fromTimestamp;
        m_toTimestamp = toTimestamp;
        m_fromId = fromId;
        m_toId = toId;
        m_limit = limit;
        m_sort = sort;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder urlBuilder)
    {
        // We have everything we need, let's construct the final URL
        urlBuilder.append("cards/");
        urlBuilder.append(m_card.getId());

        urlBuilder.append("/");
        urlBuilder.append("activity");

        // Add optional parameters to URL
        boolean optionAdded = false;
        // The parameters are always written in this fixed order. For example, fromTimestamp 100
        // and limit 20 with all others absent give "cards/<id>/activity?from_ts=100&limit=20" and
        // a result of true.
        if (-1 != m_fromTimestamp) {
            urlBuilder.append((char) '?');
            urlBuilder.append("from_ts=");
            urlBuilder.append(m_fromTimestamp);
            optionAdded = true;
        }

        if (-1 != m_toTimestamp) {
            // The first parameter present opens the query with '?', and each one after it is
            // joined with '&'; optionAdded records which of the two applies.
            urlBuilder.append(optionAdded ? '&' : '?');
            urlBuilder.append("to_ts=");
            urlBuilder.append(m_toTimestamp);
            optionAdded = true;
        }

        if (null != m_fromId) {
            urlBuilder.append(optionAdded ? '&' : '?');
            urlBuilder.append("from_id=");
            urlBuilder.append(m_fromId);
            optionAdded = true;
        }

        if (null != m_toId) {
            urlBuilder.append(optionAdded ? '&' : '?');
            urlBuilder.append("to_id=");
            urlBuilder.append(m_toId);
            optionAdded = true;
        }

        if (-1 != m_limit) {
            urlBuilder.append(optionAdded ? '&' : '?');
            urlBuilder.append("limit=");
            urlBuilder.append(m_limit);
            optionAdded = true;
        }

        if (null != m_sort) {
            urlBuilder.append(optionAdded ? '&' : '?');
            urlBuilder.append("sort=");
            urlBuilder.append(m_sort);
            optionAdded = true;
        }

        // This is true exactly when a '?' query string was started. When every filter is -1 or
        // null, it is false and the path ends at "/activity".
        return optionAdded;
    }

    private GCardPrivate m_card;

    private long m_fromTimestamp;
    private long m_toTimestamp;

    private String m_fromId;
    private String m_toId;

    private long m_limit;
    private String m_sort;
}
