package com.zenlavio.factfinder.ui.components;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A wrapper that adds a JLabel icon to display any configuration errors pertaining to the value of a text component
 * This class is extended by ValidatingTextField and ValidatingNumberField
 */
public abstract class ValidatingTextComponent extends ValidatingComponent {
    
    
    // ************************************************************************************************************************************
    // Public methods and implementations
    

    public ValidatingTextComponent(JTextComponent textComp) {
        super(textComp);
        // Every insert, removal or attribute change revalidates the text. The icon shows while the
        // value is invalid and hides once it is valid.
        getActualComponent().getDocument().addDocumentListener(new DocumentListener() {
            
            /**
             * If the text changes, refresh the guidance text and show the icon when the value is invalid
             * @param e the document event
             */
            public void removeUpdate(DocumentEvent e) {
                update();
                setOverlayVisible(!hasValidValue());
            }
            
            public void insertUpdate(DocumentEvent e) {
                update();
                setOverlayVisible(!hasValidValue());
            }

            public void changedUpdate(DocumentEvent e) {
                update();
                setOverlayVisible(!hasValidValue());
            }
        });
    }
    
    /**
     * Get the wrapped input component.
     *
     */
    public JTextComponent getActualComponent() {
        // The cast holds because the only constructor takes a JTextComponent.
        return (JTextComponent) super.getActualComponent();
    }
}
