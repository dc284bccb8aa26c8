/*
 * Modal message dialog that shows fixed text in a read-only area, with one OK button that closes
 * it. Both constructors lay the dialog out through init, which packs it, before centring it on the
 * parent.
 */
package renrefen.client;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class InfoDlg extends JDialog implements ActionListener {

	JButton okbtn;
	JTextArea l;
	JPanel bottom = new JPanel();
	
	public InfoDlg(JDialog parent, String title, String txt) { 
	 super(parent,title,true); 
	 init(txt);
	 setLocationRelativeTo(parent);	 
	}
	public InfoDlg(JFrame parent, String title, String txt) { 
	 super(parent,title,true); 
	 init(txt);
	 setLocationRelativeTo(parent);     
	}
	
	protected void init(String txt) {
	 
	 l = new JTextArea(txt);	 
	 l.setBackground(Color.lightGray);
	 l.setBorder(new EmptyBorder(8,8,8,8));
	 l.setWrapStyleWord(true);
	 l.setEditable(false);	 
	 // Disabling blocks selection and focus of the text, and the black disabled colour keeps it
	 // readable.
	 l.setEnabled(false);
	 l.setDisabledTextColor(Color.black);     	     
	 
	 okbtn = new JButton("OK");
	 okbtn.setMnemonic('o');
	 okbtn.addActionListener(this);
	 
	 getContentPane().add(l,"Center");	 	 	 	 	 	
	 bottom.setLayout(new FlowLayout(FlowLayout.CENTER,20,20));
	 bottom.add(okbtn);
	 
	 getContentPane().add(bottom, "South");
	 
	 // Lets Enter trigger OK.
	 getRootPane().setDefaultButton(okbtn);
	 
	 pack();
	}
	
	public void setVisible(boolean b) {
	 super.setVisible(b);
	 okbtn.requestFocus();
	}
    /**
     * Any action from the button, by click, mnemonic or Enter, disposes the dialog.
     */
    public void actionPerformed(ActionEvent ae) {
     dispose();
    }
}
