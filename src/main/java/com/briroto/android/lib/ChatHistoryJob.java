/*
 * Describes a request for a chat's history: the URL is "chat/" plus the chat id, with a
 * since_sequence_id query added when the sequence id is positive, and methodType reports 1.
 */
package com.briroto.android.lib;

class ChatHistoryJob extends ServerRequestTask {
    public ChatHistoryJob(RequestListener listener, String chatId, long sinceSequenceId) {
        this.listener = listener;
        _chatId = chatId;
        _sinceSequenceId = sinceSequenceId;
    }

    @Override
    public int methodType() {
        return 1;
    }

    @Override
    public boolean url(final StringBuilder sb) {
        sb.append("chat/");
        sb.append(_chatId);
        // A zero or negative sequence id adds no query, and the return value is true only when the
        // query was appended.
        if (_sinceSequenceId > 0) {
            sb.append("?since_sequence_id=");
            sb.append(_sinceSequenceId);
            return true;
        }
        return false;
    }

    private String _chatId;
    private long _sinceSequenceId;
}
