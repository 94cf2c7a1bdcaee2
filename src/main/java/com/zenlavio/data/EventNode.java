/*
 * Stores an event node's typed data fields in a fixed hash table of 11 buckets with chained
 * entries, using one entry class per value kind. Each add puts a new entry at the head of its
 * bucket, so a repeated name keeps every value while lookups find the newest one. Lookups compare
 * names by identity, so callers must pass the same String instance that was stored; keys read back
 * by deserialization are interned for this reason. copyOf rebuilds a node by replaying another
 * node's fields through iterateData into the add methods, then copies or shares its kids.
 */
package com.zenlavio.data;

import com.zenlavio.util.BlueIntern;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.io.BlueSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

public final class EventNode extends AnEventNode {
	public static final long serialVersionUID = 161577256956688896L;
	/**
	 * Cached UUID, filled by setGuid or lazily by getGuid; it is kept apart from the "Guid" bytes
	 * stored in the table.
	 */
	private UUID guid;

	/**
	 * Copies every field and the whole kid tree, skipping nothing.
	 */
	public static EventNode copyOf(final IEventNode node) {
		return copyOf(node, true, true);
	}

	/**
	 * Skips ignoreThisField only on the top node: deep is false, so the kids are the source's own
	 * objects rather than copies.
	 */
	public static EventNode copyOfIgnoringField(final IEventNode node, final String ignoreThisField) {
		return copyOf(node, true, false, ignoreThisField);
	}

	public static EventNode copyOf(final IEventNode node, final boolean withKids, final boolean deep) {
		return copyOf(node, withKids, deep, null);
	}

	/**
	 * The ignored name is matched with ==, so it must be the same String instance the source uses
	 * as its key; a null ignoreThisField skips nothing. Each visitor callback maps to the add
	 * method of the same kind, so copied fields keep their kind.
	 */
	public static EventNode copyOf(final IEventNode node, final boolean withKids, final boolean deep, final String ignoreThisField) {
		final EventNode answer = new EventNode();
		// Replays the source's fields into the new node; an EventNode source delivers them bucket
		// by bucket, newest first within each bucket.
		node.iterateData(new EventDataConsumer() {
            @Override
			public void stringData(final String name, final String value) {
				// Identity comparison, as in the table's own lookup; every callback below repeats
				// this check before adding.
				if(name == ignoreThisField) {
					return;
				}
				answer.addStringData(name, value);
			}

            @Override
			public void longData(final String name, final long value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addLongData(name, value);
			}

            @Override
			public void intData(final String name, final int value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addIntData(name, value);
			}

            @Override
			public void fixedPointData(final String name, final int value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addFixedPointData(name, value);
			}

            @Override
			public void dateData(final String name, final long value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addDateData(name, value);
			}

            @Override
			public void bytesData(final String name, final byte[] value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addByteData(name, value);
			}

            @Override
			public void intArrayData(final String name, final int[] values) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addIntArrayData(name, values);
			}

            @Override
			public void stringArrayData(final String name, final String[] values) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addStringArrayData(name, values);
			}

            @Override
			public void bytesArrayData(final String name, final byte[][] values) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addBytesArrayData(name, values);
			}

            @Override
			public void booleanData(final String name, final boolean value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addBooleanData(name, value);
			}

