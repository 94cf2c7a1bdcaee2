package com.zenlavio.factfinder.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * A wrapper that adds a JLabel icon to display any configuration errors pertaining to the value of a combo box
 */
public abstract class ValidatingComboBox extends ValidatingComponent {
    
    public ValidatingComboBox() {
        // Starts with an empty combo box.
        this(new JComboBox());
    }
    
    public ValidatingComboBox(JComboBox comboBox) {
        super(comboBox);
        comboBox.addActionListener(new ActionListener() {
            
            /**
             * If the selection changes, refresh the guidance text and show the icon when the value is invalid
             * @param e the action event
             */
            public void actionPerformed(ActionEvent e) {
                // The tooltip text is refreshed first, so it matches the new value when the icon
                // appears. The icon is hidden again once the value is valid.
                update();
                setOverlayVisible(!hasValidValue());
            }
            
        });
    }
    
}
