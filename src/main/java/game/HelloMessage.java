/*
 * Message carrying a player name, which stays an empty string when built with the no-argument
 * constructor the serializer needs.
 */
package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

@Serializable
public class HelloMessage extends AbstractMessage {
    String name = "";
    
    public HelloMessage() {
        
    }
    
    public HelloMessage(String pName) {
        name = pName;
    }
    
/**
 * Input: None
 * Output: String name
 */     
    public String getName() {
        return name;
    }
}
