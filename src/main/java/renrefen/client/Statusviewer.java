/*
 * Shows a modal progress dialog for an InfoChecker. The constructor registers the dialog as an
 * observer, opening the window starts the checker, and each notification copies the checker's
 * status text, progress value and interrupt permission into the dialog. Reaching state 100
 * disposes the dialog, which ends the blocking start call. The button and the window's close box
 * cancel the checker, and a checker still running when the dialog closes is stopped.
 */
package renrefen.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 *  Infodialog mit Fortschrittsbalken zur Anzeige des Zustands eines <tt>InfoChecker</tt>.
 */

public class Statusviewer extends JDialog implements Observer,ActionListener,WindowListener
{

	InfoChecker upd;
	JTextArea tf;
	JProgressBar progress;
	JButton cbtn;
	JPanel bottom;
    JFrame parentFrame;
	
	public Statusviewer(InfoChecker r, JFrame parentFrame, String title)
	{
		// true makes the dialog modal, which keeps start blocked until dispose.
		super( parentFrame, title, true );
        this.parentFrame = parentFrame;
		upd = r;
		 
	 	tf = new JTextArea( "", 6, 50 );
	 	tf.setBackground( Color.lightGray );
		tf.setLineWrap(true);
		tf.setWrapStyleWord(true);
		tf.setBorder( new EmptyBorder(8,8,8,8) );
		tf.setEditable( false );
		// Disabled, but with black disabled text, so it reads as plain text that cannot be edited.
		tf.setEnabled( false );
		tf.setDisabledTextColor( Color.black );
		
		progress = new JProgressBar();
		cbtn = new JButton( "Beenden" );
		cbtn.setMnemonic( 'e' );
		cbtn.addActionListener( this );

		bottom = new JPanel();
		
		addWindowListener( this );
		
		bottom.setLayout( new FlowLayout( FlowLayout.CENTER, 20, 20 ) );
		getContentPane().add( bottom, BorderLayout.CENTER );

		getContentPane().add( tf, BorderLayout.NORTH );
		bottom.add( cbtn );
		getContentPane().add( progress, BorderLayout.SOUTH );
		pack();

		upd.addObserver( this );
        setLocationRelativeTo( parentFrame );
	}
	
	/**
	 *  Startet den InfoChecker und zeigt den Dialog modal an.
	 */
	public void start()
	{
		// The modal setVisible does not return until the dialog closes, so windowOpened starts the
		// checker once the dialog is up; a checker that ends at once then still finds it to close.
		setVisible( true );
		System.out.println( "Statusviewer finished." );
	}

	public void setVisible( boolean b ) {
		super.setVisible( b );
		cbtn.requestFocus();
	}
	
    public JButton getCancelButton() {
		return cbtn;
	}
	
	public void update( Observable o, Object arg )
	{
		String status = upd.getStateString();
		String oldStatus = (tf == null ? null : tf.getText());

		int state = upd.getState();
		boolean dist = upd.getDisturbable();

		// The button is enabled only while the checker allows interruption; Unzip, for example,
		// turns this off while extracting.
		cbtn.setEnabled( dist );
		// The dialog is repacked only when the text changes, so it resizes to fit longer messages.
		if( ! oldStatus.equals( status ) ) {
			tf.setText( status );
			pack();
		}
		progress.setValue( state );

		// Any value of 100 or more ends the dialog; Unzip caps its running progress at 99, so this
		// happens only after it finishes.
		if( state >= 100 )
		{
			dispose();
		}
	}


	public void actionPerformed( ActionEvent ae )
	{
		// Cancel wurde gedrückt
		upd.cancel();
		dispose();
	}	

	public void windowActivated( WindowEvent e ) {}
	/**
	 * windowClosed follows dispose, so a checker still running when the dialog goes away is
	 * stopped.
	 */
	public void windowClosed( WindowEvent e ) {
		if( upd.isRunning() ) {
			upd.stop();
		}
	}
	public void windowClosing( WindowEvent e ) {
		if( upd.isRunning() ) {
			upd.cancel();
		}
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) { upd.start(); }

}
