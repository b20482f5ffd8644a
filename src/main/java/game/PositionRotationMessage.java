/*
 * Carries one client's camera location, rotation and walking flag to the server, which stores all
 * three as that connection's attributes.
 */
package game;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.network.AbstractMessage;
import com.jme3.network.serializing.Serializable;

/**
 * A client's camera location and rotation, and whether it walks, sent to the server.
 */
@Serializable
public class PositionRotationMessage extends AbstractMessage {
    private Vector3f position;
    private Quaternion rotation;
    private boolean isWalk = false;

    /**
     * The jME serializer needs this no-argument constructor to build an instance before it fills
     * the fields.
     */
    public PositionRotationMessage() {}
    public PositionRotationMessage(Vector3f pPosition, Quaternion pRotation, boolean pWalk) {
        super();
        position = pPosition;
        rotation = pRotation;
        isWalk = pWalk;
    }

    public Vector3f getPosition() {
        return position;
    }

    public Quaternion getRotation() {
        return rotation;
    }

    public boolean getIsWalking() {
        return isWalk;
    }
}
