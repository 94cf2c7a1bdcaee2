package com.zenlavio.factfinder.ui.util;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.automation.ActionRegistry;
import com.zenlavio.factfinder.ui.automation.ComponentAction;
import com.zenlavio.factfinder.ui.automation.ViewType;
import com.zenlavio.factfinder.ui.components.LinkButton;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fulldetails.FullDetailsFrame;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.OSUtils;
import com.zenlavio.util.WebStartUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jfree.util.Log;

/**
 * Util for launching web browsers for various purposes.
 */
public class BrowserUtils
{
  /**
   * Opens the given URL in a browser.
   * @param url The URL to open in the native OS browser
   */
  public static boolean openUrlInBrowser( String url )
  {
    // Returns false instead of throwing in three cases: the desktop is unsupported, the string is
    // not valid URI syntax, or browse fails. Callers choose how to report it.
    if( Desktop.isDesktopSupported() )
    {
      try
      {
        URI uri = new URI( url );
        Desktop.getDesktop().browse( uri );
        return true;
      }
      catch( Exception e )
      {
      }
    }
    
    return false;
  }
  

  /**
   * Same as the single-argument form, but a failure also shows a modeless dialog naming the URL.
   * The result is still returned.
   */
  public static boolean openUrlInBrowser( Component c, String url )
  {
    boolean success = openUrlInBrowser( url );

    if( !success )
    {
      BlueSwingUtilities.showModelessMessageDialog( c,
                                                    "FactFinder could not launch a browser. Please visit " + url,
                                                    "Could not launch browser",
                                                    JOptionPane.INFORMATION_MESSAGE );
    }
    
    return success;
  }
  
  
  /**
   * Shows a PDF, which may be referenced by a relative path, in the appropriate manner, accounting
   * for whether the application is running as a web app or an application.
   * As an application, the PDF is shown at the specified relative path.
   * As a web app, the PDF is shown in the equivalent relative url.
   */
  public static void showPdf( Component parentComponent, String pdfFileName )
  {
    // The file name doubles as the name shown to the user.
    showPdf( parentComponent, pdfFileName, pdfFileName );
  }

  
  /**
   * Shows a PDF, which may be referenced by a relative path, in the appropriate manner, accounting
   * for whether the application is running as a web app or an application.
   * As an application, the PDF is shown at the specified relative path.
   * As a web app, the PDF is shown in the equivalent relative url.
   * @param pdfFileName  The path to the pdf, relative to the application root.
   * @param displayName  The name of the pdf as displayed to the user.
   */
  public static void showPdf( Component parentComponent, String pdfFileName, String displayName )
  {
    File   file     = null;
    URI    uri      = null;
    
    // Under Web Start the PDF is opened as a URL under the codebase. Otherwise it is opened as a
    // local file.
    if( WebStartUtils.isWebstart() ) 
    {
      if( Desktop.isDesktopSupported() )
      {
        // In web app mode, the name of the PDF is the absolute path to the web root plus the path 
        // to the PDF within the web root directory
        URL codebase = WebStartUtils.getCodebase();
        
        // If there is no desktop support or no codebase, nothing is shown and no message appears.
        if( codebase != null )
        {
          try
          {
            String webRootUrl = codebase.toURI().toString();
            // Cuts everything after the last '/'. A codebase ending in '/' loses only that slash,
            // while one ending in a file name loses the name.
            webRootUrl = webRootUrl.substring( 0, webRootUrl.lastIndexOf( '/' ) );
            // All whitespace is stripped from the name, so "User Guide.pdf" is requested as
            // "UserGuide.pdf". The remaining name must be valid URI path syntax.
            uri = new URI( webRootUrl + "/" + pdfFileName.replaceAll( "\\s", "" ) );
            Desktop.getDesktop().browse( uri );
          }
          catch( Exception e )
          {
            BlueSwingUtilities.showModelessMessageDialog( parentComponent,
                                                          "FactFinder could not launch a browser " +
                                                          "to open the " + displayName + ".  " +
                                                          "Please visit " +
                                                          "http://support.vendor.example",
                                                          "Could not launch browser",
                                                          JOptionPane.INFORMATION_MESSAGE );
          }
        }
      }
    }
    else 
    {
      // In application mode, note that the file name is relative to the top of the application
      if( OSUtils.isWindows() )
      {
        // On Windows the path is relative to the working directory and keeps its spaces. Elsewhere
        // it sits under a fixed install directory with whitespace stripped.
        file = new File( pdfFileName );    
      }
      else
      {
        file = new File( "/usr/share/doc/zenlavio-console/" + pdfFileName.replaceAll( "\\s", "" ) );
      }
      
      // A missing file is reported here rather than passed to Desktop.open, which rejects files
      // that do not exist.
      if( (file == null) || !file.exists() )
      {
        Globals.Log.error( "Unable to locate the " + displayName + "." );
        BlueSwingUtilities.showModelessMessageDialog( parentComponent, 
                                                      "Unable to locate the " + displayName + ".",
                                                      "File Missing", JOptionPane.ERROR_MESSAGE );
      }
      else
      {
        try 
        {
          Desktop.getDesktop().open( file );
        }
        catch( IOException e ) 
        {
          Globals.Log.error( "Unable to open the " + displayName + "." );
          BlueSwingUtilities.showModelessMessageDialog( parentComponent, 
                                                        "Unable to open the " + displayName + "." + 
                                                        "\nVerify that a PDF viewer is installed.",
                                                        "PDF Viewing Error", JOptionPane.ERROR_MESSAGE );
        }
      }
    }
  }
  
  
  /**
   * Shows the corresponding tab in the FactFinder Console app.
   * @param associatedWindow  A window from which the app frame may be pulled from.
   * @param type  The view to show.
   */
  public static void showView( Window associatedWindow, ViewType type )
  {
    FactFinderFrame appFrame = null;
    
    // The app frame is found from a details frame or from the frame itself. Any other window,
    // including null, makes this a no-op.
    if( associatedWindow instanceof FullDetailsFrame )
    {
      appFrame = ((FullDetailsFrame)associatedWindow).getFactFinderFrame();
    }
    
    else if( associatedWindow instanceof FactFinderFrame )
    {
      appFrame = (FactFinderFrame)associatedWindow;
    }
    
    if( appFrame != null )
    {
      if( type != null )
      {
        // Tab indexes 0 to 2 must match the tab order in the app frame. Other view types, or a
        // null type, only bring the frame to the front.
        switch( type )
        {
          case APP_CENTER:         appFrame.setSelectedTab( 0 );
                                   break;
                                
          case APP_DASHBOARD:      appFrame.setSelectedTab( 1 );
                                   break;
                                 
          case TOP_TX_DASHBOARD:   appFrame.setSelectedTab( 2 );
                                   break;
        }
      }
      
      appFrame.toFront();
    }
  }
  
  
  /**
   * Creates a button that acts as a hyperlink to an external URL.
   * 
   * NOTE: If a font is to be set for the returned component, uncheck the "Opaque" checkbox in the
   * designer.
   */
  static public JButton createButtonHyperlink( String label, String url, Window parent )
  {
    // The LinkAction must be installed before updateLink, which casts the button's action to
    // LinkAction.
    JButton link = new LinkButton();
        
    link.setAction( new LinkAction( parent ) );
    updateLink( link, label, url );

    link.setOpaque( false );
    link.setContentAreaFilled( false );
    link.setBorder( null );
    link.setMargin( null );
    link.setCursor( new Cursor( Cursor.HAND_CURSOR ) );

    return link;
  }

  
  /**
   * Updates a link button 
   * @param link 
   */
  public static void updateLink( JButton link, String text, String url )
  {
    updateLink( link, text, -1, url );
  }
  
  
  public static void updateLink( JButton link, String text, int textMaxLen, String url )
  {
    // Only buttons whose action is a LinkAction, such as those from createButtonHyperlink, can be
    // updated here.
    LinkAction la = (LinkAction)link.getAction();
    
    // The tooltip keeps the full text, and only the label is shortened. A 30-character text with a
    // limit of 10 shows 10 characters plus "...". A limit of 0 or less means no limit.
    la.putValue( Action.SHORT_DESCRIPTION, text );

    if( (textMaxLen > 0) && (text.length() > textMaxLen) )
    {
      text = text.substring( 0, textMaxLen ) + "...";
    }

    la.putValue( Action.NAME, text );
    // The URL lives under the action command key and is read back when the link is clicked.
    la.putValue( Action.ACTION_COMMAND_KEY, url );
  }

  
  static public class LinkAction extends AbstractAction
  {
       public LinkAction( Window parent )
       {
         this.parentWindow = parent;
       }
       
