/*
 * Drives a MainServer with two lives through a whole round with two real network clients, alice
 * and bob. The test waits for a client list that holds both positions, has alice hit bob twice,
 * and then expects bob's DeathMessage and a StartMessage naming alice for both. Only alice's
 * victory count may grow, and it is read through reflection from the connection attributes. Peer
 * is shared with MainClientTest; its await consumes the inbox, while received searches the full
 * history.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.Network;
import com.jme3.network.Server;
import com.jme3.system.JmeContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class MainServerTest {

    /** A jME network client that keeps every message it receives. */
    static class Peer {
        /**
         * await takes messages out of inbox and drops those it skips, so all keeps every message
         * for received; both are written from the network thread and read by the test.
         */
        final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        final List<Message> all = new CopyOnWriteArrayList<>();
        final Client client;

        Peer(String name, Vector3f pos) throws Exception {
            Client c = null;
            // Retries every 100 ms, because the server starts asynchronously; after about 100
            // failures the IOException is thrown.
            for (int i = 0; c == null; i++) {
                try {
                    c = Network.connectToServer("127.0.0.1", 17562, 17563);
                } catch (java.io.IOException e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
            client = c;
            // Listening starts before the client does, so no early message is lost.
            client.addMessageListener((source, m) -> { inbox.add(m); all.add(m); });
            client.start();
            // Waits up to 5 seconds for the connection before sending.
            for (int i = 0; i < 100 && !client.isConnected(); i++) Thread.sleep(50);
            client.send(new HelloMessage(name));
            client.send(new PositionRotationMessage(pos, new Quaternion(), true));
        }

        /** The first message of the type that matches, skipping all others. */
        <T extends Message> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // poll returns null after 100 ms without a message, and isInstance(null) is false, so
            // the loop just goes on until the 10 second deadline.
            while (System.currentTimeMillis() < end) {
                Message m = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (type.isInstance(m) && match.test(type.cast(m))) return type.cast(m);
            }
            // fail always throws; the return only satisfies the generic return type.
            return fail("no matching " + type.getSimpleName());
        }

        boolean received(Class<?> type) {
            return all.stream().anyMatch(type::isInstance);
        }
    }

    @Test
    void serverCountsHitsRemovesAndAnnouncesTheWinner() throws Exception {
        MainServer server = new MainServer(2);
        server.start(JmeContext.Type.Headless);
        try {
            Peer a = new Peer("alice", new Vector3f(1, 2, 3));
            Peer b = new Peer("bob", new Vector3f(4, 5, 6));
            int idA = a.client.getId(), idB = b.client.getId();

            // A list holding both ids with their sent positions shows that hello and pose were
            // stored and that the send thread broadcasts.
            a.await(ClientListMessage.class, m -> m.getClientList().containsKey(idA)
                    && m.getClientList().containsKey(idB)
                    && new Vector3f(1, 2, 3).equals(m.getClientList().get(idA).getPosition())
                    && new Vector3f(4, 5, 6).equals(m.getClientList().get(idB).getPosition()));

            // The first argument is the target and the second the shooter, as getID and
            // getSenderID show below.
            a.client.send(new ShootMessage(idB, idA));
            assertEquals(idB, b.await(ShootMessage.class, m -> true).getID());

            a.client.send(new ShootMessage(idB, idA));
            assertEquals("alice", b.await(DeathMessage.class, m -> true).getName());
            for (Peer p : new Peer[] {a, b}) {
                // With bob removed only alice is left, so both clients must be told of a new round
                // that alice won.
                StartMessage sm = p.await(StartMessage.class, m -> true);
                assertEquals(idA, sm.getID());
                assertEquals("alice", sm.getWinner());
            }
            // Checks the full history, since the awaits above discarded what they skipped.
            assertFalse(a.received(ShootMessage.class) || a.received(DeathMessage.class));
            // Only the round's winner gains a victory, and only once.
            java.lang.reflect.Field field = MainServer.class.getDeclaredField("myServer");
            field.setAccessible(true);
            Server jmeServer = (Server) field.get(server);
            assertEquals(1, (Integer) jmeServer.getConnection(idA).getAttribute("vics"));
            assertEquals(0, (Integer) jmeServer.getConnection(idB).getAttribute("vics"));

            a.client.close();
            // Closing alice's connection must reach bob as a CloseMessage with alice's id.
            assertEquals(idA, b.await(CloseMessage.class, m -> true).getID());
            b.client.close();
        } finally {
            server.stop(true);
        }
    }
}
