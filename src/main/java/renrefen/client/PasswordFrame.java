/*
 * Password-only startup window. Ok checks the length of the entry and hands the password to a
 * PasswordListener on a separate thread, while Beenden or closing the window ends the program. The
 * listener constructor builds the layout, whereas the String constructor only sets the title and
 * leaves the components to a subclass. okay() and abort() are protected hooks that actionPerformed
 * reaches by button label, and a subclass such as LoginFrame overrides them.
 */
package renrefen.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class PasswordFrame
    extends JFrame
    implements ActionListener {

    protected PasswordListener listener = null;
    protected JLabel pwdLabel;
    protected JPasswordField pwdField;
    protected JLabel statusLabel;
    /**
     * Null until Ok is accepted, and reset by abort().
     */
    protected String password = null;

    /**
     * Creates no components; a subclass must assign pwdField, pwdLabel and statusLabel before
     * calling init or setStatus, which dereference them.
     */
    public PasswordFrame(String title) {
        super("RailMaster Startup");
    }

    public PasswordFrame(PasswordListener listener) {
        super("RailMaster Startup");

        this.listener = listener;

	ImageIcon icon = new ImageIcon(
            getClass().getResource("data/globe4_s.png"));
        setIconImage(icon.getImage());

        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel pwdPanel = new JPanel(new GridLayout(2, 1));
        pwdPanel.setBorder(new EmptyBorder(20, 8, 8, 8));
        pwdLabel = new JLabel();
        pwdField = new JPasswordField(20);

        pwdPanel.add(pwdLabel);
        pwdPanel.add(pwdField);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(pwdPanel, BorderLayout.CENTER);

        JButton okbtn = new JButton("Ok");
        okbtn.setMnemonic('O');
        
        JButton cbtn = new JButton("Beenden");
        cbtn.setMnemonic('e');
        
        JPanel bottom = new JPanel();
	    bottom.setLayout(new FlowLayout(FlowLayout.CENTER,20,20));
        bottom.add(okbtn);
        bottom.add(cbtn);
	    
	    mainPanel.add(bottom, BorderLayout.SOUTH);
	    
	    statusLabel = new JLabel();
	    statusLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
        
        // Called after every component exists, since it writes to the field, label and status bar.
        init();
        
        getRootPane().setDefaultButton(okbtn);
	    
	    cbtn.addActionListener(this);
	    okbtn.addActionListener(this);
	    
	    WindowAdapter wa = new WindowAdapter() {
		public void windowClosing(WindowEvent we) { cbtn.doClick(); }
	    };
	    
        addWindowListener(wa);

	
        
	    pack();
	    
	    getRootPane().setDefaultButton(okbtn);
	    
        setLocation(100,80);
    }
    
    /**
     * Clears and re-enables the field, so it can be called again to ask anew after notifyPassword
     * disabled it.
     */
    public void init() {
        pwdField.setText("");
        pwdField.setEnabled(true);
        pwdField.setCaretPosition(0);

        pwdLabel.setText("Bitte geben Sie das Passwort ein:");
        setStatus("Passwort-Eingabe...");
        pwdField.requestFocus();
        
    }
    
    public void setStatus(String text) { statusLabel.setText(text); }
    
    public void actionPerformed(ActionEvent ae) {
        // No explicit commands are set, so the commands are the button labels; the two checks are
        // independent.
        String cmd = ae.getActionCommand();

        if (cmd.equals("Beenden"))
            abort();

	if (cmd.equals("Ok"))
            okay();
    }

    protected void abort() {
    	password = null;
        // Ends the whole JVM with status 0.
        System.exit(0);
    }
    
    protected void okay() {
    	password = String.valueOf(pwdField.getPassword());
    	// Counts characters: "1234" passes, "123" shows the hint dialog and keeps the field
    	// focused.
    	if (password.length() < 4) {
    		new InfoDlg(this, "Eingabe unvollständig", 
    			"Sie müssen ein Passwort von\nmindestens 4 Zeichen eingeben !")
    				.setVisible(true);
    		pwdField.requestFocus();
    		return;
    	}
    	
    	notifyPassword(password);   	
    }
    
    protected void notifyPassword(final String password) {
        pwdLabel.setText("Passwort eingegeben.");
        // Disabled so no second entry can be made while the listener works.
        pwdField.setEnabled(false);
        setStatus("Passwort eingegeben.");

	// The listener runs off the event thread, so the window stays responsive during its work.
	Thread runThread = new Thread() {
	    public void run() {
		listener.passwordSet(PasswordFrame.this, password);
	    }
	};
	runThread.start();
    }

}
