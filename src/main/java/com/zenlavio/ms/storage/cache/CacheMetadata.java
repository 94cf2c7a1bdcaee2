/*
 * Holds the cache index as a map from each CacheEntry to the time it was last added or found. It
 * also records the serialization checksum current at construction, so CacheManager can reject
 * saved metadata from an incompatible build. The class has no locking of its own; CacheManager
 * makes its calls while holding its own lock.
 */
package com.zenlavio.ms.storage.cache;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class CacheMetadata implements XstreamSerializable {
	public static final long serialVersionUID = 1578226997122042142L;

	private final Map<CacheEntry, Date> entries = new HashMap<CacheEntry, Date>();
	/**
	 * Set once in the constructor; CacheManager compares this against the running checksum when
	 * loading.
	 */
	private final String serializableChecksum;
	
	public CacheMetadata() {
		serializableChecksum = VersionUtils.getSerializableChecksumString();
	}

	public String getSerializableChecksum() {
		// A null checksum is reported as "unknown" rather than null.
		return serializableChecksum != null ? serializableChecksum : "unknown";
	}

	/**
	 * Adding is the same as marking used: the entry gets the current time as its last-used date.
	 */
	public void add(CacheEntry entry) {
		use(entry);
	}

	public void remove(CacheEntry entry) {
		entries.remove(entry);
	}
	
	/**
	 * Each entry gets its own random file name, so two entries for the same fff name and time are
	 * distinct and use separate files. hashCode uses only the file name, which equals also
	 * compares, so equal entries always share a hash.
	 */
	public static class CacheEntry implements XstreamSerializable {
		public static final long serialVersionUID = -8565217140523298181L;
		public final String fffName; 
		public final HistoricalTime timeRange;
		public final String fileName;
		public final long size;
		public CacheEntry(String fffName, HistoricalTime timeRange, long size) {
			super();
			this.fffName = fffName;
			this.timeRange = timeRange;
			this.fileName = UUID.randomUUID().toString().toLowerCase() + CacheManager.CacheExtension; // Avoid any illegal characters
			this.size = size;
		}
		public boolean matches(String fffName, HistoricalTime time) {
			// The fff name comparison tolerates nulls; timeRange must not be null.
			return ObjectUtils.equals(this.fffName, fffName) && timeRange.equals(time);
		}
		@Override
		public int hashCode() {
			return fileName.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof CacheEntry)) {
				return false;
			}
			CacheEntry other = (CacheEntry)obj;
			return this.fileName.equals(other.fileName) && 
				ObjectUtils.equals(this.fffName, other.fffName) && 
				this.timeRange.equals(other.timeRange) &&
				this.size == other.size;
		}
	}

	/**
	 * Callers get a read-only set; changes go through add, remove, use and clear.
	 */
	public Set<CacheEntry> getEntries() {
		return BlueCollections.unmodifiableSet(entries.keySet());
	}

	public void use(CacheEntry entry) {
		// Putting an existing key only replaces its date, so this serves as both insert and touch.
		entries.put(entry, new Date());
		
	}

	public Map<CacheEntry, Date> getCopyOfEntryToLastUsed() {
		return new HashMap<CacheEntry, Date>(entries);
	}

	/**
	 * Linear scan over a snapshot of the keys. If several entries match, which one is returned
	 * depends on hash order; the returned entry is stamped as used.
	 */
	public CacheEntry query(String fffName, HistoricalTime time) {
		for (CacheEntry entry : new HashSet<CacheEntry>(entries.keySet())) {		
			if (entry.matches(fffName, time)) {
				use(entry);
				return entry;
			}
		}
		return null;
	}

	public void clear() {
		entries.clear();
	}
}
