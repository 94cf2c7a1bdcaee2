package com.zenlavio.factfinder.ui.util;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.WebStartUtils;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 *
 * Keeps track of the version of JRE FactFinder is running on and provides
 * abstractions around JRE issues the app must deal with.
 * 
 */
public class JreUtils
{
  private static String badVersionInfo = null;
 
  // this is version of JRE that should be used when user is instructed to "downgrade"
  private static String      downgradeVersion;  
  
  /**
   * The app contexts of the AWT event dispatch thread and of the main thread.
   */
  private static AppContext awtEventDispatchContext = null;
  /**
   * Both contexts are set by init only when a flagged version is found; otherwise they stay null.
   */
  private static AppContext mainThreadContext = null;
  
  /**
   * Sets up this class and keeps track of thread app contexts.
   */
  public static void init()
  {
    // make sure this is being run as a webstart AND is a specific JRE
    if (WebStartUtils.isWebstart() && isApplicableJvmType()) 
    {
      // "1.7.0_25" splits into 1, 7, 0 and 25, giving majorMinor 7, minor 0 and update 25. With no
      // update part, index 3 fails, update stays 0 and the error is logged.
      final String version = System.getProperty( "java.version" );
      // java.version is like '1.6.0_51' parse that into version components
      final String[] componentStrings = StringUtils.split( version, "._-" );
      final int majorMinor = Integer.parseInt( componentStrings[1] );
      final int minor = Integer.parseInt( componentStrings[2] );
      int       update = 0;

      try
      {
        update = Integer.parseInt( componentStrings[3] );
      }
      catch( Exception e )
      {
        Globals.Log.error( "Update version number parse error: " + version, e );
      }
      
      // The 6 line below suggests its own downgrade version; every other flagged case keeps this
      // one.
      downgradeVersion = "7u21"; 

      // Flagged: 7 at update 25 or later, any 7 with minor 1 or more, 6 at update 51 or later, and
      // one exact Web Start build.
      if ( majorMinor == 7 && minor == 0 && update >= 25 )
      {
        badVersionInfo = "7u" + update; 
      }
      else if ( majorMinor == 7 && minor >= 1 )
      {
        badVersionInfo = "7." + minor + "u" + update; 
    }
      else if ( majorMinor == 6 && minor == 0 && update >= 51 )
      {
        badVersionInfo = "6u" + update; 
        downgradeVersion = "6u45"; 
      }
      // block Web Start version 10.25.2.16
      else if ( "javaws-10.25.2.16".equals( System.getProperty( "javawebstart.version" ) ) )
      {
        badVersionInfo = "Web Start 10.25.2.16"; 
      }
    }
    
    // The main context is read on the calling thread and the dispatch-thread context through
    // invokeAndWait. init must therefore not run on the event dispatch thread, where invokeAndWait
    // throws an Error.
    if ( badVersionInfo != null )
    {
      Globals.Log.info( "getting main app context" );
      mainThreadContext = AppContext.getAppContext( );
      Globals.Log.info( "main thread app context = " + mainThreadContext );
      
      try
      {
        SwingUtilities.invokeAndWait( 
                new Runnable(){
                  @Override
                  public void run()
                  {
                  Globals.Log.info( "getting awt event dispatch thread app context" );
                  awtEventDispatchContext = AppContext.getAppContext( );
                  Globals.Log.info( "awt event dispatch thread app context = " + awtEventDispatchContext );
                  }
                });
      }
      catch( Exception ex )
      {
        Globals.Log.fatal( "unable to load awt event dispatch thread app context", ex );
        displayErrorAndExit(null);      
      }
      
      // Either context missing shows the error and ends the process.
      if( mainThreadContext == null || awtEventDispatchContext == null )
      {
        Globals.Log.fatal( "null thread app context" );
        displayErrorAndExit(null);      
      }
    }
  }
  
  
  /**
   * Returns <code>true</code> iff the JRE is a version known to have the null ThreadAppContext bug
   * (JDK-8019274) and the current thread has no app context.
   */
  public static boolean hasAppContextBug()
  {
    // Always false on JREs that init did not flag, whatever the current context.
    return isJreWithAppContextBug() && AppContext.getAppContext( ) == null;
  }
  
  
  /**
   * Invoke the specified Runnable.run() method asynchronously on the event dispatching thread,
   * using the app context of the AWT event dispatch thread.
   * 
   * @param runnable  the Runnable.run() method to be invoked.
   */
  public static void invokeLaterOnAwtEventDispatchThreadContext( final Runnable runnable )
  {
    // awtEventDispatchContext is set only when init flagged the JRE; otherwise null is passed
    // here.
    SunToolkit.invokeLaterOnAppContext( awtEventDispatchContext, runnable );
  }

  
  /**
   * Patches the AppContext thread group map so that the current thread group uses the main thread's
   * app context.  If this fails, or the current thread still has no app context, the app exits.
   */
  public static void fixThreadAppContext( Component c )
  {
    try
    {
      // Maps the current thread group, and so every thread in it, to the main thread's context.
      // This must run after init has set mainThreadContext. Any reflection failure exits the
      // process.
      Field f = AppContext.class.getDeclaredField( "threadGroup2appContext" );
      f.setAccessible( true );
      @SuppressWarnings("unchecked")
      Map<ThreadGroup, AppContext> threadGroup2appContext = (Map<ThreadGroup, AppContext>)f.get( null );
      threadGroup2appContext.put( Thread.currentThread().getThreadGroup(), mainThreadContext );
    }
    catch ( Exception ex )
    {
      Globals.Log.fatal( "Unable to patch null app context", ex );
      displayErrorAndExit( c );      
    }

    if( AppContext.getAppContext() == null )
    {
      Globals.Log.fatal( "fixThreadAppContext() null thread app context" );
      displayErrorAndExit( c );
    }
  }