       Window parentWindow;
       
       @Override
       public void actionPerformed( ActionEvent e )
       {
         // The URL is read at click time, so a later updateLink changes where the link goes.
         if( !openUrlInBrowser( (String)(getValue( Action.ACTION_COMMAND_KEY )) ) )
         {
           BlueSwingUtilities.showModelessMessageDialog( parentWindow,
               "FactFinder could not launch a browser.  Please visit " +
               "http://support.vendor.example",
               "Could not launch browser",
               JOptionPane.INFORMATION_MESSAGE );
         }
       }
    }

  
  /**
   * Creates an editor pane that functions as a hyperlink to an external URL.
   * 
   * NOTE: If a font is to be set for the returned component, uncheck the "Opaque" checkbox in the 
   * designer.
   */
  public static JEditorPane createEditorPaneHyperlink( String text, String url, HyperlinkListener listener )
  {
    // The content type must be HTML so the anchor renders as a link and fires hyperlink events.
    JEditorPane editorPane = new JEditorPane( "text/html", "" );

    updateLink( editorPane, text, url );

    editorPane.setEditable( false );
    editorPane.setBackground( ZenlaVioColors.TRANSPARENT );
    editorPane.setOpaque( false );

    editorPane.addHyperlinkListener( listener );

    return editorPane;
  }
  
  
  public static void updateLink( JEditorPane editorPane, String text, String url )
  {
    // Text and URL are inserted without escaping. Text must contain no markup, and the URL no
    // single quotes.
    String styledText = "<html>" + "<font color='" + ZenlaVioColors.LINK_BLUE_HEX + "'>"
                         + "<a href='" + url + "'>" + text + "<a/></font>";
    editorPane.setText( styledText );
  }

  
  public static JEditorPane createEditorPaneHyperlink( String text, String url, Window parent )
  {
    return createEditorPaneHyperlink( text, url, new ExtendedLinkListener( parent ) );
  }

  
  public static void addExtendedLinkListener( JEditorPane editorPane )
  {
    // The window ancestor is taken now. If the pane is not yet in a window it is null, and the
    // listener looks it up from the event source on the first click.
    editorPane.addHyperlinkListener( new ExtendedLinkListener( SwingUtilities.getWindowAncestor( editorPane ) ) );
  }
  
  
  static public class ExtendedLinkListener implements HyperlinkListener 
  {
    Window parentWindow;

