/*
 * Serializable jME network message carrying an id and a winner name; the server loop broadcasts it
 * reliably when a round ends.
 */
package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class StartMessage extends AbstractMessage {
    
    private int id;
    private String winner;


    public StartMessage() {}
    public StartMessage(int pID, String pWinner) {
        super();
        id = pID;        
        winner = pWinner;
    }
    
    public int getID() {
        return id;
    }

    public String getWinner() {        
        return winner;
    }
    
}
