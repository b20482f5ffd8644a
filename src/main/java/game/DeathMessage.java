package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class DeathMessage extends AbstractMessage {
    private String name = "";
    
    //serializable requires a non-args constructor
    public DeathMessage() {
        
    }
    
    /**
     * pKiller is stored as name; without it the name stays empty rather than null.
     */
    public DeathMessage(String pKiller) {
        name = pKiller;
    }
    
/**
 * Input: none
 * Output: the name of the killer
 */     
    public String getName() {
        return name;
    }
}
