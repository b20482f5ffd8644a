package game;

import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

import java.util.HashMap;

/**
 * The state of every connected client by its connection id, broadcast by the server.
 */
@Serializable
public class ClientListMessage extends AbstractMessage {
    private HashMap<Integer, ClientData> clientList;

    public ClientListMessage() {}
    public ClientListMessage(HashMap<Integer, ClientData> pClientList) {
        super();
        clientList = pClientList;
    }

    public HashMap<Integer, ClientData> getClientList() {
        return clientList;
    }
}
