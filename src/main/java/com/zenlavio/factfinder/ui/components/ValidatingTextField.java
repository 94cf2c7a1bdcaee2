package com.zenlavio.factfinder.ui.components;

import com.zenlavio.util.BlueStringUtils;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper that adds a JLabel icon to display any configuration errors pertaining to the value of a text field component
 */
public class ValidatingTextField extends ValidatingTextComponent {
    
    public ValidatingTextField() {
        this(new JTextField());
    }
    
    public ValidatingTextField(JTextComponent textComp) {
        super(textComp);
    }
    
    public ValidatingTextField(String hint) {
        this(new HintedTextField(hint));
    }
    
    /**
     * Invalid value if the component contains a null or blank string
     *
     */
    public String getLimitsText() {
        // Blank means null, empty or whitespace only.
        if (StringUtils.isBlank(getText())) {
            return "Please specify a value";
        } else {
            return null;
        }
    }
    
    public String getText() {
        return getActualComponent().getText();
    }
    
    public void setText(String text) {
        getActualComponent().setText(BlueStringUtils.nonNull(text));
    }

    public void setTextClearError(String text) {
        // setText fires the document listener, which may show the icon. Hiding it afterwards is
        // why this order matters.
        setText(text);
        setOverlayVisible(false);
    }


    
}
