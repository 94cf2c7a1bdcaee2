package com.zenlavio.ms.trace;

import com.zenlavio.data.AnEventBufferParser;
import com.zenlavio.data.IEventNode;
import com.zenlavio.util.BlueIntern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses traces provided as a byte array. The bulk of the parsing code lives in AnEventBufferParser.
 *
 */
public class MultiEventParser extends AnEventBufferParser {
	/**
	 * bufi is never reset, so a second call to parse() continues from where the previous call
	 * stopped.
	 */
	private final byte[] buf;
	private int bufi;

	public MultiEventParser(String[] keys, byte[] buf) {
		this.keys = keys;
		this.buf = buf;
	}

	public List<IEventNode> parse() throws IOException {
		List<IEventNode> answer = new ArrayList<IEventNode>();
		// Reads events one after another from the same buffer; a null node ends the loop early and
		// leaves bufi at the start of that unread event.
		while (bufi < buf.length) {
			IEventNode node = parse(buf, bufi, buf.length);
			if (node == null)
				break;
			answer.add(node);
			// The next event starts at lastIndex, as left by the parse call above.
			bufi = lastIndex;
		}
		return answer;
	}

	/**
	 * Interns only the value; the key is ignored.
	 *
	 * @see com.zenlavio.data.AnEventBufferParser#internIfYouWant(java.lang.String, java.lang.String)
	 */
	@Override
	protected String internIfYouWant(String key, String value) {
		return BlueIntern.blueIntern(value);
	}
}
