/*
 * Login window that asks for agency, user name and password, prefilled from the saved login
 * properties. It hands the entered values to a PasswordListener on a new thread and optionally
 * saves them. It uses the PasswordFrame constructor that creates no components, so it builds its
 * own layout into the inherited pwdLabel, pwdField and statusLabel. The inherited actionPerformed
 * then routes Ok to this class's okay() and Beenden to the inherited abort().
 */
package renrefen.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class LoginFrame
    extends PasswordFrame {

    /**
     * Separate from the superclass field of the same name; only this one is used by notifyLogin.
     */
    private PasswordListener listener = null;
    /**
     * Loaded from the login properties, never shown in the form, and passed on unchanged to the
     * listener.
     */
    private String gtid = null;
    private String pcc = null;
    private String username = null;
    private JTextField userField = null;
    private JTextField pccField = null;
    private JCheckBox saveCheckbox = null;

    public LoginFrame(PasswordListener listener) {
	// The superclass constructor used here creates no components, so every inherited field is
	// assigned below.
	super("RailMaster Startup");

	this.listener = listener;

	ImageIcon icon = new ImageIcon(
            getClass().getResource("data/globe4_s.png"));
        setIconImage(icon.getImage());

	getContentPane().setLayout(new BorderLayout());

	JPanel pwdPanel = new JPanel(new GridBagLayout());
	int x = 0, y = 0;
	pwdPanel.setBorder(new EmptyBorder(20, 8, 8, 8));
	pwdLabel = new JLabel("Passwort:");
	pwdField = new JPasswordField(20);
	pccField = new JTextField(20);
	userField = new JTextField(20);
	saveCheckbox = new JCheckBox("Anmeldedaten speichern");

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets(4, 2, 2, 2);

	gbc.gridx = x;
	gbc.gridy = y;
	gbc.anchor = GridBagConstraints.WEST;
	pwdPanel.add(new JLabel("Agentur:"), gbc);
	gbc.gridx = x + 1;
	pwdPanel.add(pccField, gbc);
	y++;

	gbc.gridy = y;
	gbc.gridx = x;
	pwdPanel.add(new JLabel("Benutzername:"), gbc);
	gbc.gridx = x + 1;
	pwdPanel.add(userField, gbc);
	y++;

	gbc.gridy = y;
	gbc.gridx = x;
	pwdPanel.add(pwdLabel, gbc);
	gbc.gridx = x + 1;
	pwdPanel.add(pwdField, gbc);
	y++;

	// gridx is not reset, so the checkbox sits in column 1 of row 3, aligned right under the
	// password field.
	gbc.gridy = y;
	gbc.anchor = GridBagConstraints.EAST;
	pwdPanel.add(saveCheckbox, gbc);

	JPanel mainPanel = new JPanel(new BorderLayout());
	mainPanel.add(pwdPanel, BorderLayout.CENTER);
	getContentPane().add(mainPanel, BorderLayout.CENTER);

	JButton okbtn = new JButton("Ok");
	okbtn.setMnemonic('O');

	JButton cbtn = new JButton("Beenden");
	cbtn.setMnemonic('e');

	JPanel bottom = new JPanel();
	bottom.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));
	bottom.add(okbtn);
	bottom.add(cbtn);

	mainPanel.add(bottom, BorderLayout.SOUTH);

	statusLabel = new JLabel();
	statusLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
	getContentPane().add(statusLabel, BorderLayout.SOUTH);

	// Must come after the fields exist, because it writes their texts.
	init();

	getRootPane().setDefaultButton(okbtn);

	cbtn.addActionListener(this);
	okbtn.addActionListener(this);

	// Closing the window clicks Beenden, which reaches abort() and exits the program.
	WindowAdapter wa = new WindowAdapter() {
	    public void windowClosing(WindowEvent we) {
		cbtn.doClick();
	    }
	};

	addWindowListener(wa);
	pack();
	getRootPane().setDefaultButton(okbtn);

	setLocation(100, 80);

    }

    /**
     * When a saved agency exists, focus goes to the password each time the window gains focus;
     * otherwise it goes to the agency field. Each call adds another focus listener.
     */
    public void init() {
	username = Configuration.getInstance(this).getLoginProperty("User");
	pcc = Configuration.getInstance(this).getLoginProperty("PCC");
	gtid = Configuration.getInstance(this).getLoginProperty("GTID");

	userField.setText(username);
	pccField.setText(pcc);
	pwdField.setText("");

	setStatus("Anmeldedaten-Eingabe...");

	if (pcc.length() > 0) {
	    addWindowFocusListener(new WindowAdapter() {
		public void windowGainedFocus(WindowEvent e) {
		    pwdField.requestFocusInWindow();
		}
	    });
	} else {
	    addWindowFocusListener(new WindowAdapter() {
		public void windowGainedFocus(WindowEvent e) {
		    pccField.requestFocusInWindow();
		}
	    });
	}
    }

    /**
     * Only the password length is checked: "abc" shows the hint dialog and returns without calling
     * the listener, while agency and user name may be empty.
     */
    protected void okay() {
	password = String.valueOf(pwdField.getPassword());
	username = userField.getText();
	pcc = pccField.getText();
	if (password.length() < 4) {
	    new InfoDlg(this, "Eingabe unvollständig",
                "Sie müssen ein Passwort von\nmindestens 4 Zeichen eingeben !")
                .setVisible(true);
	    pwdField.requestFocus();
	    return;
	}

	notifyLogin(username, pcc, password, gtid);
	// Saving runs on the event thread while the listener thread may already be working.
	if (saveCheckbox.isSelected()) {
	    Configuration.getInstance(this).saveLoginProperties(username, pcc,
		                                                password);
	}
    }

    /**
     * Runs the callback on a new thread so the event thread stays free; the listener receives this
     * frame so it can update it.
     */
    protected void notifyLogin(final String username, final String pcc,
	                       final String password, final String gtid) {
	setStatus("Passwort eingegeben.");
	Thread runThread = new Thread() {
	    public void run() {		
		listener.loginSet(LoginFrame.this, username, pcc, password, gtid);
	    }
	};
	runThread.start();
    }
}
