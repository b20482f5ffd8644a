/*
 * Server loop that roughly every 50 ms snapshots each connection's pos, rot and walk attributes
 * into a map keyed by connection id and broadcasts it to all clients. setServer must be called
 * before run, since the first pass already reads refServer. The loop ends only when the thread is
 * interrupted during its sleep.
 */
package game;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;

import java.util.HashMap;

public class ThreadSendClientList implements Runnable {
    private Server refServer;
    
    public ThreadSendClientList() {}
    public void setServer(Server pServer) {
        refServer = pServer;
    }
    
    public void run() {
        try {
            while(true) {                
                // Collect all client data
                int numAlive = 0;
                // Ends as the id of the last living connection seen, which names the winner only
                // when exactly one is alive.
                int winnerID = -1;
                HashMap<Integer, ClientData> clientList = new HashMap<Integer, ClientData>();
                for (HostedConnection c : refServer.getConnections()) {
                    // Every connection must already have "alive", "vics", "pos", "rot" and "walk"
                    // set. A missing attribute throws, and only interruption is caught.
                    if ((Boolean) c.getAttribute("alive")) {
                        numAlive++;
                        winnerID = c.getId();
                    }
                    ClientData tmp = new ClientData(c.getAttribute("pos"), c.getAttribute("rot"), c.getAttribute("walk"));                
                    clientList.put(c.getId(), tmp);
                }
                // Check for winner
                if (numAlive == 1  && clientList.size() > 1) {
                    for (HostedConnection c : refServer.getConnections()) {
                        c.setAttribute("hits", 0);
                        c.setAttribute("alive", true);
                        c.setAttribute("walk", false);
                    }
                    HostedConnection winner = refServer.getConnection(winnerID);
                    // Resets hits, alive and walk for everyone, then adds a victory to the
                    // survivor and announces its id and name reliably.
                    winner.setAttribute("vics", (Integer) winner.getAttribute("vics") + 1);
                    StartMessage sm = new StartMessage(winnerID, winner.getAttribute("name"));
                    sm.setReliable(true);
                    refServer.broadcast(sm);

                }
                // Send data to everyone
                ClientListMessage clm = new ClientListMessage(clientList);
                // Unreliable delivery is enough, since a fresh snapshot follows 50 ms later.
                clm.setReliable(false);
                refServer.broadcast(clm);
                Thread.sleep(50);
            }            
        } catch (InterruptedException ex) {
            System.out.println(ex.getMessage());
        }
    }
}
