/*
 * Specialises the IPv4 address navigator only by the folder label it reports; the address passes
 * unchanged to the parent constructor.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.util.IPv4;

public class SharedIPNavigator extends IPv4Navigator {
    public static final String FolderLabel = "Shared IP";

    public SharedIPNavigator(IPv4 ip)
    {
        super(ip);
    }

    @Override
    protected String getFolderLabel() {
        return FolderLabel;
    }
}
