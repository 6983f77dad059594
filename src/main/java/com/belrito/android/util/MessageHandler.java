package com.belrito.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread handler that can be paused: while paused, the messages that storeMessage accepts are kept and
 * handed to processMessage on resume (the others are dropped).
 */
public abstract class MessageHandler extends Handler {

    private final List<Message> queue = new ArrayList<>();
    private boolean paused;

    public MessageHandler() {
        super(Looper.getMainLooper());
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!queue.isEmpty()) {
            Message message = queue.remove(0);
            sendMessage(message);
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                Message copy = new Message();
                copy.copyFrom(msg);
                queue.add(copy);
            }
        } else {
            processMessage(msg);
        }
    }

    /** Whether a message that arrives while paused is kept for resume. */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);
}
