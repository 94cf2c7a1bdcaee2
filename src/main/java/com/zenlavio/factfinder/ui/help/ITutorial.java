/*
 * Marker type with no members, returned by ITutorialView.createTutorial.
 */
package com.zenlavio.factfinder.ui.help;

public interface ITutorial {
}
