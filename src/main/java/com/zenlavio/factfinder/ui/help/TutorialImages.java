package com.zenlavio.factfinder.ui.help;

/**
 * TutorialImages detail out the paths to images that are used in the tutorial. The 
 * client-side resources identified in this class must be maintained manually
 */
public class TutorialImages {
	private static final String BASE_PATH = "/com/zenlavio/factfinder/ui/resource/";
	
	/**
	 * Resolved once when the class is initialised. A missing resource makes getResource return
	 * null and fails initialisation.
	 */
	public final static String APP_EXPLORER_ICON_PATH = getImageHelpPath(BASE_PATH + "app_20x20.png");
	public final static String MACHINE_EXPLORER_ICON_PATH = getImageHelpPath(BASE_PATH + "machine_20x20.png");
	public final static String TRACE_ACTION_ICON_PATH = getImageHelpPath(BASE_PATH + "icon_view_traces_21x21.png");
	public final static String MORE_DETAIL_ACTION_ICON_PATH = getImageHelpPath(BASE_PATH + "plus.png");
	public final static String LESS_DETAIL_ACTION_ICON_PATH = getImageHelpPath(BASE_PATH + "minus.png");
	
	public static String getImageHelpPath(String imagePath) {
		// Returns the resource's URL as a string.
		return TutorialImages.class.getResource(imagePath).toString();
	}
}
