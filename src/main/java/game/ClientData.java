/*
 * Holds one player's position, rotation and walking flag as a jME serializable value, so the
 * network layer can pass a player's pose between clients. The no-argument constructor is there for
 * that serializer and leaves position and rotation null until the setters run.
 */
package game;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.network.serializing.Serializable;

/**
 * This class designates the information necessary for clients to communicate
 * with one another
 */
@Serializable
public class ClientData {
        private Vector3f position;
        private Quaternion rotation;
        /**
         * Defaults to false, so an object made with the empty constructor reports not walking.
         */
        private boolean isWalk = false;
        
        public ClientData() {
                
        }
        
        /**
         * Stores the given vector and quaternion references as passed, so later changes the caller
         * makes to them show through here.
         */
        public ClientData(Vector3f pPosition, Quaternion pRotation, boolean pWalk) {
            position = pPosition;
            rotation = pRotation;
            isWalk = pWalk;
        }
        
        public  Vector3f getPosition() {
                return position;
        }
        
        public Quaternion getRotation() {
                return rotation;
        }
        
        public void setPosition(Vector3f pPosition) {
                position = pPosition;
        }     
        public void setRotation(Quaternion pRotation) {
                rotation = pRotation;
        }    
        public void setIsWalking(boolean pWalk) {
                isWalk = pWalk;
        }    
        public boolean getIsWalking() {
                return isWalk;
        }  
}
