/*
 * Lays out the admin-account form on a GridBagLayout: labels in column 0, the username and
 * password fields in column 1, the statistics checkbox across both columns in row 2, and a
 * right-aligned Cancel/Set button row in row 3. The panel attaches no listeners; callers reach the
 * buttons and inputs through the getters to react to clicks and read the entered values.
 */
package com.nortetix.servlet.installer;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Asks for the admin username and password of the new installation. */
public class PasswordSelectionPanel extends JPanel {
    /**
     * Starts filled with "admin" so the username can be accepted as is; 20 is the display width in
     * columns, not a length limit.
     */
    private final JTextField usernameField = new JTextField("admin", 20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JCheckBox statsCheckbox = new JCheckBox("Send anonymous usage statistics", true);
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton setPasswordButton = new JButton("Set");

    public PasswordSelectionPanel() {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every cell; GridBagLayout copies the constraints on
        // each add, so later changes to c do not move components already added.
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        add(new JLabel("Username:"), c);
        c.gridy = 1;
        add(new JLabel("Password:"), c);
        c.gridx = 1;
        c.gridy = 0;
        add(usernameField, c);
        c.gridy = 1;
        add(passwordField, c);
        c.gridx = 0;
        c.gridy = 2;
        // gridwidth stays 2 for the button row as well, so the button panel spans both columns and
        // the EAST anchor pushes it to the right edge.
        c.gridwidth = 2;
        add(statsCheckbox, c);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(cancelButton);
        buttons.add(setPasswordButton);
        c.gridy = 3;
        c.anchor = GridBagConstraints.EAST;
        add(buttons, c);
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public JButton getSetPasswordButton() {
        return setPasswordButton;
    }

    public JTextField getUsernameField() {
        return usernameField;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }

    public JCheckBox getStatsCheckbox() {
        return statsCheckbox;
    }
}
