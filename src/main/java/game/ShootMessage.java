/*
 * Serializable jME network message carrying an id and a sender id; the empty constructor lets the
 * serializer create instances.
 */
package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class ShootMessage extends AbstractMessage {
    
    private int id;
    private int senderID;

    public ShootMessage() {}
    public ShootMessage(int pID, int pSenderID) {
        super();
        id = pID;
        senderID = pSenderID;
    }

    public int getID() {
        return id;
    }

    public int getSenderID() {
        return senderID;
    }  
}
