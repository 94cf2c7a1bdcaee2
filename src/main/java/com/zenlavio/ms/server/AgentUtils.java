package com.zenlavio.ms.server;

import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.license.AutoTraceConfig;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.NetworkUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.UUID;

/**
 * Wire constants and event builders for traffic with Collectors. Versions travel as four
 * big-endian bytes; for example {0,0,0,7} reads as 7.
 */
public class AgentUtils
{
    // NOTE: you can't change the handshake.
    // NOTE: you can change / add messages only if you are willing to care about old clients.
    // NOTE: we have a min and max version. Clients outside of the range don't connect
    // Changing your message format won't do any good unless you change the max version, or old
    // Collectors will choke on new traffic from the FactFinder.
    
    // ALSO NOTE: if you publicly change EventNode, you have to change the version.

    public final static byte[] Banner = { (byte)'8', (byte)0xfa, (byte)'w', (byte)'#', (byte)'B', (byte)'l', (byte)'u', (byte)'e',
                                          (byte)'A', (byte)'g', (byte)'e', (byte)'n', (byte)'t' };

    // TODO make Banner dynamic.
    public final static byte[] OldBanner = { (byte)'7', (byte)0xfa, (byte)'w', (byte)'#', (byte)'B', (byte)'l', (byte)'u', (byte)'e',
                                             (byte)'A', (byte)'g', (byte)'e', (byte)'n', (byte)'t' };

    /**
     * At connection, FactFinder will immediately close the socket and not talk to the collector.  The log message will be familiar.
     */
    public final static byte[] ProtocolVersionCollectorConnectionLimitReached = { 0, 0, 0, 0 };

    /**
     * At connection, FactFinder will send a minimal event stream to the collector.  The collector will periodically
     * send a message saying why it won't send anything fun.  The collector does not attempt to connect.
     */
    public final static byte[] ProtocolVersionCollectorAlreadyConnected = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

