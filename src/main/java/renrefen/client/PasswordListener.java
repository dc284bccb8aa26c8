/*
 * Callbacks that receive the frame and the password or full login data entered.
 */
package renrefen.client;

import javax.swing.JFrame;

public interface PasswordListener {
    public void passwordSet(JFrame frame, String password);
    public void loginSet(JFrame frame, String username, String pcc, String password, String gtid);
}
