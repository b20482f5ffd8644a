package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class CloseMessage extends AbstractMessage {
    private int id;
    
    //serializable requires a non-args constructor
    public CloseMessage() {
        
    }
    
    /**
     * pId identifies the disconnected client and is returned by getID.
     */
    public CloseMessage(int pId) {
        id = pId;
    }
    
/**
 * Input: none
 * Output: the ID of the disconnected client
 */     
    public int getID() {
        return id;
    }
}
