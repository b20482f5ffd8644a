/*
 * A jMonkeyEngine client for a networked shooting game. It builds a fenced floor, a sky, a
 * crosshair, a HUD and sounds, places a physics character at a random point and connects to a
 * server over TCP and UDP. Key flags set in onAction steer the character in simpleUpdate, and the
 * camera follows the character's physics location. A left click casts a ray into playersNode and
 * reports the hit player's id to the server. Server messages are handled in messageReceived, which
 * defers scene changes with enqueue so they run on the render thread, and which answers every
 * message with this player's position.
 */
package game;

import com.jme3.anim.AnimComposer;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.TextureKey;
import com.jme3.audio.AudioNode;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.collision.shapes.SphereCollisionShape;
import com.jme3.bullet.control.CharacterControl;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.Network;
import com.jme3.network.serializing.Serializer;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.plugins.gltf.GltfModelKey;
import com.jme3.scene.shape.Box;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture.WrapMode;
import com.jme3.ui.Picture;
import com.jme3.util.SkyFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import jme3tools.optimize.GeometryBatchFactory;

/**
 * Main class of this game client.
 * Connects to the server and processes all network messages sent by the server.
 * Renders a 3D scenery with a character that can run in all directions and jump.
 *
 */
public class MainClient extends SimpleApplication implements ActionListener, ClientStateListener, MessageListener<Client>
{
    /**
     * for physics and the player character
     */
    private BulletAppState bulletAppState;
    /**
     * Character with a sphere shape; while alive its physics location becomes the camera position
     * each frame.
     */
    private CharacterControl player;
    /**
     * Rebuilt from zero every frame from the movement flags and handed to the character.
     */
    private final Vector3f walkDirection = new Vector3f();
    /**
     * Set on both press and release by onAction; read by simpleUpdate and, as a walking flag, by
     * messageReceived.
     */
    private boolean left = false, right = false, up = false, down = false;
    /**
     * Scratch vectors. camDir is scaled by 0.3 and camLeft by 0.2 each frame, so forward speed is
     * higher than sideways speed.
     */
    private final Vector3f camDir = new Vector3f();
    private final Vector3f camLeft = new Vector3f();

    /**
     * a 3D scenery
     */
    private final float worldWidth = 128f;
    /**
     * Kept so simpleUpdate can slowly rotate it.
     */
    private Spatial sky;

    /**
     * to create, move and remove nodes and messages (via networks)
     */
    private Node playersNode;
    /**
     * Created in connectToServer; used to send hello, shoot and position messages and for this
     * client's own id.
     */
    private Client myClient;
    private final String serverIP;
    private final int tcpport = 17562, udpport = 17563;
    /**
     * ClientData by client id, merged from each ClientListMessage and reduced by CloseMessage; it
     * can include this client's own id.
     */
    private HashMap<Integer, ClientData> players;
    /**
     * Models of the other players by client id, created in messageReceived when an id first
     * appears.
     */
    private HashMap<Integer, Spatial> spatials;
    /**
     * Cleared by DeathMessage and set again by StartMessage; gates shooting, jumping, movement and
     * the camera mode.
     */
    private boolean alive = true;

    /**
     * HUD with text data on its status
     */
    private BitmapText hudText;
    private String myName = "";
    /**
     * Counters shown in the HUD: rounds won, shots fired and shots that hit a player model.
     */
    private int hudWIN = 0;
    private int hudSHOTS = 0;
    private int hudHITS = 0;
    /**
     * Last event text, such as who removed this player or who won.
     */
    private String hudINFO = "";
    private String hudWINNER = "";
    
    /**
     * to play sounds
     */
    private AudioNode audioNode, audioNodeShot, audioNodeJump, audioNodeLose, audioNodeHit;
    
    /**
     * to display on hits
     */
    private Picture hitPic = null;
    /**
     * Frame counter that controls how long the hit picture stays on screen.
     */
    private int counter = 0;
    /**
     * True while the hit picture is attached to guiNode.
     */
    private boolean isHit = false;
    
    
    /**
     * Only stores the server address and player name; all scene and network setup happens later in
     * simpleInitApp.
     */
    public MainClient(String pIP, String pName)
    {
        serverIP = pIP;
        myName = pName;
    }

