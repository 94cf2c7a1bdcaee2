/*
 * Sends one discovery ping through UdpPinger to a loopback UDP socket and answers it from a second
 * thread. Both sides print to Globals.RealSystemOut for UdpPingerTest to read. The answer thread
 * starts before the ping, and the socket is bound even before that, so the ping cannot arrive
 * unheard. The main thread then gives the handler three seconds, shuts the pinger down and exits
 * with 0 whether or not an answer came.
 */
package com.zenlavio.ms.server.discovery;

import com.zenlavio.data.EventBufferEmitter;
import com.zenlavio.data.EventNode;
import com.zenlavio.ms.server.AgentUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.UUID;

/**
 * Test support: a stand-in collector on a free loopback UDP port answers the discovery ping the way
 * PingPacketHandler reads it; the UdpPinger's handler prints what it heard.
 */
public class UdpPingerTestMain {
	public static void main(String[] args) throws Exception {
		final DatagramSocket collector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		final UUID collectorId = UUID.randomUUID();
		Thread answer = new Thread(new Runnable() {
			public void run() {
				try {
					DatagramPacket ping = new DatagramPacket(new byte[1024], 1024);
					collector.receive(ping);
					// Only the first BannerSize bytes are compared; receive truncates any datagram
					// longer than the 1024-byte buffer.
					boolean banner = Arrays.equals(Arrays.copyOf(ping.getData(), AgentUtils.BannerSize), AgentUtils.Banner);
					Globals.RealSystemOut.println("ping received, banner ok=" + banner);

					EventNode info = new EventNode();
					info.addStringData("Type", "CollectorInformation");
					info.addIntData("CollectorServerPort", 7560);
					byte[] event = new EventBufferEmitter().emit(info);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(AgentUtils.Banner);
					out.write(ByteUtils.UUIDtoBytes(collectorId));
					out.write(AgentUtils.DiscoveryProtocolVersionAsBytes);
					// Three little-endian ints follow the version. The first is the byte count of
					// everything after it: the two further ints plus the event, so 8 + 40 for a
					// 40-byte event. Then come the value 1 and the event's own length.
					byte[] i = new byte[4];
					AgentUtils.putLittleEndian(4 + 4 + event.length, i);
					out.write(i);
					AgentUtils.putLittleEndian(1, i);
					out.write(i);
					AgentUtils.putLittleEndian(event.length, i);
					out.write(i);
					out.write(event);
					byte[] reply = out.toByteArray();
					collector.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace(Globals.RealSystemOut);
				}
			}
		});
		answer.start();

		Pinger pinger = new UdpPinger(new PingResponseHandler() {
			// incarnationId should be the UUID written into the reply, so "same id=true" shows the
			// reply was parsed.
			public void handlePingResponse(SocketAddress remoteSocketAddress, UUID incarnationId) {
				Globals.RealSystemOut.println("heard back from " + remoteSocketAddress + " same id=" + collectorId.equals(incarnationId));
			}
		});
		pinger.ping(new InetSocketAddress("localhost", collector.getLocalPort()));
		Thread.sleep(3000);
		pinger.shutdown();
		// System.exit ends the JVM even if the answer thread is still blocked in receive because
		// no ping arrived.
		System.exit(0);
	}
}
