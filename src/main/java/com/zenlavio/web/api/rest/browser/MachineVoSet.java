/*
 * Raw HashSet subtype that only adds the two serialization marker interfaces and its own
 * serialVersionUID.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.util.io.BlueSerializable;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashSet;

public class MachineVoSet extends HashSet implements XstreamSerializable, BlueSerializable {
	public static final long serialVersionUID = -7945613591028137846L;
}
