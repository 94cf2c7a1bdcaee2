package com.zenlavio.factfinder.ui.appex;

/**
 * Marker for the parameters an explorer is constructed with.
 */
public interface IAppExplorerParams {

}
