/*
 * Shows a small Swing window with three exclusive options (configure, download a new version,
 * activate a downloaded version) and runs the chosen one when Ok is pressed. The constructor first
 * copies command-line credentials and proxy settings into the shared Configuration and system
 * properties, then builds either its own JFrame or a modal JDialog. work() finds the selected
 * option and calls ConfigureDialog, checkAndDownload or unzipCurrentDownload, showing any
 * exception in an InfoDlg. Long steps run through Statusviewer, and in non-interactive mode
 * failures end the process with status 1.
 */
package renrefen.client;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * manages update functionality of  the renrefen clients
 */
public class UpdateManager  implements ActionListener{

	/**
	 * NODNLD is shown when the server reports nothing new; NOLOCALDNLD when the local zip or its
	 * info file is missing.
	 */
	static final String
	NODNLD = "Kein Download notwendig!",
	NOLOCALDNLD=
		"Es ist kein Download verfügbar auf der lokalen Platte,\noder dieser ist unvollständig!\nVersuchen Sie \"Neue Galileo RailMaster-Version herunterladen\"\nund fahren Sie dann fort!";

	/**
	 * The group keeps the options exclusive, and work() walks it in the order the buttons were
	 * added.
	 */
	ButtonGroup cbgr;
	JPanel panel;
	JRadioButton  chkconf, chknDwnld, chkUpd;
	
	Configuration config;
	
	/**
	 * Holds the owner for every later dialog; when the constructor gets null, it is set to the
	 * frame built here.
	 */
	JFrame parent = null;
	/**
	 * The window actually shown, either the JFrame or the JDialog; setVisible and dispose act on
	 * it.
	 */
	Window windowComponent = null;
	
