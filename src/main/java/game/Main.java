/*
 * Entry point that shows a dialog to choose server or client mode and then starts the matching jME
 * application. Client mode opens a fullscreen window and connects using the entered address and
 * name. Server mode runs headless with the chosen number of lives.
 */
package game;

import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.awt.HeadlessException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    /**
     * This is the main method calling the GUI to run the correct instance of the
     * game
     */
    public static void main(String[] args) {
        // Setting the root logger to SEVERE hides jME's info and warning output in both modes.
        Logger.getLogger("").setLevel(Level.SEVERE);
        MainDialog md = new MainDialog();
        // All four dialog values are read before branching, though each mode uses only some of
        // them.
        boolean IS_SERVER = md.isServer();
        String NAME = md.getPlayerName();
        String IP = md.getIP();
        int NUMLIVES = md.getNumLives();
        if (!IS_SERVER)
        {
            try {
                MainClient app = new MainClient(IP, NAME);
                AppSettings settings = new AppSettings(true);
                settings.setTitle("Be The Last One");
                settings.setSettingsDialogImage("Interface/blank.png");
                settings.setFrameRate(60);
                settings.setSamples(2);
                settings.setVSync(true);
                settings.setGammaCorrection(true);
                settings.setFullscreen(true);
                app.setSettings(settings);
                // Showing the settings dialog lets the player change these defaults before the
                // game starts.
                app.setShowSettings(true);
                // Keeps the game loop running while the window is in the background.
                app.setPauseOnLostFocus(false);
                app.start();
            } catch (HeadlessException e) {}
        } else {
            try {
                MainServer app = new MainServer(NUMLIVES);
                app.start(JmeContext.Type.Headless);
            } catch (Exception err) {}
        }
    }
    
}