            @Override
			public void blobData(final String name, final byte[] value) {
				if(name == ignoreThisField) {
					return;
				}
				answer.addBlobData(name, value);
			}
		});
		// Only EventNode sources get their order restored; fields from any other source end up
		// with the last visited one first in each bucket, so for a repeated name the lookup
		// returns the value visited last.
		if(node instanceof EventNode) {
			// iterateData visits newest first, so restore the source's order within each bucket.
			answer.reverseChains();
		}
		if(withKids) {
			for(int i = 0; i< node.getNumKids(); i++) {
				// Deep mode recurses with the same ignored field; shallow mode adds the source's
				// kid objects themselves, so each kid must be an AnEventNode and is then shared by
				// both trees.
				answer.addKid(deep ? copyOf(node.getKid(i), true, true, ignoreThisField) : (AnEventNode)node.getKid(i));
			}
		}
		return answer;
	}

	/**
	 * The 11 buckets never grow; each bucket holds a singly linked chain through HashEntry.next,
	 * with the most recently added entry at the head.
	 */
	private HashEntry[] data = new HashEntry[11];

	/**
	 * Marked transient, so it is not part of the default serialized form and stays null after
	 * deserialization until the setter is called.
	 */
	private transient String[] dataDictionaryFromWire;
	public String[] getDataDictionaryFromWire() {
		return dataDictionaryFromWire;
	}

	public void setDataDictionaryFromWire(final String[] dataDictionaryFromWire) {
		this.dataDictionaryFromWire = dataDictionaryFromWire;
	}
	
	/**
	 * Each add method wraps the value in the entry class for its kind and puts it at the head of
	 * the chain; nothing is replaced, so adding a name twice keeps both entries. Array and byte
	 * values are stored by reference.
	 */
	@Override
	public void addStringData(final String name, final String value) {
		this.add(new StringEntry(name, value));
	}

	@Override
	public void addIntData(final String name, final int value) {
		this.add(new IntEntry(name, value));
	}

	@Override
	public void addLongData(final String name, final long value) {
		this.add(new LongEntry(name, value));
	}

	@Override
	public void addDateData(final String name, final long value) {
		this.add(new DateEntry(name, value));
	}

	@Override
	public void addBooleanData(final String name, final boolean value) {
		this.add(new BooleanEntry(name, value));
	}

	@Override
	public void addByteData(final String name, final byte[] value) {
		this.add(new BytesEntry(name,  value));
	}

	@Override
	public void addIntArrayData(final String name, final int[] values) {
		this.add(new IntArrayEntry(name, values));
	}

	@Override
	public void addStringArrayData(final String name, final String[] values) {
		this.add(new StringArrayEntry(name, values));
	}

	@Override
	public void addBytesArrayData(final String name, final byte[][] values) {
		this.add(new BytesArrayEntry(name, values));
	}

	@Override
	public void addBlobData(final String name, final byte[] value) {
		this.add(new BlobEntry(name, value));
	}

	@Override
	public void addFixedPointData(final String name, final int value) {
		this.add(new FixedPointEntry(name, value));
	}

	/**
	 * True if an entry of any kind has this exact String instance as its key.
	 */
	@Override
	public boolean containsKey(final String name) {
		return this.get(name) != null;
	}


    /**
     * The primitive getters throw a RuntimeException naming the field when it is missing; if the
     * newest entry for the name is of another kind, the cast throws ClassCastException instead.
     */
    @Override
	public long getLongData(final String name) {
		final LongEntry entry = (LongEntry)this.get(name);
		if(entry == null) throw new RuntimeException("Missing long data for field " + name + " in event " + this);
		return entry.value;
	}

	@Override
	public long getDateData(final String name) {
		final DateEntry entry = (DateEntry)this.get(name);
		if(entry == null) throw new RuntimeException("Missing Date data for field " + name + " in event " + this);
		return entry.value;
	}

	@Override
	public boolean getBooleanData(final String name) {
		final BooleanEntry entry = (BooleanEntry)this.get(name);
		if(entry == null) throw new RuntimeException("Missing boolean data for field " + name + " in event " + this);
		return entry.value;
	}

	@Override
	public int getIntData(final String name) {
		final IntEntry entry = (IntEntry)this.get(name);
		if(entry == null) throw new RuntimeException("Missing int data for field " + name + " in event " + this);
		return entry.value;
	}

	/**
	 * The object getters return null for a missing field instead of throwing; a field of another
	 * kind still fails the cast.
	 */
	@Override
	public String getStringData(final String name) {
		final StringEntry entry = (StringEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public byte[] getByteData(final String name) {
		final BytesEntry entry = (BytesEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public int[] getIntArrayData(final String name) {
		final IntArrayEntry entry = (IntArrayEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public String[] getStringArrayData(final String name) {
		final StringArrayEntry entry = (StringArrayEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public byte[][] getBytesArrayData(final String name) {
		final BytesArrayEntry entry = (BytesArrayEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public byte[] getBlobData(final String name) {
		final BlobEntry entry = (BlobEntry)this.get(name);
		return entry == null ? null : entry.value;
	}

	@Override
	public int getFixedPointData(final String name) {
		final FixedPointEntry entry = (FixedPointEntry)this.get(name);
		if(entry == null) throw new RuntimeException("Missing fixed-point data for field " + name + " in event " + this);
		return entry.value;
	}

	/**
	 * The optional getters test the kind with instanceof, so a missing field and a field of
	 * another kind both give the default: false here, the supplied default for ints, and 0 for
	 * longs.
	 */
	@Override
	public boolean getOptionalBooleanData(final String name) {
		final HashEntry entry = this.get(name);
		return (entry instanceof BooleanEntry) ? ((BooleanEntry)entry).value : false;
	}

	@Override
	public int getOptionalIntData(final String name, final int defaultValue) {
		final HashEntry entry = this.get(name);
		return (entry instanceof IntEntry) ? ((IntEntry)entry).value : defaultValue;
	}
	
	@Override
	public long getOptionalLongData(final String name) {
		final HashEntry entry = this.get(name);
		return (entry instanceof LongEntry) ? ((LongEntry)entry).value : 0L;
	}

	/**
	 * Visits buckets in index order and each chain from head to tail, so the order is neither
	 * insertion order nor sorted; every duplicate is visited, newest first. Checked exceptions
	 * thrown by the consumer are passed to SneakyThrow.sneakyThrow instead of being declared.
	 */
	@Override
	public void iterateData(final EventDataConsumer consumer) {
		for(int i = 0; i<this.data.length; i++) {
			for(HashEntry entry = this.data[i]; entry != null; entry = entry.next) {
				try {
					entry.visit(consumer);
				} catch (final Exception e) {
					SneakyThrow.sneakyThrow(e);
				}
			}
		}
	}

	/**
	 * Asks every entry to compact itself; only string and string-array entries override the no-op,
	 * passing their values through BlueIntern.blueIntern.
	 */
	@Override
	public void compact() {
		for(int i = 0; i<this.data.length; i++) {
			for(HashEntry entry = this.data[i]; entry != null; entry = entry.next) {
				entry.compact();
			}
		}

	}

	/**
	 * Masking off the sign bit keeps the index in the range 0 to 10 for negative hash codes: a
	 * code of -1 becomes 2147483647, and 2147483647 % 11 is 1.
	 */
	private int hash(final int code) {
		return (code & Integer.MAX_VALUE) % this.data.length;
	}

	/**
	 * Runs in constant time; the entry must not already be in a chain, because its next pointer is
	 * overwritten.
	 */
	private void add(final HashEntry entry) {
		final int hash = this.hash(entry.hashCode());
		entry.next = this.data[hash];
		this.data[hash] = entry;
	}

	/**
	 * Reverses every chain in place, so each bucket keeps the same entries in the opposite order.
	 */
	private void reverseChains() {
		for(int i = 0; i<this.data.length; i++) {
			HashEntry prev = null;
			HashEntry entry = this.data[i];
			while(entry != null) {
				final HashEntry next = entry.next;
				entry.next = prev;
				prev = entry;
				entry = next;
			}
			this.data[i] = prev;
		}
	}


	/**
	 * Scans only the bucket for this name and returns the first entry, which is the newest, whose
	 * key is the same instance; an equal String held in a different object is not found. A null
	 * name throws from hashCode.
	 */
	private HashEntry get(final String name) {
		final int hash = this.hash(name.hashCode());
		for(HashEntry entry = this.data[hash]; entry != null; entry = entry.next) {
			if(entry.key == name) return entry;
		}
		return null;
	}
	
	/**
	 * Base of the chained entries. It holds the key, the chain link and key-based hashing, and
	 * each subclass holds one value kind and reports it to the consumer callback for that kind.
	 */
	private abstract static class HashEntry implements BlueSerializable {
		public static final long serialVersionUID = -6710056026700443245L;

		protected String key;
		/**
		 * Private, but the enclosing EventNode reads and writes it directly to maintain the
		 * chains.
		 */
		private HashEntry next;
		public HashEntry(final String key) {
			this.key = key;
		}

		/**
		 * Hashing by key puts an entry in the same bucket that get later searches for that name.
		 */
		@Override
		public int hashCode() {
			return this.key.hashCode();
		}

		public void compact() { //default no-op
		}

		/**
		 * Each subclass calls exactly one consumer method, the one matching its value kind.
		 */
		public abstract void visit(EventDataConsumer consumer) throws Exception;

		//On deserialization the key is interned so that keys can be compared by identity
		private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			this.key = this.key.intern();
		}
		
	}

	private static final class IntEntry extends HashEntry {
		public static final long serialVersionUID = -3797391371072285162L;
		private final int value;

		public IntEntry(final String name, final int value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.intData(this.key, this.value);
		}
	}

	private static final class StringEntry extends HashEntry {
		public static final long serialVersionUID = 2117555166998754857L;
		/**
		 * Not final, because compact replaces it with the interned string.
		 */
		private String value;
		public StringEntry(final String name, final String value) {
			super(name);
			this.value = value;
		}
		@Override
		public void compact() {
			this.value = BlueIntern.blueIntern(this.value);
		}
		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.stringData(this.key, this.value);
		}
	}

	private static final class LongEntry extends HashEntry {
		public static final long serialVersionUID = 5392982660985777071L;
		private final long value;

		public LongEntry(final String name, final long value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.longData(this.key, this.value);
		}
	}

	private static final class DateEntry extends HashEntry {
		public static final long serialVersionUID = -7490577754359413291L;
		private final long value; //stored as a long

		public DateEntry(final String name, final long value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.dateData(this.key, this.value);
		}
	}

	private static final class BooleanEntry extends HashEntry {
		public static final long serialVersionUID = 4557956362675549100L;
		private final boolean value;

		public BooleanEntry(final String name, final boolean value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.booleanData(this.key, this.value);
		}
	}

	private static final class BytesEntry extends HashEntry {
		public static final long serialVersionUID = 3399711467423475771L;
		private final byte[] value;

		public BytesEntry(final String name, final byte[] value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.bytesData(this.key, this.value);
		}
	}

	private static final class IntArrayEntry extends HashEntry {
		public static final long serialVersionUID = -1627368208314257647L;
		private final int[] value;

		public IntArrayEntry(final String name, final int[] value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.intArrayData(this.key, this.value);
		}
	}

	private static final class StringArrayEntry extends HashEntry {
		public static final long serialVersionUID = -5801943631383301251L;
		private final String[] value;

		public StringArrayEntry(final String name, final String[] value) {
			super(name);
			this.value = value;
		}

		/**
		 * Rewrites the stored array in place, so a caller still holding the array it passed to
		 * addStringArrayData sees the interned strings too.
		 */
		@Override
		public void compact() {
			for (int i = 0; i < this.value.length; i++) {
				this.value[i] = BlueIntern.blueIntern(this.value[i]);
			}
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.stringArrayData(this.key, this.value);
		}
	}

	private static final class BytesArrayEntry extends HashEntry {
		public static final long serialVersionUID = 3663154418175637333L;
		private final byte[][] value;

		public BytesArrayEntry(final String name, final byte[][] value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.bytesArrayData(this.key, this.value);
		}
	}

	private static final class BlobEntry extends HashEntry {
		public static final long serialVersionUID = 3753488192940370570L;
		private final byte[] value;

		public BlobEntry(final String name, final byte[] value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.blobData(this.key, this.value);
		}
	}

	/**
	 * Keeps the raw scaled int; readers turn it into a real number, as EventNodeUtils does by
	 * dividing by IEventNode.FixedPointScalingFactor.
	 */
	private static final class FixedPointEntry extends HashEntry {
		public static final long serialVersionUID = -6395506644150566506L;
		private final int value;

		public FixedPointEntry(final String name, final int value) {
			super(name);
			this.value = value;
		}

		@Override
		public void visit(final EventDataConsumer consumer) throws Exception {
			consumer.fixedPointData(this.key, this.value);
			
		}
	}

	/**
	 * Sets the inherited type field and also records it as a "Type" string field; calling this
	 * again adds another entry, and the lookup then returns the newer one.
	 */
	public void setType(final String type) {
		this.type = type;
		this.addStringData("Type", type);
	}

	/**
	 * Stores the UUID twice: as the cached object, and as "Guid" byte data after conversion by
	 * ByteUtils.UUIDtoBytes.
	 */
	public void setGuid(final UUID uuid) {
		this.setGuid(uuid, ByteUtils.UUIDtoBytes(uuid));
	}

	/**
	 * The bytes are stored as given and are not checked against guid, so callers must pass a
	 * matching pair.
	 */
	public void setGuid(final UUID guid, final byte[] bs) {
		this.guid = guid;
		this.addByteData("Guid", bs);
	}

	/**
	 * With no cached value it asks the superclass and caches the result; a null result leaves the
	 * cache empty, so the superclass is asked again on the next call.
	 */
	@Override
	public UUID getGuid() {
		if(this.guid == null) {
			this.guid = super.getGuid();
		}
		return this.guid;
	}

	/**
	 * True as soon as any bucket is non-empty; kids are not examined.
	 */
	public boolean hasFieldData() {
		for(int i = 0; i<this.data.length; i++) {
			if(this.data[i] != null) return true;
		}
		return false;
	}




}
