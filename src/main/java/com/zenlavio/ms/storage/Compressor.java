package com.zenlavio.ms.storage;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Converts an ndat file into a gzip'd ndat while renaming the file to a safe
 * name.
 */
public class Compressor
	implements Runnable
{
    public Compressor(File input)
    {
        input_ = input;
    }

    /**
     * Compresses the input file, replacing it with the compressed one.
     */
    public void run()
    {
        // Output goes to a .temp file first. The final name appears only after the whole file is
        // written and renamed.
        File destNoTemp = new File(input_.getParent(),
            buildOutputName(input_.getName()));
        
        File dest = new File(input_.getParent(),
            buildOutputName(input_.getName()) + ".temp");
        
        // If the output already exists, the input is left untouched.
        if (destNoTemp.exists()) {
            Globals.Log.warn("Not compressing " + input_ + " since " + destNoTemp + 
                " already exists");
            return;
        }
        long startTime = System.currentTimeMillis();
        Globals.Log.info("Compressing " + input_ + " to " + destNoTemp);
        
        try {
            // Removes a temp file left over from an earlier attempt.
            if (dest.exists()) {
                cleanTemp(dest);
            }
            
            FileOutputStream fos = new FileOutputStream(dest);
            OutputStream gos = new GZIPOutputStream(fos);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(input_);
                IOUtils.copy(fis, gos);
                ((GZIPOutputStream) gos).finish();
                fos.getFD().sync();
            } finally {
                Closer.close(fis);
                gos.close();
            }
            
            // On rename failure the temp file is removed and the input is kept.
            if (!dest.renameTo(destNoTemp)) {
                Globals.Log.error("Can't rename " + dest + " to " + destNoTemp);
                cleanTemp(dest);
                return;
            }
            
            // The input is deleted only after the compressed file is in place.
            DirUtils.thoroughlyDelete(input_);
            
            Globals.Log.info("Compressing " + input_ + " to " + destNoTemp +
                    " took " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (IOException e) {
            Globals.Log.error("Can't compress " + input_ + ": " + e, e);
            cleanTemp(dest);
        }
    }    
    
    private void cleanTemp(File dest)
    {
        Globals.Log.info("Deleting temp file: " + dest);
        DirUtils.thoroughlyDelete(dest);
    }

    /**
     * Creates the compressed file name from the uncompressed one.
     * <br><br>
     * For example, a file called "342566432.ndat" will get renamed to
     * "342566432.gz.ndat"
     * 
     * @param fileName the name of the uncompressed file.
     * @return the name of the compressed file.
     */
    public static String buildOutputName(String fileName)
    {
        // "a.b.ndat" becomes "a.b.gz.ndat". A name with no dot throws
        // StringIndexOutOfBoundsException.
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
        return baseName + ".gz" + extension;
    }   
    
    private final File input_;
}
