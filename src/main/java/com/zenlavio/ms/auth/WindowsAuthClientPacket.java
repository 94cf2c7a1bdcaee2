package com.zenlavio.ms.auth;

import com.zenlavio.util.io.BlueSerializable;

/**
 * The client's reply token to one WindowsAuthServerPacket; continueNeeded tells the server that the
 * handshake needs another round.
 */
public class WindowsAuthClientPacket implements BlueSerializable {
	public static final long serialVersionUID = 8107601345498078506L;

	public final byte[] token;
	public final boolean continueNeeded;

	public WindowsAuthClientPacket(byte[] token, boolean continueNeeded) {
		this.token = token;
		this.continueNeeded = continueNeeded;
	}
}
