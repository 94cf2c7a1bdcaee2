package com.zenlavio.ms.auth;

import com.zenlavio.util.io.BlueSerializable;

/**
 * One security token the server sends to the client during a Windows integrated login.
 */
public class WindowsAuthServerPacket implements BlueSerializable {
	public static final long serialVersionUID = 6635443463828121372L;

	public final byte[] token;

	public WindowsAuthServerPacket(byte[] token) {
		this.token = token;
	}
}