  /**
   * Returns <tt>true</tt> iff the Java version under Web Start is a specific known version shown to have
   * a bug that is fixed with {@link #fixThreadAppContext(Component)}.
   */
  private static boolean isJreWithAppContextBug()
  {
    return badVersionInfo != null;
  }

  /**
   * Displays an error and exits the JVM
   * 
   * @param c the parent component for the message dialog; may be {@code null}
   */
  private static void displayErrorAndExit( Component c )
  {
    Globals.Log.fatal( "Unsupported Java Web Start version: " + badVersionInfo );
    JLabel messageLabel = new JLabel( "<html>FactFinder cannot run using <b>Web Start</b> with this " +
        "version of Java.<p><p>Java " + badVersionInfo + " contains a bug " +
        "acknowledged by Oracle (JDK-8019274).<p>Until Oracle updates Java with a fix for this issue, " +
        "we recommend<p>either of the following options:" +
        "<li>Downgrade to Java " + downgradeVersion +
        "<li>Install the FactFinder Console application onto<p>this computer to remove the need for Web Start" );
    messageLabel.setBorder( new EmptyBorder( 0, 0, 0, 12 ) );
    JOptionPane.showMessageDialog( c, messageLabel, "Java Version Error", JOptionPane.ERROR_MESSAGE );
    // Never returns; the process exits once the modal dialog is dismissed.
    System.exit( 1 );
  }
  
  /**
   * Determine if it is the right VM
   */
  public static boolean isApplicableJvmType()
  {
    final String vendorName = System.getProperty( "java.vendor" );
    final String jvmName = System.getProperty( "java.vm.name" );

    // If either property is missing the JVM is treated as not applicable, and init skips the
    // version checks.
    if ( vendorName != null && jvmName != null ) 
    {
      // various Oracle names for the HotSpot JVM
      return jvmName.contains( "Java HotSpot" ) && ( 
          vendorName.equals( "Oracle Corporation" ) ||
          vendorName.equals( "Sun Microsystems Inc." ) ); 
    }
    
    return false;    
  }

}
