/*
 * Sorts a machine into one of five host-system states and turns that state into a table phrase. A
 * virtual machine with a known host shows the host name in plain text; every other state shows an
 * italic label.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.model.Machine;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

public enum HostSystemStatus
{
    MachineAbsent, 
    KnownHost, 
    UnknownHost, 
    PhysicalMachine, 
    OtherServer;
    
    public static HostSystemStatus getStatus( Machine machine )
    {
        // Checks run in order: a VM is judged only by whether its host system name is null, and
        // agent connection matters only for a machine that is not a VM.
        if( machine == null )
            return MachineAbsent;
        else if( machine.isVM() ) 
            return machine.getHostSystemName() == null ? UnknownHost : KnownHost;
        else if( machine.isAgentConnected() )
            return PhysicalMachine;
        else
            return OtherServer;
    }
    
    public static Phrase getPhrase( Machine machine )
    {
        HostSystemStatus status = getStatus( machine );
        switch( status )
        {
        case MachineAbsent :
            return getItalicPhrase( "machine absent" );
        case KnownHost : 
            return new Phrase( machine.getHostSystemName() );
        case UnknownHost : 
            return getItalicPhrase( "other host system" );
        case PhysicalMachine :
            return getItalicPhrase( "physical" );
        case OtherServer :
            return getItalicPhrase( "other server" );
        }
        
        // Every status has a case, so this line is reached only if a constant is added without
        // one; Java requires a return after the switch.
        return null;
    }
    
    private static Phrase getItalicPhrase( String text )
    {
        Phrase phrase = new Phrase( text );
        phrase.getFont().setStyle( Font.ITALIC );
        return phrase;
    }
}
