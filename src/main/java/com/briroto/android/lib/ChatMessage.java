/*
 * Holds one chat message and converts it to and from a GPrimitive map. decode reads six keys and
 * encode writes the same six keys, so an encoded message decodes back to the same field values;
 * the flags argument is not consulted. The agent flag has no setter and changes only through
 * decode.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ChatMessage implements GChatMessagePrivate
{
    private long id;
    private String author;
    private long createdTime;
    private long sequenceId;
    private String contents;
    private boolean agent;

    public ChatMessage()
    {
        // Until decode runs, a new message counts as not from an agent.
        agent = false;
    }

    @Override
    public void decode(GPrimitive map)
    {
        // Every field is overwritten from the map, so values set earlier through the setters do
        // not survive a decode.
        id          = map.getLong(Helpers.staticString("id"));
        author      = map.getString(Helpers.staticString("author"));
        createdTime = map.getLong(Helpers.staticString("created_time"));
        sequenceId  = map.getLong(Helpers.staticString("sequence_id"));
        contents    = map.getString(Helpers.staticString("contents"));
        agent       = map.getBool(Helpers.staticString("is_agent"));
    }

    @Override
    public void encode(GPrimitive map, int flags)
    {
        // Keys match those read in decode; renaming one here needs the same change there, or a
        // round trip loses that value.
        map.put(Helpers.staticString("id"), id);
        map.put(Helpers.staticString("author"), author);
        map.put(Helpers.staticString("created_time"), createdTime);
        map.put(Helpers.staticString("sequence_id"), sequenceId);
        map.put(Helpers.staticString("contents"), contents);
        map.put(Helpers.staticString("is_agent"), agent);
    }

    @Override
    public long    getId()
    {
        return id;
    }

    @Override
    public String  getAuthor()
    {
        return author;
    }

    @Override
    public long    getCreatedTime()
    {
        return createdTime;
    }

    @Override
    public long    getSequenceId()
    {
        return sequenceId;
    }

    @Override
    public String  getContents()
    {
        return contents;
    }

    @Override
    public boolean isAgent()
    {
        return agent;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public void setAuthor(String author)
    {
        this.author = author;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        this.createdTime = createdTime;
    }

    @Override
    public void setSequenceId(long sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    @Override
    public void setContents(String contents)
    {
        this.contents = contents;
    }

}
