/*
 * Helps the UI show per-process property data. A configuration flag, false by default, decides
 * whether the plugin data tab is shown. addNames appends Swing labels to a panel the caller
 * supplies: a bold process heading, then for each property key an italic key with its value count,
 * the sorted values and a 10-pixel gap. It returns true only when labels were added.
 */
package com.zenlavio.factfinder.ui.util;

import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.ms.server.Globals;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PluginDataHelper {

    public final static String ShowPluginTabProperty = "zenlavio.factfinder.ui.showPluginDataTab";
    
    public static boolean showPluginDataTab() {
        return Globals.getConfigBoolean(ShowPluginTabProperty, false);
    }
    
    public static boolean addNames( JPanel panel, Process process, boolean includeMachineName ) {
        if ( process.isPlaceholderProcess() ) {
            return false;
        }
        final ProcessPool pool = (ProcessPool) process;
        String name = pool.getExecutableNameWithZone() + " " + pool.getPidString();
        if (includeMachineName){
            name = name + " on " + pool.getMachine().getName();
        }

        final PropertyMap propertyMap = pool.getPropertyMapMerged();
        if ( !propertyMap.isEmpty() ) {
            panel.add( new JLabel( "<html><b>" + name ) );
            
            for( Map.Entry<String, ? extends Collection<String>> e : propertyMap.entrySet() ) {
                // Values that differ only in case sort together and collapse into one entry, so
                // the count shown can be smaller than the size of the original collection.
                final TreeSet<String> values = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
                values.addAll( e.getValue() ); // sort
                panel.add( new JLabel( "<html><i>" + e.getKey() + "</i>  (" + values.size() + ")" ) );
                
                for( String value : values ) {
                    panel.add( new JLabel( value ) );
                }
                
                panel.add( Box.createVerticalStrut( 10 ) );
            }
            
            return true;
        }
        
        return false;
    }
    
}
