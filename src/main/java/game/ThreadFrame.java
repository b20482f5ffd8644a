/*
 * Read-only, scrollable text window for server output: the constructor shows it with starting
 * text, and closing it exits the program.
 */
package game;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * ThreadFrame for a server thread
 * 
 */
public class ThreadFrame extends JFrame implements Runnable {

    private final JTextArea jt;
    
    public ThreadFrame(String s) {
        setTitle("Be The Last One - Server");
        setSize(480, 320);
        setLocation(50, 50);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jt = new JTextArea();
        jt.setEditable(false);
        jt.setText(s);
        add(new JScrollPane(jt));      
        
        setVisible(true);
        
    }
    
    /**
     * Does nothing; constructing the frame already displays it.
     */
    public void run() {
        
    }
    
    public void append(String pText) {
        // Each call adds exactly one line.
        jt.append(pText + '\n');
    }
    
}
