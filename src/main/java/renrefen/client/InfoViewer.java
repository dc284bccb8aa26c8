/*
 * Modal dialog that lists fetched download properties as label/value rows above a text area
 * holding the download text plus extra text. It offers either a single Ok button or a
 * continue/exit pair. Callers read wasCancelled after it closes to learn whether the exit button
 * was used. The constructor adds the rows to the info panel first, then places it and the text
 * area into the two equal cells of the centre grid, adds the buttons and packs.
 */
package renrefen.client;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class InfoViewer extends JDialog 
    implements ActionListener {

    Properties infoProps;
    JPanel center, bottom, top, info;
    /**
     * Shared by every addFromProps call; gridy advances one row per call.
     */
    GridBagConstraints gbc;
    JButton okbtn, cbtn;
    boolean wasCancelled = false;
    JTextArea ta;
    /**
     * Appended below the download text after a blank line.
     */
    String addInfo = "";
    boolean okCancel;
    JLabel headLine;
    Frame parentFrame;
    
    public InfoViewer(Properties infoProps, JFrame parentFrame) {
        this(infoProps,parentFrame,true,"");
    }
    public InfoViewer(Properties infoProps, Frame parentFrame, boolean withCancel) {
        this(infoProps,parentFrame,withCancel,"");
    }
    public InfoViewer(Properties infoProps, Frame parentFrame, boolean withCancel, String addInfo) {
        super(parentFrame,true);
        
        this.parentFrame = parentFrame;
        this.addInfo = addInfo;

        setTitle("RailMaster Download Information");
    
        this.infoProps = infoProps;
	top = new JPanel();
	// Two rows of equal height: the property rows on top and the text area below.
	center = new JPanel(new GridLayout(2,1,4,4));
	info = new JPanel(new GridBagLayout());
	info.setBorder(new EmptyBorder(8,8,8,8));
	gbc = new GridBagConstraints();
	gbc.gridx = 0; gbc.gridy = 0;
	gbc.fill = GridBagConstraints.HORIZONTAL;

	headLine = new JLabel(
	    "Es ist eine neue Galileo RailMaster-Version verfügbar!",
	    SwingConstants.CENTER);
	top.add(headLine);
        
        addFromProps("Version",		Configuration.KEY_DOWNLOAD_VERSION);
        addFromProps("Datum",		Configuration.KEY_DOWNLOAD_DATE);
        addFromProps("Download-URL",	Configuration.KEY_DOWNLOAD_URL);
	addFromProps("Download-Größe",Configuration.KEY_DOWNLOAD_SIZE);
	addFromProps("Kumulativ",	Configuration.KEY_DOWNLOAD_CUMULATIVE);
		
	center.add(info);
	
	getContentPane().add("Center", center);
	getContentPane().add("North",  top);
	
	addTa();
        addBottom(withCancel);

	pack();
	setLocationRelativeTo(parentFrame);
    }

    public void setHeadLine(String headlineStr) {
	headLine.setText(headlineStr);
    }
	
    /**
     * Repacks so the dialog resizes to the new text.
     */
    public void setText(String text) {
		ta.setText(text);
		pack(); 
	}
    
    /**
     * The first call fills columns 0 and 1 of row 0, the second call row 1, and so on. A missing
     * key gives a label with null text, which shows nothing.
     */
    public void addFromProps(String visibleName, String key) 
    {
        gbc.gridx = 0; 
        
        JLabel keyLbl = new JLabel(visibleName+": ", SwingConstants.LEFT);
        JLabel valLbl = new JLabel(infoProps.getProperty(key),
            SwingConstants.LEFT);
            
        info.add(keyLbl, gbc); gbc.gridx++;
        info.add(valLbl, gbc); gbc.gridy++;
    }
    
    public boolean wasCancelled() { return wasCancelled; }
    
    public void actionPerformed(ActionEvent ae) {
        // True only for "Beenden", the default command of the exit button, taken from its label.
        // Closing the window fires no action, so the flag stays false.
        wasCancelled = ae.getActionCommand().equals("Beenden");
        dispose();
    }
    
    private void addTa() {
        // A missing info key appears as the literal text "null" through string concatenation.
        String s = infoProps.getProperty(Configuration.KEY_DOWNLOAD_INFO)+
        		   "\n\n"+
        		   addInfo;
        
        ta = new JTextArea(s, 8, 50);

        ta.setBorder(new TitledBorder("Download Information"));
        ta.setBackground(Color.lightGray);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setEditable(false);
        ta.setEnabled(false);
	    ta.setDisabledTextColor(Color.black);
	    
        center.add(ta);
    }
    
    private void addBottom(boolean withCancel) {
        bottom = new JPanel();
		bottom.setLayout( new FlowLayout(FlowLayout.CENTER,20,20) );
        
		okbtn = new JButton();

		// Set explicitly so the command stays "Ok" even when the label reads "Fortfahren".
		okbtn.setActionCommand("Ok");
		okbtn.setMnemonic('o');
		okbtn.addActionListener(this);		
		bottom.add(okbtn);
		
		if (withCancel) {
		    okbtn.setText("Fortfahren");

            cbtn = new JButton("Beenden");
            
            cbtn.setMnemonic('e');
            cbtn.addActionListener(this);
            bottom.add(cbtn);		    
		} else {
		    okbtn.setText("Ok");
		}
	    
	    getContentPane().add("South", bottom);

	    getRootPane().setDefaultButton(okbtn);	    

    }
}
