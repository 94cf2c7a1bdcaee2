package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.components.ValidatingTextField;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A {@link ValidatingTextField} that validates the text field as a valid email
 * address.
 */
public class ValidatingEmailAddressField extends ValidatingTextField {
    /**
     * Constructor.
     *
     * @param text
     *            initial text for this field
     */
    public ValidatingEmailAddressField(final String text) {
        super(text);
    }

    @Override
    public String getLimitsText() {
        try {
            // parse accepts a comma-separated list, so several addresses also pass.
            final InternetAddress[] parsed = InternetAddress.parse(getText());
            // Empty text parses to no addresses and is rejected here rather than by an exception.
            if (parsed.length <= 0) {
                return "Please specify a valid email address";
            } else {
                return null;
            }
        } catch (final AddressException e) {
            return "Please specify a valid email address";
        }
    }// getLimitsText
}// ValidatingEmailAddressField
