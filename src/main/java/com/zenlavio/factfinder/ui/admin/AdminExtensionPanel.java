package com.zenlavio.factfinder.ui.admin;

/**
 * Identifies admin panels as panel extensions, rather than just standard admin panels.
 */
public interface AdminExtensionPanel
{
 /**
  * Returning false leaves this extension panel out.
  */
 boolean shouldBeAdded();
}