    /**
     * Builds the static floor and four fences, and adds both to the physics space, so
     * bulletAppState must already exist.
     */
    private void initFloor()
    {
        Node fences = new Node();
        
        // Box extents are half sizes, so this floor is 256 by 2 by 256; moved down by 0.1, its top
        // surface sits at y 0.9.
        Box boxMesh = new Box(worldWidth, 1, worldWidth);
        Geometry floorGeom = new Geometry("Box", boxMesh);
        Material mat_terrain = new Material(assetManager, "Common/MatDefs/Terrain/Terrain.j3md");
        mat_terrain.setTexture("Alpha", assetManager.loadTexture("Textures/alpha.png"));
        Texture tex1 = assetManager.loadTexture("Textures/sand.jpg");
        tex1.setWrap(WrapMode.Repeat);
        mat_terrain.setTexture("Tex1", tex1);
        // Scaling each layer by worldWidth makes the texture repeat many times across the floor
        // instead of stretching once.
        mat_terrain.setFloat("Tex1Scale", worldWidth);
        Texture tex2 = assetManager.loadTexture("Textures/tex3.jpg");
        tex2.setWrap(WrapMode.Repeat);
        mat_terrain.setTexture("Tex2", tex2);
        mat_terrain.setFloat("Tex2Scale", worldWidth);
        Texture tex3 = assetManager.loadTexture("Textures/tex2.jpg");
        tex3.setWrap(WrapMode.Repeat);
        mat_terrain.setTexture("Tex3", tex3);
        mat_terrain.setFloat("Tex3Scale", worldWidth);
        floorGeom.setMaterial(mat_terrain);
        floorGeom.setLocalTranslation(0, -0.1f, 0);
        // Mass 0 makes the floor a static body that the character collides with but cannot push.
        floorGeom.addControl(new RigidBodyControl(0));
        bulletAppState.getPhysicsSpace().add(floorGeom);
        rootNode.attachChild(floorGeom);
        
        // Fence box, 256 long, 10 high and 2 thick; centred at y 5, it spans y 0 to 10.
        boxMesh = new Box(worldWidth, 5, 1);
        Material fMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture fTex = assetManager.loadTexture("Textures/fence.png");
        fTex.setWrap(WrapMode.Repeat);
        fMat.setTexture("ColorMap", fTex);
        // Alpha blending, together with the Transparent bucket set below, lets see-through parts
        // of the fence texture show what lies behind.
        fMat.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
        
        Quaternion YAW090 = new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Y);
        
        Geometry fGeom = new Geometry("Fence1", boxMesh);
        // All four fences share this mesh, so this single scaling repeats the texture eight times
        // along the length of every fence.
        fGeom.getMesh().scaleTextureCoordinates(new Vector2f(8, 1));
        fGeom.setMaterial(fMat);
        fGeom.setLocalTranslation(0, 5, worldWidth);
        fences.attachChild(fGeom);
        fGeom = new Geometry("Fence2", boxMesh);
        fGeom.setMaterial(fMat);
        fGeom.setLocalTranslation(0, 5, -worldWidth);
        fences.attachChild(fGeom);
        
        fGeom = new Geometry("Fence3", boxMesh);
        fGeom.setMaterial(fMat);
        // A 90 degree yaw turns the length of the fence along Z for the two fences on the X sides.
        fGeom.setLocalRotation(YAW090);
        fGeom.setLocalTranslation(worldWidth, 5, 0);
        fences.attachChild(fGeom);
        fGeom = new Geometry("Fence4", boxMesh);
        fGeom.setMaterial(fMat);
        fGeom.setLocalRotation(YAW090);
        fGeom.setLocalTranslation(-worldWidth, 5, 0);
        fences.attachChild(fGeom);
        
