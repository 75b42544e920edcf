// Stands in for the platform's messaging: one who is handed each message published to its topic.
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
