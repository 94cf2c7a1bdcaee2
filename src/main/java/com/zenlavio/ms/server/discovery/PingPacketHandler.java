package com.zenlavio.ms.server.discovery;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.EventBufferParser;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Handles packets sent in response to ping requests.
 */
public class PingPacketHandler
{
    private final PingResponseHandler handler;

    public PingPacketHandler(PingResponseHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Parses a ping response packet. The code assumes that a single Event
     * comes in each UDP packet.
     * 
     * @param data Incoming packet
     * @param addr Address of creator
     * @throws IOException if the packet cannot be parsed
     */
    public void handlePingPacket(byte[] data, InetAddress addr) throws IOException
    {
        // Layout read below: banner, 16-byte UUID, big-endian version, frame length (skipped),
        // little-endian event count, little-endian event length, then the event itself.
        AnEventBufferParser parser = new EventBufferParser();

        ByteArrayInputStream dis = new ByteArrayInputStream(data);
        byte[] buff = new byte[8192];
        
        // the first thing in the packet should the banner
        dis.read(buff, 0, AgentUtils.BannerSize);

        // the second thing follows the banner (#1)
        byte[] uuidBuf = new byte[16];
        dis.read(uuidBuf, 0, uuidBuf.length);
        // UUID from the remote machine
        // (necessary because multiple collectors can have the same IP:Port)
        UUID uuid = ByteUtils.bytesToUUID(uuidBuf);

        byte[] intBuf = new byte[4];

        // following the banner second thing is the version number (#2)
        dis.read(intBuf);
        int version = AgentUtils.getBigEndian(intBuf);
    
        // Versions 5 and below are dropped without reaching the handler.
        if (version <= 5)
        {
            // too old to talk to us
            Globals.Log.warn("Got discovery response from obsolete agent, " +
                "protocol version " + version + " at " + addr);
            return;
        }

        // skip the frame length (#3)
        dis.read(intBuf, 0, intBuf.length);
    
        // the third thing is the event buffer count (#4)
        dis.read(intBuf, 0, intBuf.length);
        int buffCount = AgentUtils.getLittleEndian(intBuf);
        // Exactly one event is expected; any other count drops the packet.
        if (buffCount != 1)
        {
            // we were only expecting one
            Globals.Log.warn("Expected only one event in discovery packet " +
                "from " + addr + " got " + buffCount);
            return;
        }
    
        // get the length of the current event buffer (#5)
        dis.read(intBuf, 0, intBuf.length);
        int buffLen = AgentUtils.getLittleEndian(intBuf);
        // The length must fit the 8192-byte buffer, or the read below would throw.
        if (buffLen < 0 || buffLen > buff.length)
        {
            Globals.Log.warn("Invalid event length in discovery packet " +
                "from " + addr + " got " + buffLen);
            return;
        }
        dis.read(buff, 0, buffLen);
    
        int port = parser.parse(buff).getIntData("CollectorServerPort");

        // Pairs the sender's address with the port the collector reports, not the port the packet
        // came from.
        InetSocketAddress addrPort = new InetSocketAddress(addr, port);
        
        handler.handlePingResponse(addrPort, uuid);
    }
}
