package com.zenlavio.ms.server.discovery;

import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.NamedThreadFactory;
import com.zenlavio.util.ProcessUUID;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends pings over UDP to given addresses, to find out which process is running there.
 */
public class UdpPinger implements Pinger {

    /**
     * Max size of a UDP packet we'll read.
     */
    public static final int MaximumBufferSize = 66560;

    /**
     * The number of outgoing requests (discovery requests) we will send concurrently.
     */
    private static final int SendPoolSize = 10;

    /**
     * Handles all ping response packets after we read them off the socket.
     */
    private final PingPacketHandler handler;

    /**
     * Our one socket, used for both sending and receiving.
     */
    private final DatagramSocket socket;

    /**
     * Used to send discovery requests in parallel.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool( SendPoolSize, new NamedThreadFactory( "Discovery" ) );

    /**
     * The thread responsible for reading socket responses.
     */
    private final ReadLoop readLoop;

    /**
     * The set of addresses that we have requests to be sent to.
     */
    private final Set<InetSocketAddress> pendingAddresses = Collections.synchronizedSet( new HashSet<InetSocketAddress>() );

    /**
     * If all internal threads should quit.
     */
    private volatile boolean done = false;

    /**
     * Constructs a new pinger.
     *
     * @param responseHandler the object to notify when notification packets come back.  It is only
     *                        notified on the thread that reads the responses, so it can block
     *                        without affecting pinging.
     * @throws IOException if we have problems creating the socket.
     */
    public UdpPinger( PingResponseHandler responseHandler ) throws IOException {
        handler = new PingPacketHandler( responseHandler );
        socket = new DatagramSocket();
        // The two-second receive timeout wakes the read loop so it can notice the done flag;
        // without it, receive would block until a packet arrives or the socket closes.
        socket.setSoTimeout( 2000 );
        readLoop = new ReadLoop();
        readLoop.start();
    }

    @Override
    public void ping( final InetSocketAddress address ) {
        // An address whose send is already queued or in progress is not queued again, so repeated
        // pings for one host cost at most one outstanding packet.
        if ( pendingAddresses.contains( address ) ) {
            // if we already have a pending ping request outstanding for 'address', then there's no point
            // in adding a pending request for another one.
            return;
        }
        if ( executor.isShutdown() || done ) {
            // shutting down, so don't do anything
            return;
        }

        pendingAddresses.add( address );

        // The address leaves the pending set only after the send attempt. sendPing catches its own
        // exceptions, so a failed send still clears it and the address can be pinged again.
        executor.execute( new Runnable() {
            public void run() {
                sendPing( address );
                pendingAddresses.remove( address );
            }
        } );
    }

    /**
     * Sends a notification packet to the given address via UDP.
     *
     * @param address the address.
     */
    private void sendPing( InetSocketAddress address ) {
        try {
            // Packet layout: banner, then the 16-byte process UUID, then the discovery protocol
            // version, with no padding.
            byte[] buf = new byte[AgentUtils.BannerSize + 16 + AgentUtils.VersionSize];

            int curStart = 0;
            System.arraycopy( AgentUtils.Banner, 0, buf, curStart, AgentUtils.BannerSize );
            curStart += AgentUtils.BannerSize;
            System.arraycopy( ProcessUUID.getAsBytes(), 0, buf, curStart, 16 );
            curStart += 16;
            System.arraycopy( AgentUtils.DiscoveryProtocolVersionAsBytes, 0, buf, curStart, AgentUtils.VersionSize );

            DatagramPacket packet = new DatagramPacket( buf, buf.length, address );

            // Sending and receiving on the same socket means replies sent back to the source port
            // reach the read loop.
            socket.send( packet );
        } catch ( Exception e ) {
            Globals.Log.error( "Exception while pinging " + address + ": " + e );
        }
    }

    /**
     * the class that reads in responses off of the socket.
     */
    private class ReadLoop extends Thread {

        /**
         * Constructs a new ReadLoop.
         */
        public ReadLoop() {
            super( "Discovery read loop" );
            setPriority( Thread.NORM_PRIORITY );
        }

        public void run() {
            DatagramPacket packet = new DatagramPacket( new byte[MaximumBufferSize], MaximumBufferSize );

            while ( !done ) {
                try {
                    // Blocks for at most two seconds because of the socket timeout.
                    socket.receive( packet );

                    // A response that fails to parse is logged with its raw bytes and skipped, so
                    // one bad packet does not stop the loop.
                    try {
                        handler.handlePingPacket( packet.getData(), packet.getAddress() );
                    } catch ( Throwable t ) {
                        Globals.Log.error( "Error parsing discovery response from " + packet.getAddress(), t );
                        Globals.Log.error( "Raw buffer: " + Arrays.toString( packet.getData() ) );
                    }
                } catch ( SocketTimeoutException ste ) {
                    // this is okay - every 2 seconds a timeout will happen, and it causes us to go through the loop
                    // again to see if we've been shutdown
                } catch ( IOException ioe ) {
                    // Closing the socket in shutdown makes receive throw. done is already true
                    // then, so no warning is logged. Any other I/O failure ends the loop.
                    if ( !done ) {
                        Globals.Log.warn( "Exception in UDP read loop ", ioe );
                        done = true;
                    }
                } catch ( Throwable t ) {
                    // stop the read loop and shut everything down
                    Globals.Log.error( "Error in UDP read loop", t );
                    done = true;
                }
            }
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Order matters. done is set first so the exception from closing the socket is treated as
        // expected. shutdownNow drops queued sends, closing the socket unblocks receive, and join
        // waits for the read loop to exit.
        done = true;
        executor.shutdownNow();
        socket.close();
        readLoop.join();
    }

    /**
     * Prints out usage message.
     */
    private static void usage() {
        System.out.println( "Usage: [ip/host to ping]" );
    }

    /**
     * Pings each given host and logs the responses that come back.
     *
     * @param args the hosts to ping.
     * @throws Exception If there is something that goes wrong.
     */
    public static void main( String[] args ) throws Exception {
        Globals.load();
        if ( args.length == 0 ) {
            usage();
            return;
        }
        PingResponseHandler responseHandler = new PingResponseHandler() {
            public void handlePingResponse( SocketAddress remoteSocketAddress, UUID incarnationId ) {
                Globals.Log.info( "Heard back from " + remoteSocketAddress + " incarnation id=" + incarnationId );
            }
        };

        Pinger pinger = new UdpPinger( responseHandler );
        for ( String name : args ) {
            // Every command-line host is pinged on the default discovery port.
            pinger.ping( new InetSocketAddress( name, DiscoveryConfiguration.DefaultPort ) );
        }

        // Gives responses two seconds to arrive before shutdown stops the read loop.
        Thread.sleep( 2000 );
        Globals.Log.info( "Shutting down." );
        pinger.shutdown();
        Globals.Log.info( "Done." );
    }
}
