/*
 * Runs the game server: simpleInitApp opens the TCP and UDP ports, registers the message classes,
 * attaches this object as message and connection listener, and then starts a thread that runs
 * ThreadSendClientList on the same Server. Each client's state lives only in its connection
 * attributes, which connectionAdded creates and messageReceived updates from hello, position and
 * shoot messages. A hit target's count is checked against numLives: at that count it is marked not
 * alive and told who removed it. A disconnect is broadcast as a CloseMessage, and destroy stops
 * the send thread before closing the server.
 */
package game;

import com.jme3.app.SimpleApplication;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.network.kernel.KernelException;
import com.jme3.network.serializing.Serializer;

import java.io.IOException;

/**
 * Main class of the game server.
 * Accepts the clients, keeps their state as connection attributes, counts the hits and removes
 * a client once it has been hit as often as it has lives. ThreadSendClientList broadcasts that
 * state and announces each round's winner.
 */
public class MainServer extends SimpleApplication implements ConnectionListener, MessageListener<HostedConnection>
{
    /**
     * These ports must match the ones the clients connect to.
     */
    private final int tcpport = 17562, udpport = 17563;
    /**
     * Hits a client can take; with 1, as in MainClientTest, the first hit removes it, and with 2
     * the second hit does.
     */
    private final int numLives;
    private Server myServer;
    private ThreadFrame frame;
    /**
     * Stays null when the ports cannot be opened, which destroy checks.
     */
    private Thread sendThread;

    public MainServer(int pNumLives)
    {
        numLives = pNumLives;
    }

    @Override
    public void simpleInitApp()
    {
        // Created before the server, so the port failure below can still be appended to it.
        frame = new ThreadFrame("Server started, lives: " + numLives + "\n");
        try
        {
            myServer = Network.createServer(tcpport, udpport);
            // Same classes in the same order as MainClient.connectToServer; the server sends these
            // registrations to every client when it connects.
            Serializer.registerClass(PositionRotationMessage.class);
            Serializer.registerClass(ClientData.class);
            Serializer.registerClass(ClientListMessage.class);
            Serializer.registerClass(CloseMessage.class);
            Serializer.registerClass(DeathMessage.class);
            Serializer.registerClass(ShootMessage.class);
            Serializer.registerClass(StartMessage.class);
            Serializer.registerClass(HelloMessage.class);
            // Listeners are added before start, so no early connection or message goes unhandled.
            myServer.addMessageListener(this);
            myServer.addConnectionListener(this);
            myServer.start();
        }
        catch (IOException | KernelException ex)
        {
            frame.append("Ports " + tcpport + "/" + udpport + " not available!");
            // Returning here skips the send thread, so nothing is ever broadcast.
            return;
        }

        // The thread is given the server before it starts, as it has no other way to reach it.
        ThreadSendClientList tscl = new ThreadSendClientList();
        tscl.setServer(myServer);
        sendThread = new Thread(tscl);
        sendThread.start();
    }

    /**
     * Sets every attribute that ThreadSendClientList reads.
     */
    @Override
    public void connectionAdded(Server server, HostedConnection conn)
    {
        // Every attribute gets a value of its final type here, because the shoot handler casts
        // alive to Boolean and hits to Integer, and a missing value would fail on unboxing.
        conn.setAttribute("name", "");
        conn.setAttribute("alive", true);
        conn.setAttribute("vics", 0);
        conn.setAttribute("hits", 0);
        conn.setAttribute("pos", new Vector3f());
        conn.setAttribute("rot", new Quaternion());
        conn.setAttribute("walk", false);
        frame.append("Client " + conn.getId() + " connected from " + conn.getAddress());
    }

    @Override
    public void connectionRemoved(Server server, HostedConnection conn)
    {
        // The name is still empty if the client never sent a HelloMessage.
        frame.append("Client " + conn.getId() + " (" + conn.getAttribute("name") + ") disconnected");
        CloseMessage cm = new CloseMessage(conn.getId());
        // Reliable messages go over TCP, so no client misses that this player left.
        cm.setReliable(true);
        myServer.broadcast(cm);
    }

    @Override
    public void messageReceived(HostedConnection source, Message pMessage)
    {
        if (pMessage instanceof HelloMessage)
        {
            source.setAttribute("name", ((HelloMessage) pMessage).getName());
            frame.append("Client " + source.getId() + " is " + source.getAttribute("name"));
        }
        else if (pMessage instanceof PositionRotationMessage)
        {
            PositionRotationMessage prm = (PositionRotationMessage) pMessage;
            source.setAttribute("pos", prm.getPosition());
            source.setAttribute("rot", prm.getRotation());
            source.setAttribute("walk", prm.getIsWalking());
        }
        else if (pMessage instanceof ShootMessage)
        {
            ShootMessage sm = (ShootMessage) pMessage;
            // The message's ID is the target, not the sender; getConnection gives null for an id
            // with no connection, which the next check handles.
            HostedConnection target = myServer.getConnection(sm.getID());
            // Hits on a target already marked not alive are ignored, so its count stops at
            // numLives.
            if (target != null && (Boolean) target.getAttribute("alive"))
            {
                // With numLives 2: the first hit gives 1, and 1 < 2 only forwards the shot; the
                // second gives 2, which marks the target dead and sends the DeathMessage.
                int hits = (Integer) target.getAttribute("hits") + 1;
                target.setAttribute("hits", hits);
                frame.append(target.getAttribute("name") + " hit by " + source.getAttribute("name") + " (" + hits + "/" + numLives + ")");
                // Only the target shows the hit picture.
                sm.setReliable(true);
                // The received message is forwarded as is, to the target only; the shooter gets
                // nothing back, which MainServerTest asserts.
                target.send(sm);
                if (hits >= numLives)
                {
                    target.setAttribute("alive", false);
                    // Carries the shooter's name, so the removed client can show who removed it.
                    DeathMessage dm = new DeathMessage(source.getAttribute("name"));
                    dm.setReliable(true);
                    target.send(dm);
                    frame.append(target.getAttribute("name") + " removed by " + source.getAttribute("name"));
                }
            }
        }
    }

    @Override
    public void destroy()
    {
        if (sendThread != null)
        {
            // Interrupted before the server closes, so the thread is told to stop before the
            // server goes away.
            sendThread.interrupt();
        }
        // Skips close when the server was never created or is no longer running.
        if (myServer != null && myServer.isRunning())
        {
            myServer.close();
        }
        super.destroy();
    }
}
