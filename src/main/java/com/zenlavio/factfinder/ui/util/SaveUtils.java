package com.zenlavio.factfinder.ui.util;

import com.zenlavio.ms.server.Globals;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringUtils;

public class SaveUtils {

    
    /**
     * Sets the given file chooser dialog's directory.  If the argument is
     * null or nonexistent, the default will be the user's home.
     * 
     * @param fileChooser   the file chooser dialog
     * @param directory     the target directory
     */
    public static void seedFileChooser( final JFileChooser fileChooser, final String directory ) {
        // A null path, or one that is not an existing directory, falls back to the user's home.
        if ( directory == null ) {
            seedDefaultDir( fileChooser );
        }
        else {
            File target = new File( directory );
            if ( target.exists() && target.isDirectory() ) {
                fileChooser.setCurrentDirectory( target );
            }
            else {
                seedDefaultDir( fileChooser );
            }
        }
    }

    /**
     * Sets the dialog's directory to the user's home.
     * 
     * @param fileChooser   the file save dialog
     */
    private static void seedDefaultDir( final JFileChooser fileChooser ) {
        try {
            // On IOException the chooser keeps its current directory, and the error is only
            // logged.
            fileChooser.setCurrentDirectory( new File( System.getProperty( "user.home" ) ).getCanonicalFile() );
        }
        catch ( IOException e ) {
            Globals.Log.error( "Can't locate user.home: " + e, e );
        }
    }  
    
    /**
     * Pre-fills the given file chooser dialog with a default file name.
     * 
     * @param fileChooser   the file chooser dialog
     * @param filename          default filename
     */
    public static void seedFileName( final JFileChooser fileChooser, final String filename ) {
        if ( filename == null ) {
            return;
        }

        // The name is resolved against the chooser's current directory, so seedFileChooser must
        // run first. presentFileDialog keeps that order.
        File file = new File( filename );
        if(fileChooser.getCurrentDirectory() != null){
            file = new File( fileChooser.getCurrentDirectory(), filename );
        }
        fileChooser.setSelectedFile( file );
    }

    /**
     * Checks the given File for a filename without a file extension where an
     * extension is required.  Displays dialogs to prompt the user for action if
     * the destination file already exists, or if the supplied file is in a
     * Windows 7 Library.
     * 
     * 
     * @param file                    file to check
     * @param requiredFileExtension   extension to append if the name has none, or null
     * @param parent                  the parent component, for messages
     * @return                        the file, or null if invalid
     */
    public static File checkWithDialogs( File file, final String requiredFileExtension, Component parent ) {
        if ( file == null || "".equals( file.getName() ) ) {
            JOptionPane.showMessageDialog( parent, "Please specify a file name.", "Invalid File", JOptionPane.ERROR_MESSAGE );
            return null;
        }
        
        //  Paths inside Windows 7 libraries are virtual ("::{" in the path); saving there is denied
        //  and the user is asked to pick another location.
        if ( file.getAbsolutePath().contains( "::{" ) ) {
            JOptionPane.showMessageDialog( parent,
                "<html>This application does not support saving files in the Windows 7 Libraries folder or its" +
                " subfolders.<br>Please choose another location.",
                "File Save Error", JOptionPane.ERROR_MESSAGE );
            return null;
        }

        // File name cannot contain any of the following characters:  \ / : * ? \" < > |
        String filename = file.getName();
        // Rejection happens at the first banned character found, with one message listing them
        // all.
        String[] bannedCharacters = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };
        for ( String b : bannedCharacters ) {
            if ( filename.contains( b ) ) {
                JOptionPane.showMessageDialog( parent,
                    "A filename cannot contain any of the following characters:\n\\ / : * ? \" < > |",
                    "Invalid File", JOptionPane.ERROR_MESSAGE );
                return null;
            }
        }
        
        // If no period in filename, append the required extension
        if ( requiredFileExtension != null && !StringUtils.containsIgnoreCase( filename, "." ) ) {
            filename = filename + requiredFileExtension;
            file = new File( file.getParent(), filename );
        }

        // Existence is checked after the extension is appended, so the overwrite prompt names the
        // final file.
        if ( file.exists() ) {
            String explanation = "";
            long lastModified = file.lastModified(); // 0 on error
            // lastModified returns 0 when the time is unknown, and then the date is left out of
            // the message.
            if ( lastModified != 0 ) {
                explanation = ", last modified at " + SimpleDateFormat.getInstance().format( new Date( lastModified) ) + ",";
            }
            Object[] options = { "Overwrite", "Cancel" };
            int choice = JOptionPane.showOptionDialog( parent,
                String.format( "A file named \"%s\"%s already exists.%nOverwrite the existing file?", filename, explanation ),
                "File Already Exists",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1] );
            // "Overwrite" is option index 0, which equals OK_OPTION. Choosing "Cancel" (index 1)
            // or closing the dialog (CLOSED_OPTION) returns null.
            if ( choice == JOptionPane.OK_OPTION ) {
                return file;
            }
            return null;
        }

        return file;
    }
    
    /**
     * Constructs and configures a {@link JFileChooser} dialog for saving,
     * runs it, and translates the file name into a usable {@link File}.
     * 
     * @param initialFileName   the file name
     * @param initialDirectory  initial save directory
     * @param extension         file extension, including the dot
     * @param type              human-readable name of the file type, for the dialog's file type filter
     */
    public static File presentFileDialog( Component parent, String initialFileName, String initialDirectory, final String extension, final String type ) {
        final JFileChooser dialog = new JFileChooser();
        
        seedFileChooser( dialog, initialDirectory );
        seedFileName( dialog, initialFileName );
        // Directories are accepted so the user can navigate. The suffix match ignores case, so
        // "DATA.CSV" passes a ".csv" filter.
        final FileFilter extensionFilter = new FileFilter() {
            @Override public String getDescription() {
                return type;
            }
            @Override public boolean accept( File pathname ) {
                // include directories
                return pathname.isDirectory() || pathname.toString().toLowerCase().endsWith( extension.toLowerCase() );
            }
        };
        dialog.addChoosableFileFilter( extensionFilter );
        // Adding the filter and then selecting it makes it the filter shown when the dialog opens.
        dialog.setFileFilter( extensionFilter );
        // Cancelling or an error returns null without running any validation dialogs.
        if ( dialog.showSaveDialog( parent ) != JFileChooser.APPROVE_OPTION ) {
            return null;
        }
        
        // If the user selected our file extension filter, append the extension when the name has none;
        // otherwise leave the name as entered.
        if ( extensionFilter.equals( dialog.getFileFilter() ) ) {
            return checkWithDialogs( dialog.getSelectedFile(), extension, parent );
        }
        return checkWithDialogs( dialog.getSelectedFile(), null, parent );
    }

}