	/**
	 * Creates a new instance of UpdateManager
	 * @param parent The hosting JFrame, or null to open an own frame
	 * @param args Arguments for configuration
	 */
	public UpdateManager(JFrame parent, String args[]) {
		this.config = Configuration.getInstance(parent);
		// With at least three arguments the first is the agency, the second the user and the last
		// the password, so for four arguments args[2] is ignored; with fewer, the configuration
		// keeps its values.
		if (args.length >= 3) {
			config.setCurrentAgency(args[0]);
			config.setCurrentUser(args[1]);
			config.setCurrentPass(args[args.length-1]);
		}
		
		String pconnect = config.getProperty(Configuration.KEY_PROXY_CONNECT);
		// The proxy is on unless the key is missing or equals "n" in any case, and the same host
		// and port are set for http and https for the whole JVM.
		if (pconnect != null && !pconnect.toLowerCase().equals("n")) {
			Properties p = System.getProperties();
			String proxyName = config.getProperty(Configuration.KEY_PROXY_HOST);
			String proxyPort = config.getProperty(Configuration.KEY_PROXY_PORT);
			p.put("http.proxyHost", proxyName);
			p.put("http.proxyPort", proxyPort);
			p.put("https.proxyHost", proxyName);
			p.put("https.proxyPort", proxyPort);
		}
	
		JButton okbtn = new JButton("Ok");
		okbtn.setMnemonic('O');
		
		JButton cbtn = new JButton("Beenden");
		cbtn.setMnemonic('e');
		
		JPanel title = new JPanel();
		JLabel label = new JLabel("Wählen Sie eine Option aus:",
				JLabel.CENTER);
		
		title.add(label);
	
		panel = new JPanel();
		cbgr = new ButtonGroup();
		chkconf = new JRadioButton("Update Manager konfigurieren (nur falls erforderlich)", false);
		chknDwnld = new JRadioButton("Neue Galileo RailMaster-Version herunterladen (falls verfügbar)", true);
		chkUpd = new JRadioButton("Neue Galileo RailMaster-Version nach erfolgtem Download aktivieren", false);
		// Adding order fixes the enumeration order used by work(); the download option starts
		// selected.
		cbgr.add(chkconf); cbgr.add(chknDwnld);
		cbgr.add(chkUpd);
			
		panel.setLayout(new GridLayout(3, 1));
		panel.add(chkconf, "1");
		panel.add(chknDwnld,"2");
		panel.add(chkUpd,"3");
		panel.setBorder(new EmptyBorder(20, 8, 8, 8));
		
		JPanel bottom = new JPanel();
		bottom.setLayout(new
			FlowLayout(FlowLayout.CENTER, 20, 20));
		bottom.add(okbtn);
		bottom.add(cbtn);
		
		// Both buttons share this listener, which tells them apart by their action command, by
		// default the button text.
		cbtn.addActionListener(this);
		okbtn.addActionListener(this);
		// Without a parent an own frame is built with an icon loaded relative to this class;
		// otherwise a modal dialog is centred on the parent.
		if (parent == null) {
		final JFrame frame = new JFrame("RailMaster Update Manager");
		ImageIcon icon = new ImageIcon(getClass().getResource("data/globe4_s.png"));
		frame.setIconImage(icon.getImage());
		windowComponent = frame;
		this.parent = frame;
		{
			Container cp = frame.getContentPane();
			cp.add("North", title);
			cp.add("Center", panel);
			cp.add("South", bottom);
		}
		frame.getRootPane().setDefaultButton(okbtn);
		frame.pack();
		frame.setLocation(100,80);



		} else {
			final JDialog frame = new JDialog(parent,
				"RailMaster Update Manager", true);
		windowComponent = frame;
		this.parent = parent;
		Container cp = frame.getContentPane();
		cp.add("North", title);
		cp.add("Center", panel);
		cp.add("South", bottom);
		frame.getRootPane().setDefaultButton(okbtn);
		frame.pack();
		frame.setLocationRelativeTo(parent);

		}
		// Closing either kind of window ends the JVM with status 0, even when shown as a dialog.
		WindowAdapter wa = new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				we.getWindow().dispose();
				System.exit(0);
			}
		};
		windowComponent.addWindowListener(wa);
	}
	
	public JFrame getFrame() {
		return parent;
	}
	
	public void setVisible(boolean f) {
		windowComponent.setVisible(f);
	}
	
	public void dispose() {
		windowComponent.dispose();
	}
	
	public static void main(String[] args) {
		new UpdateManager(null, args).setVisible(true);
		}
	
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (cmd.equals("Beenden"))
			System.exit(0);
		
		if (cmd.equals("Ok")) {
			work();
			}
		
		
	}
	
	public void work() {
		// The loop stops at the first selected button; if none were selected, sel would end on the
		// last element, chkUpd.
		JRadioButton sel = chkconf;
		for (Enumeration cbxs = cbgr.getElements();
			cbxs.hasMoreElements(); ) {
				sel = (JRadioButton) cbxs.nextElement();
				
				if (sel.isSelected())
					break;
		}
		// Exceptions from any option are printed and shown as a fatal error dialog, and the window
		// stays open.
		try {
		if (sel == chkconf) {
			new ConfigureDialog(parent).setVisible(true);
		}
			else if (sel == chknDwnld) {
				checkAndDownload(true);
			}
			
		else if (sel == chkUpd) {
			unzipCurrentDownload(true);	
		}
	} catch (Exception e) {
		e.printStackTrace();
		new InfoDlg(parent, 
			"Fataler Fehler", e.toString())
				.setVisible(true);
	}
}
	
	
	/**
	 * checks info file for update available and then starts the
	 * download
	 * @param interactive whether dialogs are shown to the user
	 * @return download successful ?
	 * @throws Exception download problem
	 */
	public boolean checkAndDownload(boolean interactive) throws Exception {

		String dwnldUrl = config.getProperty(Configuration.KEY_RENREFEN_PROTO) + "://" + 
		config.getProperty(Configuration.KEY_RENREFEN_URL) + "/" + 
		config.getProperty(Configuration.KEY_INFO_PATH);
		InfoChecker upd = new InfoChecker(dwnldUrl);
		Statusviewer sw = new Statusviewer(upd, parent, "Download Neue Version");
		
		sw.start();	//wartet auf den upd thread
		// An error not yet shown to the user is rethrown for work() to display; otherwise
		// non-interactive runs exit with 1 and interactive ones return false.
		if (upd.wasCancelled()) {
			if (upd.lastException != null)  {
				if (!upd.lastException.alreadyDisplay)
					throw upd.lastException;
				else {
					if (!interactive)
						System.exit(1);
				}
				
			}
			else
				if (!interactive)
					System.exit(1);
			return false;
		}
		
		upd.finish();
		try {
		// Downloading goes on only when the server reports a download or a changed date and
		// downLoadNecessary() agrees; a SecurityException from these checks is shown as an
		// authorisation failure.
		if (upd.downloadAvailable() || upd.downloadDateChanged()) {
			if (!upd.downLoadNecessary()) {
				if (interactive) {
					new InfoDlg(parent, 
						"Kein neuer Download nötig", NODNLD)
						.setVisible(true);
				}
				// Having nothing to download counts as success.
				return true;
			}
		} else {
			if (interactive) {
				new InfoDlg(parent, 
					"Kein neuer Download vorhanden", NODNLD)
					.setVisible(true);
			}
			return true;
		}
		} catch(SecurityException se) {
		new InfoDlg(parent, 
				"Authorisierung fehlgeschlagen", se.getMessage())
				.setVisible(true);
			if (!interactive)
				System.exit(1);
			return false;
		}
		
		// In interactive mode the server info is shown first and cancelling there returns false
		// before anything is downloaded.
		if (interactive) {
			InfoViewer inf = new InfoViewer(upd.webInfo.getInfoProps(), parent);
		inf.setVisible(true);
		if (inf.wasCancelled())
			return false;
		}
		
		// The archive goes to the zip path from the configuration, and cancellation is handled the
		// same way as for the info check.
		DownLoad dwnld = new DownLoad(upd.webInfo, 
			config.getProperty(Configuration.KEY_DWNLD_ZIP));
		sw = new Statusviewer(dwnld, parent, "Download in Arbeit");
		sw.start();
		if (dwnld.wasCancelled()) {
			if (dwnld.lastException != null)  {
				if (!dwnld.lastException.alreadyDisplay)
					throw dwnld.lastException;
				else {
					if (!interactive)
						System.exit(1);
				}
				
			}
			else
				if (!interactive)
					System.exit(1);
			return false;
		}
		dwnld.finish();	
		return true;
	}
	
	/**
	 * unzips the download to the RailMaster directory
	 * @param interactive Userinteraction ?
	 * @return successful ?
	 * @throws Exception If something is wrong
	 */
	public boolean unzipCurrentDownload(boolean interactive) 
		throws Exception{
	
			// Both the zip and the info file must exist; otherwise any leftover zip is deleted and
			// true is still returned.
			File finfo = new File(Configuration.DEF_DWNLDINFO_LOC);
			File fdnld = new File(config.getProperty(Configuration.KEY_DWNLD_ZIP));
			if (fdnld.exists() && finfo.exists()) {
				Properties dwnldprops = new Properties();
				FileInputStream finfoIs = new FileInputStream(finfo);
				dwnldprops.load(finfoIs);
				finfoIs.close();
				if (interactive) {	
					InfoViewer inf = new InfoViewer(dwnldprops, parent);
					inf.setTitle("Download anwenden");
					inf.setHeadLine(" Beenden Sie den RailMaster, "
						+ "bevor Sie fortfahren! ");
					inf.setVisible(true);
					if (inf.wasCancelled())
						return false;
				}
				{
					// A value beginning with "n" in any case, such as "No", makes emptyDownloadDir
					// true, while "yes" or a missing key gives false.
					String cumulativeStr = dwnldprops.getProperty(Configuration.KEY_DOWNLOAD_CUMULATIVE);
					System.out.println("cumulative=" + cumulativeStr);
					boolean emptyDownloadDir = cumulativeStr == null ? false :
						(cumulativeStr.toLowerCase().startsWith("n"));
					InfoChecker upd = new Unzip(config, emptyDownloadDir);
					Statusviewer sw = new Statusviewer(upd, parent, 
					"Download auspacken");
	
					sw.start();
					// Unlike the download steps, a cancelled unpack does not look at
					// lastException.
					if (upd.wasCancelled()) {
						if (!interactive)
							System.exit(1);
						return false;
					}
					upd.finish();
				return true;
			} 
		}
		else {
			if (fdnld.exists()) 
				fdnld.delete();
			if (interactive ) {
			new InfoDlg(parent, "Nicht verfügbar",
				NOLOCALDNLD).setVisible(true);
			}
			return true;
		}
			}
}
