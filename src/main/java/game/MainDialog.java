/*
 * Modal setup dialog that asks either for a client's nickname and server address or for a host's
 * number of lives before the game starts. The constructor builds a four-by-two grid and ends with
 * setVisible, which blocks until the dialog is disposed, so the getters are meant to be read after
 * construction returns. Radio-button events relabel and enable the fields, Start validates the
 * input for the selected mode and disposes only if it passes, and Exit ends the whole process.
 */
package game;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainDialog extends JDialog implements ActionListener, ChangeListener {
    // Variables declaration
    private final JTextField jt1, jt2;
    private final JRadioButton jr1,jr2;
    private final JButton jb1, jb2;
    private final JLabel jl1, jl2;
    /**
     * Defaults to 1 and changes only when Start succeeds in server mode.
     */
    private int numLives = 1;
    private ImageIcon icon; 

    public MainDialog() {
        setTitle("Be The Last One");
        setSize(480, 160);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        setModal(true);
        
        JPanel jpCenter = new JPanel();
        jpCenter.setLayout(new GridLayout(4, 2));
        add(jpCenter, BorderLayout.CENTER);
        
        jr1 = new JRadioButton("Play Game (Client mode)");
        jr1.setSelected(true);
        jr1.addActionListener(this);
        jr1.addChangeListener(this);
        jr2 = new JRadioButton("Host Server (Server mode)");
        jr2.setFocusCycleRoot(false);
        jr2.setSelected(false);
        jr2.addActionListener(this);
        jr2.addChangeListener(this);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(jr1);
        bg.add(jr2);
        jpCenter.add(jr1);
        jpCenter.add(jr2);
        
        jl1 = new JLabel("  Nickname:");
        jpCenter.add(jl1);
        // Holds the nickname in client mode and the lives count in server mode, under the same
        // field.
        jt1 = new JTextField(); jt1.setText("");
        jpCenter.add(jt1);
        
        jl2 = new JLabel("  Server-IP:");
        jpCenter.add(jl2);
        jt2 = new JTextField(); jt2.setText("");
        jpCenter.add(jt2);
        
        jb1 = new JButton("Start");
        jb1.addActionListener(this);
        jpCenter.add(jb1);
        jb2 = new JButton("Exit");
        jb2.setForeground(Color.RED);
        jb2.addActionListener(this);        
        jpCenter.add(jb2);
        jt1.setBackground(Color.WHITE);
        jt2.setBackground(Color.WHITE);
        
        setLocationRelativeTo(null);
        // Because the dialog is modal, this call does not return until dispose runs.
        setVisible(true);
    }
    
    public String getIP() {
        return jt2.getText();
    }
    
    public String getPlayerName() {
        return jt1.getText();
    }
    
    public boolean isServer() {
        return jr2.isSelected();
    }
    
    public int getNumLives() {
        return numLives;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Clears red error marks from the previous attempt before this event is handled.
        jt1.setBackground(Color.WHITE);
        jt2.setBackground(Color.WHITE);
        if (e.getSource().equals(jb1)) {
            boolean ok = true;
            if (jr1.isSelected()) {
                // Nickname must be 2 to 8 word characters (letters, digits, underscore); "ab"
                // passes, while "a" or "a b" fails.
                if (!jt1.getText().matches("[\\w]+") || jt1.getText().length() < 2 || jt1.getText().length() > 8) {
                    ok = false;
                    jt1.setBackground(Color.RED);
                }
                if (!jt2.getText().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
                    ok = false;
                    jt2.setBackground(Color.RED);
                }
            }
            if (jr2.isSelected()) {
                boolean gueltig = true;
                try {
                    // Any int is accepted, including 0 or "-3"; on a parse failure numLives keeps
                    // its previous value.
                    numLives = Integer.parseInt(jt1.getText());
                } catch (Exception ex) {
                    gueltig = false;
                }
                if (!gueltig) {
                    ok = false;
                    jt1.setBackground(Color.RED);
                }
            }
            // Disposing releases the modal block in the constructor.
            if (ok) dispose();
        }
        if (e.getSource().equals(jb2)) System.exit(0);
        // Server mode greys out the address; the first field stays enabled for the lives count.
        if (e.getSource().equals(jr2) && jr2.isSelected()) {            
            jl1.setText("  #num of lives:");
            jt2.setEnabled(false);
            jt2.setBackground(this.getBackground());
            jl2.setForeground(Color.GRAY);
            
        }
        if (e.getSource().equals(jr1) && jr1.isSelected()) {
            jl1.setText("  Nickname:");
            jl2.setForeground(Color.BLACK);
            jt1.setEnabled(true);
            jt1.setBackground(Color.WHITE);
            jt2.setEnabled(true);
            jt2.setBackground(Color.WHITE);
        }
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        try {
            // Forwards each change event with the radio button as source, so a mode switch runs
            // the same handling as a click; the event's hash code serves as the id.
            ActionEvent a = new ActionEvent(e.getSource(), e.hashCode(), e.toString());
            actionPerformed(a);
        } catch (Exception e2) {
            
        }
    } 
}