    public ExtendedLinkListener( Window parent )
    {
      this.parentWindow = parent;
    }

    /** Custom hyperlink scheme types. */
    final private static String HELP_SCHEME    = "help";
    final private static String PDF_SCHEME     = "pdf";
    final private static String VIEW_SCHEME    = "view";
    final private static String ACTION_SCHEME  = "action";

    
    @Override
    public void hyperlinkUpdate( HyperlinkEvent e ) 
    {
      if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
      {
        final String hyperlink = e.getDescription();
        // "help:topic" gives scheme "help" and target "topic". With several colons the target is
        // the last part, so "pdf:a:b" targets "b". With no colon the scheme is empty. Split drops
        // trailing empty parts, so "help:" gets an empty scheme and falls through to the browser.
        final String hyperlinkParts[] = hyperlink.split( ":" );
        final int lastLinkPart = hyperlinkParts.length - 1;
        final String extendedHyperlink = hyperlinkParts[lastLinkPart].trim();
        final String scheme = lastLinkPart > 0 ? hyperlinkParts[0].toLowerCase().trim() : "";

        // Filled on the first click and then kept for later clicks.
        if( parentWindow == null )
        {
          parentWindow = SwingUtilities.getWindowAncestor( (Component)e.getSource() );
        }
        
        if( HELP_SCHEME.equals( scheme ) )
        {
          ConsoleMain.showAdminHelpFrame( parentWindow ).setCurrentID( extendedHyperlink );
        }
        else if( PDF_SCHEME.equals( scheme ) )
        {
          showPdf( parentWindow, extendedHyperlink );
        }
        else if( VIEW_SCHEME.equals( scheme ) )
        {
          // Unknown view names are ignored.
          ViewType viewType = ViewType.getTypeForName( extendedHyperlink );
      
          if( viewType != null )
          {
            showView( parentWindow, viewType );
          }
        }
        else if( ACTION_SCHEME.equals( scheme ) )
        {
            try
            {
                // The class is looked up by name and needs a public no-argument constructor.
                // Classes that are not ComponentActions are ignored. Any failure, including an
                // unknown name, is only logged.
                Class actionClass = ActionRegistry.getActionClass( extendedHyperlink );
                if( ComponentAction.class.isAssignableFrom( actionClass ) )
                {
                    ComponentAction action = (ComponentAction) actionClass.newInstance();
                    action.setComponent( parentWindow );
                    action.actionPerformed( null );
                }
            }
            catch( Exception ex )
            {
                Log.error( "Action link error", ex );
            }
        }
        else
        {
          // Open a browser window
          if( !openUrlInBrowser( e.getDescription() ) )
          {
            // The browser is given the full description, not the split target.
            BlueSwingUtilities.showModelessMessageDialog( parentWindow,
                "FactFinder could not launch a browser.  Please visit " +
                "http://support.vendor.example",
                "Could not launch browser",
                JOptionPane.INFORMATION_MESSAGE );
          }
        }
      }
    }
  }
}
