/*
 * Modal dialog for editing the proxy part of the connection settings, working directly on the map
 * that Configuration.getConnectionProperties returns. The constructor first builds the input
 * components from that map and only then lays them out, because the panes add those same
 * components. Toggling the checkbox enables or disables the host and port fields through
 * itemStateChanged. On the continue button the input is validated and saved, and the JVM proxy
 * system properties are set before the dialog closes; any failure shows a message and keeps the
 * dialog open. The other button closes it without saving.
 */
package renrefen.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class ConfigureDialog extends JDialog implements ActionListener, ItemListener
{
    /**
     * Needed later to reach the Configuration instance again in saveProps.
     */
    JFrame parent;
    JPanel centerPane;
    JPanel proxyPane;
    JPanel bottom;
    JButton okbtn;
    JButton cbtn;

    JLabel proxyNameLbl;
    JLabel proxyPortLbl;

    JTextField url;
    JTextField proxyNameField;
    JTextField proxyPortField;

    JCheckBox proxyCheck;

    /**
     * The same object as Configuration's connection map, not a copy, so edits are seen there at
     * once.
     */
    Properties props;
    
    boolean create;
    
    public ConfigureDialog( JFrame parent )
    {
        super( parent, "RailMaster Internet-Zugang Konfiguration", true );
    
        this.parent = parent;
            
        proxyNameLbl = new JLabel( "Proxy Server" );
        proxyPortLbl = new JLabel( "Proxy Port" );

        // When this runs from inside Configuration.init, getInstance returns the instance that is
        // being initialised instead of creating another.
        props = Configuration.getInstance( parent ).getConnectionProperties();

        // Must precede createCenterPane, which adds the fields and checkbox this creates.
        initFromProps();
        
        createCenterPane();
        
        pack();
        
        setLocationRelativeTo( parent );
    }
    
    /**
     * Runs on every checkbox toggle, including the setSelected call in initFromProps.
     */
    public void itemStateChanged( ItemEvent ie )
    {
        boolean enabled = ie.getStateChange() == ItemEvent.SELECTED;

        enableProxyFields( enabled );
    }
    
    public void saveProps() throws Exception
    {
        String proxyHost = proxyNameField.getText();
        String proxyPort = proxyPortField.getText();

        // Host and port are kept even when the proxy is switched off, so they reappear the next
        // time the dialog opens.
        props.setProperty( Configuration.KEY_PROXY_HOST, proxyHost );
        props.setProperty( Configuration.KEY_PROXY_CONNECT, proxyCheck.isSelected() ? "Y" : "N" );
        props.setProperty( Configuration.KEY_PROXY_PORT, proxyPort );

        // hack! Password no longer saved
        props.setProperty( Configuration.KEY_LOGIN_PWD, "" );
        
        // Writes the whole connection map to disk. The empty password written above is treated as
        // absent by Configuration.getProperty and checkForStoredPassword.
        Configuration.getInstance( parent ).saveUserProperties();

        Properties sysProps = System.getProperties();

        // With the proxy off, the system properties are set to empty strings rather than removed.
        String host = "";
        String port = "";
        
        if( proxyCheck.isSelected())
        {
            host = props.getProperty( Configuration.KEY_PROXY_HOST );
            port = props.getProperty( Configuration.KEY_PROXY_PORT );
        }
        
        sysProps.put ( "http.proxyHost", host );
        sysProps.put ( "http.proxyPort", port );

        sysProps.put( "https.proxyHost", host );
        sysProps.put( "https.proxyPort", port );
    }

    /**
     * Accepts anything Integer.parseInt accepts, e.g. "-1" or "99999"; "80a" fails. Focus moves to
     * the port field before the message is thrown.
     */
    public void checkPort() throws Exception
    {
        try
        {
            Integer.parseInt( proxyPortField.getText());
        }
        catch( Exception e )
        {
            proxyPortField.requestFocus();

            throw new Exception( "Bitte geben Sie eine g\u00fcltige Proxy Port-Nummer ein\n (nur Ziffern)" );
        }
    }
   
    /**
     * Checks only apply while the proxy checkbox is selected; an empty host is reported before the
     * port is looked at.
     */
    public void plausi() throws Exception
    {
        if( proxyCheck.isSelected())
        {
            if( proxyNameField.getText() == null || proxyNameField.getText().length() == 0 )
                throw new Exception( "Sie m\u00fcssen einen Wert f\u00fcr Proxy Server eingeben, wenn Sie die \"Verbindung \u00fcber Proxy\"-Checkbox aktivieren" );

            checkPort();
        }
    }
    
    /**
     * Only the command "Ok" saves. The cancel button has no action command set, so it reports its
     * label and falls into the branch that just closes.
     */
    public void actionPerformed( ActionEvent ae )
    {
        if( ae.getActionCommand().equals( "Ok" ))
        {
            try
            {
                plausi();

                saveProps();
        
                dispose();
            }
            catch( Exception e )
            {
                // The message dialog is owned by this dialog, which stays open so the user can
                // correct the input.
                new InfoDlg( this, "Error", e.getMessage()).setVisible( true );
            }            
        }
        else
            dispose();
    }

    private void enableProxyFields( boolean b )
    {
        proxyNameLbl.setEnabled( b );
        proxyNameField.setEnabled( b );
        proxyPortLbl.setEnabled( b );
        proxyPortField.setEnabled( b );
    }
    
    private void initFromProps()
    {
        // The column counts 40 and 4 only set the preferred width; they do not limit the input
        // length.
        proxyNameField = new JTextField( 40 );
        proxyNameField.setText( props.getProperty( Configuration.KEY_PROXY_HOST ));

        proxyPortField = new JTextField( 4 );
        proxyPortField.setText( props.getProperty( Configuration.KEY_PROXY_PORT ));

        proxyCheck 
            = new JCheckBox( "Verbindung \u00fcber Proxy" );

        // The listener is added after both fields exist, so an event from setSelected can already
        // enable them.
        proxyCheck.addItemListener( this );
        // A missing key defaults to "N"; only the exact value "Y" selects the box.
        proxyCheck.setSelected( props.getProperty( Configuration.KEY_PROXY_CONNECT, "N" ).equals( "Y" ));
        
        // Needed because setSelected(false) on an unselected box fires no event, so the fields
        // would otherwise keep their default enabled state.
        enableProxyFields( proxyCheck.isSelected());
    }
    
    private void addc( Container cnt, Component cmpt, GridBagLayout gbl, GridBagConstraints gbc )
    {
        gbl.setConstraints( cmpt, gbc );
        cnt.add( cmpt );
    }
    
    private void createProxyPane()
    {
        proxyPane = new JPanel( );
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets( 8, 8, 8, 8 );
        
        proxyPane.setLayout( gbl );
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
               
        addc( proxyPane, proxyCheck, gbl, gbc );
        
        // RELATIVE makes the label next to last in its row and REMAINDER ends the row, so each
        // label and field share one row.
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        addc( proxyPane, proxyNameLbl, gbl, gbc );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        addc( proxyPane, proxyNameField, gbl, gbc );

        gbc.gridwidth = GridBagConstraints.RELATIVE;
        addc( proxyPane, proxyPortLbl, gbl, gbc );
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        addc( proxyPane, proxyPortField, gbl, gbc );

        gbc.gridwidth = 1;
        
    }
    
    private void createCenterPane()
    {
        centerPane = new JPanel();
        centerPane.setBorder( new EmptyBorder( 8, 8, 8, 8 ));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        centerPane.setLayout( gbl );

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;

        createProxyPane();
        
        centerPane.add( proxyPane );
        centerPane.doLayout();
            
        getContentPane().add( centerPane, BorderLayout.CENTER );

        addOkCancelBottom();
    }
      
    private void addOkCancelBottom()
    {
        bottom = new JPanel();
        bottom.setLayout( new FlowLayout( FlowLayout.CENTER, 20, 20 ));
        okbtn = new JButton();
        // The action command "Ok" differs from the visible label; actionPerformed tests the
        // command.
        okbtn.setLabel("Fortfahren");
        okbtn.setActionCommand("Ok");
        okbtn.setMnemonic( 'o' );
        okbtn.requestFocus();
        okbtn.addActionListener(this);

        cbtn = new JButton("Beenden");
        cbtn.setMnemonic('e');
        cbtn.addActionListener(this);

        bottom.add(okbtn);
        bottom.add(cbtn);
        // Makes Enter trigger the continue button.
        getRootPane().setDefaultButton(okbtn);    

        getContentPane().add( bottom, BorderLayout.SOUTH );
    }
    
    /**
     * Row holder: a left-aligned label and a component, which also registers its own constraints
     * with the given GridBagLayout so the caller only has to add it.
     */
    private class LinePane extends JPanel
    {
        JLabel l;

        LinePane( String  labelText, Component t, GridBagLayout gbl, GridBagConstraints gbc )
        {
            l= new JLabel( labelText, JLabel.LEFT );
            add( l, BorderLayout.WEST );
            add( t, BorderLayout.EAST );
            gbl.setConstraints( this, gbc );
        }
    }
}