        // Merges the four fence geometries into batched geometry before the node gets its
        // collision body.
        GeometryBatchFactory.optimize(fences);
        fences.setQueueBucket(Bucket.Transparent);
        
        // Mass 0 again gives a static body, built from the batched fence geometry.
        fences.addControl(new RigidBodyControl(0));
        bulletAppState.getPhysicsSpace().add(fences);
                
        rootNode.attachChild(fences);
    }
    
    /**
     * Builds a cube sky from six textures and keeps it in the sky field.
     */
    private void initSky()
    {
        Texture west = assetManager.loadTexture("Textures/west.jpg");
        Texture east = assetManager.loadTexture("Textures/east.jpg");
        Texture north = assetManager.loadTexture("Textures/north.jpg");
        Texture south = assetManager.loadTexture("Textures/south.jpg");
        Texture upS = assetManager.loadTexture("Textures/up.jpg");
        Texture downS = assetManager.loadTexture("Textures/down.jpg");
        sky = SkyFactory.createSky(assetManager, west, east, north, south, upS, downS);
        rootNode.attachChild(sky);
    }
    
    /**
     * Adds a crosshair to indicate where shots will be fired to.
     */
    protected void initCrossHairs() 
    {
        setDisplayStatView(false);
        guiFont = assetManager.loadFont("Interface/Fonts/Default.fnt");
        BitmapText ch = new BitmapText(guiFont, false);
        ch.setSize(guiFont.getCharSet().getRenderedSize() * 2);
        ch.setText("+");        // crosshairs
        // Offsets by half the text width and height so the "+" is centred on the screen.
        ch.setLocalTranslation(settings.getWidth()/2 - ch.getLineWidth()/2,
            settings.getHeight()/2 + ch.getLineHeight()/2, 0);
        guiNode.attachChild(ch);
    }
    
    /**
     * Attaches four non-positional, one-shot sounds to audioNode; audioNode must be created before
     * this runs, as simpleInitApp does.
     */
    private void initAudio() 
    {
        audioNodeShot = new AudioNode(assetManager, "Sounds/shot.ogg");
        audioNodeShot.setPositional(false);
        audioNodeShot.setLooping(false);
        audioNodeShot.setVolume(1.5f);
        audioNode.attachChild(audioNodeShot);

        audioNodeJump = new AudioNode(assetManager, "Sounds/jump.ogg");
        audioNodeJump.setPositional(false);
        audioNodeJump.setLooping(false);
        audioNodeJump.setVolume(1);
        audioNode.attachChild(audioNodeJump);
        
        audioNodeLose = new AudioNode(assetManager, "Sounds/loser.ogg");
        audioNodeLose.setPositional(false);
        audioNodeLose.setLooping(false);
        audioNodeLose.setVolume(0.5f);
        audioNode.attachChild(audioNodeLose);
        
        audioNodeHit = new AudioNode(assetManager, "Sounds/hit.ogg");
        audioNodeHit.setPositional(false);
        audioNodeHit.setLooping(false);
        audioNodeHit.setVolume(1);
        audioNode.attachChild(audioNodeHit);

        rootNode.attachChild(audioNode);
    }
    
    /**
     * Creates the animated model of another player, named by its client ID and randomly textured.
     */
    private Spatial generatePlayer(int pID)
    {
        // Each call loads a new model instance, so every remote player gets its own scene node and
        // animation.
        GltfModelKey k = new GltfModelKey("Models/CesiumMan.j3o");
        Spatial s = assetManager.loadModel(k);
        s.center();
        // The client id as a string; onAction parses this name from three levels above a hit
        // geometry to find the target.
        s.setName(pID + "");
        // Remembers whether the walk animation is running; true matches the action started below.
        s.setUserData("walk", true);
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        // Math.random is below 1, so r is 0 to 5 and the default branch is not reached.
        int r = (int) (Math.random()*6);
        switch (r)
        {
            case 0: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/1.jpg", false))); break;
            case 1: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/2.jpg", false))); break;
            case 2: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/3.jpg", false))); break;
            case 3: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/4.jpg", false))); break;
            case 4: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/5.jpg", false))); break;
            case 5: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/6.jpg", false))); break;
            default: mat.setTexture("ColorMap", assetManager.loadTexture(new TextureKey("Textures/1.jpg", false))); break;
        }
        s.setMaterial(mat);
        s.scale(3f);
        // Expects the loaded model to be a Node with a child named "Armature" carrying an
        // AnimComposer; otherwise the cast or the lookup fails.
        AnimComposer ac = ((Node) s).getChild("Armature").getControl(AnimComposer.class);
        ac.setCurrentAction("anim_0");
        ac.setGlobalSpeed(2.5f);
        
        return s;
    }
    
    public void connectToServer()
    {
        try
        {
            InetAddress address = InetAddress.getByName(serverIP);
            // Waits up to 3000 ms for the host to respond and ends the program if it does not.
            if(!address.isReachable(3000))
            {
                System.out.println("Connection to server not possible!");
                System.exit(0);
            }

            myClient = Network.connectToServer(serverIP, tcpport, udpport);
            // Message classes are registered before start so that incoming messages of these types
            // can be deserialized.
            Serializer.registerClass(PositionRotationMessage.class);
            Serializer.registerClass(ClientData.class);
            Serializer.registerClass(ClientListMessage.class);
            Serializer.registerClass(CloseMessage.class);
            Serializer.registerClass(DeathMessage.class);
            Serializer.registerClass(ShootMessage.class);
            Serializer.registerClass(StartMessage.class);
            Serializer.registerClass(HelloMessage.class);
            // Listeners are added before start so the connection callback and the first messages
            // reach this object.
            myClient.addMessageListener(this);
            myClient.addClientStateListener(this);

            myClient.start();
        }
        catch (IOException ex)
        {
            System.out.println("Connection to server not possible!");
            System.exit(0);
        }
    }
    
    @Override
    public void simpleInitApp()
    {
        players = new HashMap<>();
        spatials = new HashMap<>();
        playersNode = new Node();
        rootNode.attachChild(playersNode);
        // Must be attached before initFloor, which adds bodies to its physics space.
        bulletAppState = new BulletAppState();
        stateManager.attach(bulletAppState);

        flyCam.setMoveSpeed(100);
        flyCam.setZoomSpeed(0); //don't change zoom on mouse-wheel
        
        // The hit picture covers a quarter of the screen; each hit moves it to a random quadrant.
        hitPic = new Picture("HitPicture");
        hitPic.setImage(assetManager, "Textures/hit.png", true);
        hitPic.setWidth(settings.getWidth()/2);
        hitPic.setHeight(settings.getHeight()/2);
        hitPic.setPosition(0, 0);
        
        initFloor();
        initSky();
        connectToServer();
        setUpKeys();
        initCrossHairs();
        
        // Created here because initAudio attaches its sounds to this node.
        audioNode = new AudioNode();
        initAudio();
        
        // character
        SphereCollisionShape shape = new SphereCollisionShape(3);
        // Sphere radius 3 and step height 0.05.
        player = new CharacterControl(shape, .05f);
        player.setJumpSpeed(20);
        player.setFallSpeed(30);
        bulletAppState.getPhysicsSpace().add(player);
        player.getCharacter().setGravity(new Vector3f(0, -50, 0));
        // (random - 0.5) * 2 lies in [-1, 1), so X and Z fall within ±126; for example random 0.75
        // gives 0.5 * 126 = 63. Starting at y 10 lets the character drop onto the floor.
        player.setPhysicsLocation(new Vector3f((float)((Math.random() -.5) * 2 * (worldWidth - 2)), 10, (float)((Math.random() -.5) * 2 * (worldWidth - 2))));
        
        //Display
        setDisplayStatView(false);
        setDisplayFps(false);
        guiFont = assetManager.loadFont("Interface/Fonts/Default.fnt");
        hudText = new BitmapText(guiFont, false);          
        hudText.setSize(guiFont.getCharSet().getRenderedSize()*2);
        updateHUD();
        // Placing the text at a height of one line keeps it at the bottom left of the screen.
        hudText.setLocalTranslation(10, hudText.getLineHeight(), 10); // position
        guiNode.attachChild(hudText);
        alive = true;
    }
    
    private void updateHUD()
    {
        // For example 2 wins, 3 hits and 7 shots show as "#vics: 2 | H/S: 3/7 | " followed by the
        // info text.
        hudText.setText("#vics: "+hudWIN+" | H/S: "+hudHITS+"/"+hudSHOTS+" | "+hudINFO); // the text
    }

    /**
     * Defines the appropriate key and mouse triggers.
     */
    private void setUpKeys()
    {
        inputManager.addMapping("Left", new KeyTrigger(KeyInput.KEY_A));
        inputManager.addMapping("Right", new KeyTrigger(KeyInput.KEY_D));
        inputManager.addMapping("Up", new KeyTrigger(KeyInput.KEY_W));
        inputManager.addMapping("Down", new KeyTrigger(KeyInput.KEY_S));
        inputManager.addMapping("Jump", new KeyTrigger(KeyInput.KEY_SPACE));
        
        inputManager.addListener(this, "Left");
        inputManager.addListener(this, "Right");
        inputManager.addListener(this, "Up");
        inputManager.addListener(this, "Down");
        inputManager.addListener(this, "Jump");
        
        inputManager.addMapping("Shoot", new MouseButtonTrigger(MouseInput.BUTTON_LEFT));   //a left-click
        inputManager.addListener(this, "Shoot");
    }

    /**
     * Movement bindings store the key state on both press and release; Shoot and Jump act only on
     * press and only while alive.
     */
    @Override
    public void onAction(String binding, boolean isPressed, float tpf)
    {
        switch (binding)
        {
            case "Left": left = isPressed; break;
            case "Right": right = isPressed; break;
            case "Up": up = isPressed; break;
            case "Down": down = isPressed; break;
            case "Shoot":
                if ((isPressed) && alive)
                {
                    // Every click counts as a shot, whether or not the ray hits anything.
                    hudSHOTS++;
                    audioNodeShot.playInstance();
                    CollisionResults results = new CollisionResults(); // (1) Reset results list. 
                    Ray ray = new Ray(cam.getLocation(), cam.getDirection());// (2) Aim the ray from cam loc to cam direction.
                    // Only models under playersNode are tested, so the floor and fences are not
                    // considered.
                    playersNode.collideWith(ray, results);// (3) Collect intersections between Ray and Shootables in results list.
                    
                    if (results.size() > 0)
                    {
                        CollisionResult closest = results.getClosestCollision();// (4) Use the results
                        try
                        {
                            // The player id is the name of the spatial three parents above the hit
                            // geometry; if that name does not parse, the exception is swallowed,
                            // no message is sent and no hit is counted.
                            int targetID = Integer.parseInt(closest.getGeometry().getParent().getParent().getParent().getName());
                            ShootMessage sm = new ShootMessage(targetID, myClient.getId());
                            sm.setReliable(true);
                            myClient.send(sm);
                            // Counted when the message is sent, without waiting for any reply from
                            // the server.
                            hudHITS++;
                        }
                        catch(Exception e){}
                    }
                    
                    // The HUD text is changed through enqueue rather than directly inside this
                    // handler.
                    enqueue(() ->
                    {
                        updateHUD();
                        return null;
                    });
                }
                break;
            case "Jump":
                if (isPressed && alive)
                {
                    // The floor top is at 0.9 and the sphere radius is 3, so a resting character
                    // sits near y 3.9; y below 4 allows jumps from the ground and refuses them in
                    // the air, and the X and Z limits must also hold.
                    float border = 125f;
                    if (player.getPhysicsLocation().getX() > -border && player.getPhysicsLocation().getX() < border &&
                        player.getPhysicsLocation().getZ() > -border && player.getPhysicsLocation().getZ() < border && player.getPhysicsLocation().getY() < 4)
                    {
                        audioNodeJump.playInstance();
                        // Pushes the character straight up.
                        player.getCharacter().jump(new Vector3f(0, 11, 0));
                    }
                }
                break;
        }
    }

    @Override
    public void simpleUpdate(float tpf)
    {
        counter++;
        // Counter wraps every 15 frames; since a hit resets it to 0, the hit picture stays up for
        // about 15 frames.
        if (counter%15 == 0)
        {
            counter = 0;
            if (isHit)
            {
                isHit = false;
                guiNode.detachChild(hitPic);
            }
        }
        
        if (alive)
        {
            // Holding two keys adds both vectors, for example forward plus left gives a diagonal.
            camDir.set(cam.getDirection()).multLocal(0.3f);
            camLeft.set(cam.getLeft()).multLocal(0.2f);
            walkDirection.set(0, 0, 0);
            if (left) { walkDirection.addLocal(camLeft); }
            // negate returns a new vector, so camLeft and camDir themselves keep their sign.
            if (right) { walkDirection.addLocal(camLeft.negate()); }
            if (up) { walkDirection.addLocal(camDir); }
            if (down) { walkDirection.addLocal(camDir.negate()); }

            player.setWalkDirection(walkDirection);
            // Camera sits at the character's centre, giving a first-person view.
            cam.setLocation(player.getPhysicsLocation());
            sky.rotate(0, 0.00025f, 0);
        }
        else
        {
            // When dead, the view switches to 960 units above the origin looking down;
            // StartMessage resets the near plane to 1.
            cam.setLocation(new Vector3f(0, 960, 0));
            cam.lookAt(Vector3f.ZERO, Vector3f.UNIT_Y);
            cam.setFrustumNear(3);
        }
    }

    /**
     * On connection, the client sends a HelloMessage to the server.
     * @param c 
     */
    @Override
    public void clientConnected(Client c)
    {
        // Sends this player's name first, reliably, once the connection is up.
        HelloMessage hm = new HelloMessage(myName);
        hm.setReliable(true);
        myClient.send(hm);
    }

    @Override
    public void clientDisconnected(Client c, DisconnectInfo info) {}

    /**
     * Processes each message sent by the server.
     * @param source
     * @param pMessage 
     */
    @Override
    public void messageReceived(Client source, Message pMessage)
    {
        // Handles one message type per branch; whatever the type, the last lines send this
        // player's position back.
        if (pMessage instanceof ClientListMessage)
        {
            ClientListMessage clm = (ClientListMessage) pMessage;
            // putAll merges: ids missing from the new list keep their old entries.
            players.putAll(clm.getClientList());
            for(Map.Entry<Integer, ClientData> playerEntry : players.entrySet())
            {
                int playerEntryID = playerEntry.getKey();
                ClientData tmp = playerEntry.getValue();
                // Copied into effectively final locals so the enqueued lambdas can use them.
                Vector3f playerEntryVec = tmp.getPosition();
                Quaternion playerEntryRot = tmp.getRotation();
                boolean playerWalking = tmp.getIsWalking();
                // Skips this client's own entry, which has no model.
                if (playerEntryID != myClient.getId())
                {
                    if (!spatials.containsKey(playerEntryID))
                    {
                        // Stored in the map at once, so the update task below can look it up; the
                        // attach itself is deferred to the render thread.
                        spatials.put(playerEntryID, generatePlayer(playerEntryID));
                        // Enqueued tasks run in the order they are added, so the attach runs
                        // before the position update.
                        enqueue(() ->
                        {
                            playersNode.attachChild(spatials.get(playerEntryID));
                            return null;
                        });
                    }

                    enqueue(() ->
                    {
                        Spatial tmpS = spatials.get(playerEntryID);
                        // Lowers the model by 3 units, the character sphere radius, relative to
                        // the reported position.
                        tmpS.setLocalTranslation(playerEntryVec.add(new Vector3f(0, -3, 0)));
                        tmpS.setLocalRotation(playerEntryRot);
                        // Keeps the model upright even when the reported rotation pitches or
                        // rolls.
                        tmpS.rotateUpTo(Vector3f.UNIT_Y);
                        // The animation is started or reset only when the walking state changes,
                        // so it is not restarted by every message.
                        if (playerWalking && !(boolean) tmpS.getUserData("walk"))
                        {
                            ((Node) tmpS).getChild("Armature").getControl(AnimComposer.class).setCurrentAction("anim_0");//play
                        }
                        else if (!playerWalking && (boolean) tmpS.getUserData("walk"))
                        {
                            ((Node) tmpS).getChild("Armature").getControl(AnimComposer.class).reset();//reset
                        }
                        tmpS.setUserData("walk", playerWalking);
                        return null;
                    });
                }
            }
        }
        else if (pMessage instanceof ShootMessage)
        {
            // The flags are set on the render thread with the attach, so simpleUpdate cannot clear
            // them before the picture is on screen.
            enqueue(() ->
            {
                isHit = true;
                counter = 0;
                // Picks one of the four screen quadrants for the quarter-screen hit picture.
                int r = (int) (Math.random()*4);
                switch (r)
                {
                    case 0: hitPic.setPosition(0, 0); break;
                    case 1: hitPic.setPosition(0, settings.getHeight()/2); break;
                    case 2: hitPic.setPosition(settings.getWidth()/2, 0); break;
                    case 3: hitPic.setPosition(settings.getWidth()/2, settings.getHeight()/2); break;
                }
                guiNode.attachChild(hitPic);
                audioNodeHit.playInstance();
                return null;
            });
        }
        else if (pMessage instanceof DeathMessage)
        {
            // Set here at once, while the HUD text and sound are deferred to the render thread.
            alive = false;
            DeathMessage dm = (DeathMessage) pMessage;
            String killer = dm.getName();
            enqueue(() ->
            {
                hudINFO = "Removed by "+killer;
                updateHUD();
                audioNodeLose.playInstance();
                return null;
            });
        }
        else if (pMessage instanceof CloseMessage)
        {
            CloseMessage cm = (CloseMessage) pMessage;
            int pID = cm.getID();
            // Drops the player's data and detaches its model on the render thread; the model
            // remains in spatials.
            players.remove(pID);
            enqueue(() ->
            {
                playersNode.detachChild(spatials.get(pID));
                return null;
            });
        }
        else if (pMessage instanceof StartMessage)
        {
            // A StartMessage begins a new round, so this player is alive again.
            alive = true;
            StartMessage sm = (StartMessage) pMessage;
            hudWINNER = sm.getWinner();
            // A win is counted only when the winner's id matches this client's id.
            if (sm.getID() == myClient.getId())
                hudWIN++;
            
            enqueue(() ->
            {
                hudINFO = hudWINNER+" wins";
                updateHUD();
                return null;
            });
            // Respawns at a random point with a random yaw of 0 to 360 degrees, and restores the
            // near plane that death raised to 3.
            enqueue(() ->
            {
                player.setPhysicsLocation(new Vector3f((float)((Math.random() -.5) * 2 * (worldWidth - 2)), 10, (float)((Math.random() -.5) * 2 * (worldWidth - 2))));
                Quaternion YAW_RANDOM = new Quaternion().fromAngleAxis(FastMath.DEG_TO_RAD * (float)(Math.random()*360), Vector3f.UNIT_Y);
                cam.setRotation(YAW_RANDOM);
                cam.setFrustumNear(1);
                return null;
            });
        }
        // Reports walking when any movement key is held.
        boolean bw = (left || right || up || down);
        // This player's position is sent only here, once per received message, never from
        // simpleUpdate.
        myClient.send(new PositionRotationMessage(cam.getLocation(), cam.getRotation(), bw));
    }
    
    @Override
    public void destroy()
    {
        // Closes the connection only if one was made and is still open, then lets the application
        // shut down.
        if (myClient != null && myClient.isConnected())
        {
            myClient.close();
        }
        super.destroy();
    }
    
}
