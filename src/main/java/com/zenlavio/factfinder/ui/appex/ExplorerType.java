/*
 * Kinds of explorer view; getExplorerType never returns UNKNOWN.
 */
package com.zenlavio.factfinder.ui.appex;

public enum ExplorerType {UNKNOWN, SEARCH, APP, MACHINE, TX, TRACE}
