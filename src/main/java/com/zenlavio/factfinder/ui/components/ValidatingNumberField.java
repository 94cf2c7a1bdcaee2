/*
 * A numeric field that is valid only when its text parses as an int between an inclusive minimum
 * and maximum. A maximum of Integer.MAX_VALUE is treated as no upper bound and gives a shorter
 * message.
 */
package com.zenlavio.factfinder.ui.components;

/**
 * A wrapper that adds a JLabel icon to display any configuration errors pertaining to the value of a numeric text field component
 */
public class ValidatingNumberField extends ValidatingTextComponent {
    
    // ************************************************************************************************************************************
    // Members
    
    private final int min, max;
    

    // ************************************************************************************************************************************
    // Public methods
    
    public ValidatingNumberField(Integer value, int min, int max) {
        super(new BlueNumberField(value));
        this.min = min;
        this.max = max;
    }

    public String getLimitsText() {
        try {
            // Empty, non-numeric or out-of-int-range text throws NumberFormatException and gets
            // the same message as an out-of-range number.
            int number = Integer.parseInt(getActualComponent().getText());
            if ((number < min) || (number > max)) {
                // For example, min 1 and max 10 with text "12" gives "Must be a value between 1
                // and 10"; with max Integer.MAX_VALUE and text "0" it gives "Must be a value >=
                // 1".
                return (max == Integer.MAX_VALUE) ? ("Must be a value >= " + min) : ("Must be a value between " + min + " and " + max);
            }
        } catch (NumberFormatException e) {
            return (max == Integer.MAX_VALUE) ? ("Must be a value >= " + min) : ("Must be a value between " + min + " and " + max);
        }
        return null;
    }
    
    public int getValue() {
        try {
            return Integer.parseInt(getActualComponent().getText());
        } catch (NumberFormatException e) {
            // Unparsable text reads as 0, even when 0 is outside the allowed range, so callers
            // should check hasValidValue first.
            return 0;
        }
    }
    
    public void setValue(int value) {
        getActualComponent().setText(String.valueOf(value));
    }

    
    
}
