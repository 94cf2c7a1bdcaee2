/*
 * Holds no state; the constructor accepts a collectors panel and ignores it.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

public class ManageCollectorsTutorial {
	public ManageCollectorsTutorial(ManageCollectorsPanel panel) {
	}
}