    /**
     * After new FactFinder identity is located, and before this protocol version is defined, both sides will assume that the other side is ready.
     * FactFinder will begin sending encrypted data to the collector, and the collector will begin both reading using a
     * header without protocol version and sending using a header without protocol version.  FactFinder does nothing.
     */
    public final static byte[] ProtocolVersionChangeDurableID = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe };

    public final static byte[] ProtocolVersion5AsBytes = { 0, 0, 0, 5 }; // OBSOLETE
    public final static byte[] ProtocolVersion6AsBytes = { 0, 0, 0, 6 };
    public final static byte[] ProtocolVersion7AsBytes = { 0, 0, 0, 7 };
    public final static byte[] ProtocolVersion8AsBytes = { 0, 0, 0, 8 };

    // these values need changing when we adjust BlueProtocol
    public final static int ProtocolVersion6 = 6;
    public final static int ProtocolVersion7 = 7;
    public final static int ProtocolVersion8 = 8;

    /**
     * This must stay within MinSupportedProtocolVersion..MaxSupportedProtocolVersion, or
     * isSupportedProtocol rejects this side's own version.
     */
    public final static byte[] LatestProtocolVersionAsBytes = ProtocolVersion8AsBytes;  // change when needed.
    /**
     * This equals MinSupportedProtocolVersion, 6.
     */
    public final static byte[] DiscoveryProtocolVersionAsBytes = ProtocolVersion6AsBytes;  // change ONLY if you're nuts

    /**
     * The accepted range is 6 through 8 inclusive. The three sentinel arrays above read as 0, -1
     * and -2 through getBigEndian, so all fall below it.
     */
    public final static int MinSupportedProtocolVersion = ProtocolVersion6;
    public final static int MaxSupportedProtocolVersion = ProtocolVersion8;

    /**
     * Versions 7 and 8 are compressed; 6 is not.
     */
    public final static int FirstCompressedProtocolVersion = ProtocolVersion7;

    /**
     * This is 13 bytes. OldBanner is the same length and differs only in its first byte, so one
     * read of BannerSize fits either.
     */
    public final static int BannerSize = Banner.length;
    public final static int VersionSize = LatestProtocolVersionAsBytes.length;

    // TODO this is just cruft
    public final static int IdSize = 16;

    /**
     * Reads the first four bytes, most significant first. a must hold at least 4 bytes; extra
     * bytes are ignored. Masking with 0xFF stops sign extension, so {0,0,0,(byte)0xfa} gives 250,
     * not -6, while four 0xff bytes give -1.
     */
    public static int getBigEndian(final byte[] a)
    {
        return (0x000000FF & ((int)a[3]))
               | (0x000000FF & ((int)a[2])) << 8
               | (0x000000FF & ((int)a[1])) << 16
               | (0x000000FF & ((int)a[0])) << 24 ;
    }

    /**
     * Same with the least significant byte first: {2,1,0,0} gives 258.
     */
    public static int getLittleEndian(final byte[] a)
    {
        return (0x000000FF & ((int)a[0]))
               | (0x000000FF & ((int)a[1])) << 8
               | (0x000000FF & ((int)a[2])) << 16
               | (0x000000FF & ((int)a[3])) << 24 ;
    }

    /**
     * Writes into the first four bytes of b, which must be at least 4 long. putLittleEndian(258,
     * b) leaves {2,1,0,0}, which getLittleEndian reads back as 258.
     */
    public static void putLittleEndian(final int n, final byte[] b)
    {
        b[0] = (byte)(n & 0xff);
        b[1] = (byte)(n >> 8 & 0xff);
        b[2] = (byte)(n >> 16 & 0xff);
        b[3] = (byte)(n >> 24 & 0xff);
    }

    /**
     * Inverse of getBigEndian: putBigEndian(8, b) leaves {0,0,0,8}.
     */
    public static void putBigEndian(final int n, final byte[] b)
    {
        b[3] =(byte)(n & 0xff);
        b[2] = (byte)(n >> 8 & 0xff);
        b[1] = (byte)(n >> 16 & 0xff);
        b[0] = (byte)(n >> 24 & 0xff);
    }

    /**
     * uuid and remoteAddress must be non-null, since both are turned into strings.
     */
    public static EventNode makeConnectedEvent(byte[] zenlaVioProtocolVersion,
                                               UUID uuid,
                                               SocketAddress remoteAddress)
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentConnected");
        result.addByteData("ZenlaVioProtocolVersion", zenlaVioProtocolVersion);
        result.addStringData("AgentsIdeaOfItsIdentity", uuid.toString());
        result.addStringData("RemoteAddress", remoteAddress.toString());
        
        return result;
    }
    
    // TODO debug // TODO remove
    public static EventNode debug_makeConnectedEvent(byte[] zenlaVioProtocolVersion,
                                                     UUID uuid)
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentConnected");
        result.addByteData("ZenlaVioProtocolVersion", zenlaVioProtocolVersion);
        result.addStringData("AgentsIdeaOfItsIdentity", uuid.toString());
        
        return result;
    }
    
    public static EventNode makeDisconnectedEvent(SocketAddress remoteAddress)
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentDisconnected");
        result.addStringData("RemoteAddress", remoteAddress.toString());
        
        return result;
    }

    /**
     * Same event without a RemoteAddress field.
     */
    public static EventNode makeDisconnectedEvent()
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentDisconnected");
        
        return result;
    }
    
    /**
     * Address keys run LocalIPv4.0, LocalIPv4.1 and so on, in the order returned. If the lookup
     * fails, no address keys are added but Port still is, and the failure goes to stderr rather
     * than the log.
     */
    public static IEventNode makeFactFinderInfoEvent(int port)
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "FactFinderInformation");
        
        try
        {
            int i = 0;
            
            for (IPv4 addr : NetworkUtils.getAllLocalAddresses())
            {
                Globals.Log.info("FactFinder is listening on " + addr + " port " + port);
                
                result.addIntData(("LocalIPv4." + i).intern(), addr.getInt());
                i++;
            }
        }
        catch (IOException e)
        {
            System.err.println("Can't get local addresses: " + e);
        }
        
        result.addIntData("Port", port);
        
        return result;
    }
    
    /**
     * The tree is Command > EventFilter > EventFilterWhat > EventFilterAllOf, with EventType All.
     */
    public static IEventNode makeFilterAll()
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "Command");
        result.addStringData("Action", "SetEventFilters");
        EventNode filter = new EventNode();
        filter.addStringData("Type", "EventFilter");
        EventNode what = new EventNode();
        what.addStringData("Type", "EventFilterWhat");
        EventNode allof = new EventNode();
        allof.addStringData("Type", "EventFilterAllOf");
        allof.addStringData("EventType", "All");
        what.addKid(allof);
        filter.addKid (what);
        result.addKid(filter);
        
        return result;
    }

    /**
     * Same SetEventFilters command as makeFilterAll, except that the EventFilter has no kids.
     */
    public static IEventNode makeVolumeOff()
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "Command");
        result.addStringData("Action", "SetEventFilters");
        EventNode filter = new EventNode();
        filter.addStringData("Type", "EventFilter");
        result.addKid(filter);
        
        return result;
    }

    public static IEventNode makeLicensed()
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentLicensed");
        
        return result;
    }
    
    public static IEventNode makeUnlicensed()
    {
        EventNode result = new EventNode();
        
        result.addStringData("Type", "AgentUnlicensed");
        
        return result;
    }
    
    /**
     * The three AutoTrace limits are added only when auto-trace is on, and each is narrowed to
     * int.
     */
    public static IEventNode makeFullVolume(AutoTraceConfig autoTraceConfig, boolean collecting)
    {
        EventNode result = new EventNode();

        result.addStringData("Type", "Command");
        result.addStringData("Action", "SetEventSubscriptions");
        result.addBooleanData("LicensedData", true);
        result.addBooleanData("RequestMetricData", true);
        result.addBooleanData("ShardPatternsData", true);
        result.addBooleanData("RequestLogData", collecting);
        result.addBooleanData("AutoTraceData", autoTraceConfig.isAutoTraceOn());

        if (autoTraceConfig.isAutoTraceOn()) {
            result.addIntData("AutoTraceTimeThreshold", (int)autoTraceConfig.getSlowTimeThresholdMillis());
            result.addIntData("AutoTraceErrorLimit", (int)autoTraceConfig.getCapNumErrors());
            result.addIntData("AutoTraceTimeLimit", (int)autoTraceConfig.getCapNumSlowTx());
        }

        return result;
    }

    public static IEventNode makeTraceSessionStarted(final UUID id)
    {
        final EventNode result = new EventNode();
        result.addStringData("Type", "TraceSessionStarted");
        result.addByteData("TraceSessionId", ByteUtils.UUIDtoBytes(id));
        
        return result;
    }

    public static IEventNode makeTraceSessionStopped(final UUID id)
    {
        final EventNode result = new EventNode();
        result.addStringData("Type", "TraceSessionStopped");
        result.addByteData("TraceSessionId", ByteUtils.UUIDtoBytes(id));
        
        return result;
    }
    
    /**
     * Each call gets a fresh random CommandID, so an AgentPDHelper, which filters on its own ID,
     * never handles these replies.
     */
    public static IEventNode makeBlackBoxIndexRequest()
    {
        // Action=GetBlackBoxIndex
        // CommandID
        final EventNode result = new EventNode();
        
        result.addStringData("Type", "Command");
        result.addStringData("CommandID", UUID.randomUUID().toString());
        result.addStringData("Action", "GetBlackBoxIndex");
        
        return result;
    }
    
    public static IEventNode makePingRequest(final long when)
    {
        // Type=Command
        // CommandID=...
        // Action=Ping
        // Timestamp=...
        EventNode result = new EventNode();
        result.addStringData("Type", "Command");
        result.addStringData("CommandID", UUID.randomUUID().toString());
        result.addStringData("Action", "Ping");
        result.addDateData("Timestamp", when);
        
        return result;
    }
    
    public static IEventNode makeGenerateNewCollectorIdentityEvent()
    {
        // Type=Command
        // CommandID=...
        // Action=GenerateNewCollectorIdentity

        EventNode result = new EventNode();
        result.addStringData("Type", "Command");
        result.addStringData("CommandID", UUID.randomUUID().toString());
        result.addStringData("Action", "GenerateNewCollectorIdentity");
        
        return result;
    }
    
    /**
     * Inclusive check: 6, 7 and 8 pass; 5 and the sentinel values fail.
     */
    public static boolean isSupportedProtocol(final byte[] protocolVersion)
    {
        int protocolInt = getBigEndian(protocolVersion);
        return protocolInt <= MaxSupportedProtocolVersion && protocolInt >= MinSupportedProtocolVersion;
    }

    /**
     * There is no upper bound here, so an unsupported 9 also counts as compressed. Sentinels read
     * negative and count as uncompressed.
     */
    public static boolean isCompressedProtocol(final byte[] protocolVersion)
    {
        int protocolInt = getBigEndian(protocolVersion);

        return protocolInt >= FirstCompressedProtocolVersion;
    }

}
