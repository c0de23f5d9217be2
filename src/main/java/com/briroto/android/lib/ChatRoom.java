/*
 * Keeps one chat room's messages with two sequence numbers: the current one and the last one read.
 * decode and encode move the room to and from a GPrimitive under the same keys, so an encoded room
 * can be decoded again. merge takes the other room's metadata and appends only messages newer than
 * this room's previous sequence number. markAsRead moves the read marker forward to the current
 * sequence number.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ChatRoom implements GChatRoomPrivate
{
    /**
     * Messages in insertion order; decode, addMessage and merge all append without clearing.
     */
    private GVector<GChatMessage> chatMessages;
    private long createdTime;
    private String name;
    /**
     * Overwritten by addMessage, decode and merge, and not checked against the old value.
     */
    private long sequenceNumber;
    private long lastReadSequenceNumber;
    
    public ChatRoom()
    {
        chatMessages = new GVector<GChatMessage>();
        lastReadSequenceNumber = 0;   
        sequenceNumber = 0;
    }
    
/*- Operations -------------------------------------------------------------------------------*/
    public void addMessage(GChatMessage message)
    {
    	 chatMessages.addElement(message);    	 
    	 // Takes the added message's id even if it is lower than the current value.
    	 sequenceNumber = message.getSequenceId();
    }
    

/*- Persistable Interface --------------------------------------------------------------------*/

    @Override
    public void decode(GPrimitive input)
    {
        // Get created time 
        createdTime = input.getLong(Helpers.staticString("created_time"));
        
        //  Get the chat id 
        GPrimitive id = input.get(Helpers.staticString("id"));
        // The id may be a string or a long; a long 42 becomes the name "42", and any other type
        // leaves the name unchanged.
        if (id != null)
        {
            if (id.isString())
            {
                name = id.getString();
            }
            else if (id.isLong())
            {
                name = Helpers.toString( id.getLong() );
            }
        }
        
        //  Get the sequence numbers
        sequenceNumber = input.getLong(Helpers.staticString("current_sequence_number"));
        // Optional key; when it is absent the read marker keeps its current value, which is 0 for
        // a new room.
        if (input.hasKey(Helpers.staticString("read_sequence_number"))) {
        	lastReadSequenceNumber = input.getLong(Helpers.staticString("read_sequence_number"));
        }
       
        
        //  Loop through the messages, adding to the list
        GPrimitive chat = input.get(Helpers.staticString("messages"));
        // Messages are appended to any already in the list, so decoding twice into the same room
        // duplicates them.
        if (chat!=null)
        {
            int count = chat.size();
            for (int ii=0; ii<count; ++ii)
            {
                 //  Get the next container
                GPrimitive item = chat.get(ii);

                //  Create a new chat message object
                GPersistable message = new ChatMessage();
                message.decode(item);

                //  Add to the vector
                chatMessages.addElement((GChatMessage)message);
            }
        }
    }

    @Override
    public void encode(GPrimitive output, int mask)
    {
        //  Store the created date
        output.put(Helpers.staticString("created_time"), createdTime);
        
        //  Store the name
        output.put(Helpers.staticString("id"), name);
        
        //  Store the sequence numbers
        output.put(Helpers.staticString("current_sequence_number"), sequenceNumber);
        // Always written, so a room decoded from this output finds the optional key.
        output.put(Helpers.staticString("read_sequence_number"), lastReadSequenceNumber);
      
        
        //  Store all of the messages
        int limit = chatMessages.size();
                
        //  Create a chat container and write all chat messages to it
        GPrimitive chat = new Primitive(1);
        for (int ii=0; ii<limit; ii++)
        {
            //  Get the next chat message
            GChatMessage message = (GChatMessage) chatMessages.elementAt(ii);

            //  Encode to the storage
            GPrimitive msg = new Primitive(2);
            // Each message is encoded with mask 0, whatever mask the caller passed.
            message.encode(msg, 0);
            chat.put(msg);
        }
        
        //  Store all of the messages
        output.put(Helpers.staticString("messages"), chat);
    }
    
    /**
     * Only moves forward: with sequence 10 and read 7 the read marker becomes 10, and with read 12
     * it stays 12.
     */
    public void markAsRead()
    {
    	if (this.sequenceNumber > this.lastReadSequenceNumber) {
    		this.lastReadSequenceNumber = this.sequenceNumber;
    	}
    }
    
    /**
     * Scalar fields are copied outright, including a read marker lower than the local one.
     */
    public void merge(GChatRoom other)
    {
    	createdTime = other.getCreatedTime();
    	name = other.getName();
    	// The pre-merge sequence number sets the cutoff: with old value 5 and incoming ids 4, 5,
    	// 6, 7, only 6 and 7 are appended.
    	long oldSequenceNumber = sequenceNumber;
    	sequenceNumber = other.getSequenceNumber();
    	lastReadSequenceNumber = other.getLastReadSequenceNumber();
    	
    	GArray<GChatMessage> chats = other.getChatMessages();
    	int limit = chats.length();
    	for (int ii=0; ii<limit; ii++)
    	{
    		GChatMessage message = chats.at(ii);
    		// Each message is tested on its own, so the incoming order does not matter.
    		if (message.getSequenceId() > oldSequenceNumber)
    		{
    			chatMessages.addElement(message);
    		}
    	}
    }

	@Override
	public GArray<GChatMessage> getChatMessages() 
	{
		// Returns the live vector, so callers see later additions and their own changes affect
		// this room.
		return chatMessages;
	}

	@Override
	public long getCreatedTime() 
	{
		return createdTime;
	}

	@Override
	public long getLastReadSequenceNumber() 
	{
		return lastReadSequenceNumber;
	}

	@Override
	public String getName() 
	{
		return name;
	}

	@Override
	public long getSequenceNumber() 
	{
		return sequenceNumber;
	}

	@Override
	public void setChatMessages(GVector<GChatMessage> messages) 
	{
		// Keeps the caller's vector itself as the message list.
		chatMessages = messages;
	}

	@Override
	public void setCreatedTime(long createdTime) 
	{
		this.createdTime = createdTime;
	}

	@Override
	public void setLastReadSequenceNumber(long sequenceNumber) 
	{
		lastReadSequenceNumber = sequenceNumber;
	}

	@Override
	public void setName(String name) 
	{
		this.name = name;
	}

	@Override
	public void setSequenceNumber(long sequenceNumber) 
	{
		this.sequenceNumber = sequenceNumber;
	}
}
