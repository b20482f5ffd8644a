/*
 * Plays a full round against a rendered MainClient: a real server with one life, two Peer clients
 * from MainServerTest and the client under test all run in this JVM. Every check on the client's
 * scene, camera or HUD runs on its render thread through enqueue and is polled until it holds. Bob
 * removes the client, then carl removes bob and wins, then the client aims at bob and fires, and
 * bob must receive both the shot and a death naming "me".
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.font.BitmapText;
import com.jme3.math.Vector3f;
import com.jme3.network.serializing.Serializer;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MainClientTest {

    private MainClient client;

    private <T> T onRender(Callable<T> task) throws Exception {
        // The 10 second timeout makes a stuck render thread fail the test instead of blocking it.
        return client.enqueue(task).get(10, TimeUnit.SECONDS);
    }

    /** Polls the render thread until the condition holds. */
    private void awaitOnRender(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 polls 50 ms apart, about 10 seconds plus the time of each call.
        for (int i = 0; i < 200; i++) {
            if (onRender(condition)) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private Spatial model(int id) {
        for (Spatial s : client.getRootNode().getChildren()) {
            // A player model is found as a child named by its connection id inside one of the root
            // node's child nodes.
            if (s instanceof Node && ((Node) s).getChild(id + "") != null) return ((Node) s).getChild(id + "");
        }
        return null;
    }

    private String hud() {
        for (Spatial s : client.getGuiNode().getChildren()) {
            if (s instanceof BitmapText && ((BitmapText) s).getText().startsWith("#vics")) return ((BitmapText) s).getText();
        }
        return "";
    }

    @Test
    void clientShowsPlayersShootsAndIsRemoved() throws Exception {
        MainServer server = new MainServer(1);
        server.start(JmeContext.Type.Headless);
        MainServerTest.Peer b = new MainServerTest.Peer("bob", new Vector3f(20, 3.86f, 20));
        // C stays out of every line of fire, under the floor.
        MainServerTest.Peer c = new MainServerTest.Peer("carl", new Vector3f(0, -50, 0));
        int idB = b.client.getId(), idC = c.client.getId();

        // Clears the serializer's read-only flag, so the registrations the client makes in this
        // same JVM are accepted.
        Serializer.setReadOnly(false);
        client = new MainClient("127.0.0.1", "me");
        AppSettings settings = new AppSettings(true);
        settings.setResolution(640, 480);
        client.setSettings(settings);
        client.setShowSettings(false);
        // Keeps the window updating while the test, not the user, has focus.
        client.setPauseOnLostFocus(false);
        client.start();
        try {
            // The client's own id is the one key of a three-entry list that is neither bob's nor
            // carl's.
            int idMe = b.await(ClientListMessage.class, m -> m.getClientList().size() == 3).getClientList()
                    .keySet().stream().filter(id -> id != idB && id != idC).findFirst().get();
            awaitOnRender(() -> model(idB) != null);

            // B removes the client: two players stay, so the round goes on.
            b.client.send(new ShootMessage(idMe, idB));
            awaitOnRender(() -> hud().contains("Removed by bob"));
            // After its removal the client's camera must sit at (0, 960, 0), looking almost
            // straight down.
            awaitOnRender(() -> client.getCamera().getLocation().equals(new Vector3f(0, 960, 0))
                    && client.getCamera().getDirection().y < -0.99f);

            // C removes B and wins; the client plays again.
            c.client.send(new ShootMessage(idB, idC));
            awaitOnRender(() -> hud().contains("carl wins"));

            onRender(() -> {
                // Aims at the centre of bob's model bounds and fires through the same action the
                // input mapping would call.
                client.getCamera().lookAt(model(idB).getWorldBound().getCenter(), Vector3f.UNIT_Y);
                client.onAction("Shoot", true, 0);
                return true;
            });
            assertEquals(idB, b.await(ShootMessage.class, m -> m.getSenderID() == idMe).getID());
            assertEquals("me", b.await(DeathMessage.class, m -> true).getName());
        } finally {
            // Stopping with true waits for shutdown, so the fixed ports are free for the next
            // test.
            client.stop(true);
            server.stop(true);
        }
    }
}
