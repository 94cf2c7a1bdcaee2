/*
 * Keeps a size-limited on-disk cache of compressed model bytes, keyed by an fff name and a
 * HistoricalTime, with an in-memory CacheMetadata index saved as metadata.xml in the cache
 * directory. The constructor loads that index and falls back to an empty one if the file is
 * missing, unreadable or has a different serialization checksum. It then trims the index to the
 * quota and reconciles it with the .cache files on disk. add updates and saves the index under
 * this object's lock, then writes the bytes on a pool thread; query looks up the entry under the
 * lock and reads the file outside it.
 */
package com.zenlavio.ms.storage.cache;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.MsServerConfiguration;
import com.zenlavio.ms.storage.cache.CacheMetadata.CacheEntry;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.VersionUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class CacheManager {
	public static final String StorageEntry = null;

	public static final String CacheMetadataFileName = "metadata.xml";
	public static final String CacheExtension = ".cache";
	public static final String CacheDirName = "cache";
	private final File cacheDir;
	private final CacheMetadata metadata;
	
	public CacheManager(File cacheDir) {
		this.cacheDir = cacheDir;
		DirUtils.ensureDirectory(cacheDir);
		// The quota is read from the current server configuration on every call, so a
		// configuration change takes effect at the next add or eviction.
		Globals.Log.info("Cache quota configured to " + getSizeLimitMB() + "MB");
		CacheMetadata localMetadata = new CacheMetadata();
		try {
			// Any load failure leaves the fresh empty metadata created above in place, so the
			// cache then starts empty.
			localMetadata = (CacheMetadata)IOUtils.deserializeFromFile(new File(cacheDir, CacheMetadataFileName));
		} catch (FileNotFoundException e) {
			Globals.Log.info("No cache metadata found");
		} catch (Exception e) {
			Globals.Log.error("Unable to load cache metadata: " + e, e);
		}
		// Discarded metadata names no files, so the later syncMemoryContentsWithDisk deletes every
		// existing .cache file as an orphan.
		if (VersionUtils.isChecksumMismatch(VersionUtils.getSerializableChecksumString(), localMetadata.getSerializableChecksum())) {
			Globals.Log.info("Clearing cache, old checksum=" + localMetadata.getSerializableChecksum() + " new=" + VersionUtils.getSerializableChecksumString());
			localMetadata = new CacheMetadata();
		}
		metadata = localMetadata;
		// Quota trimming runs before the disk sync, so files of evicted entries are deleted here
		// and the sync then only has to handle files and entries that do not pair up.
		deleteToMeetQuota();
		syncMemoryContentsWithDisk();
	}

	/**
	 * Mostly non-blocking: the metadata is updated right away, while the
	 * cache file itself is written in the background.
	 */
    public void add(final String fffName, final HistoricalTime time, final byte[] compressedModel) {
    	// A negative quota turns caching off; a quota of zero still stores entries, because
    	// eviction never removes the last remaining one.
    	if (getSizeLimitMB() < 0) {
    		return;
    	}
    	// The entry is visible to query before its file is fully written; readFromFile returns
    	// null until the file length equals the recorded size.
    	final CacheEntry newEntry = addEntry(fffName, time, compressedModel.length);
    	AsyncWorkPool.execute(new LoggingRunnable() {
			public void doRun() throws Exception {  
		    	FileOutputStream fos = new FileOutputStream(new File(cacheDir, newEntry.fileName));
	            try {
	            	fos.write(compressedModel);
	            } finally {
	                Closer.close(fos);
	            }
	            // If the entry was evicted or cleared while the bytes were being written, the file
	            // just written is deleted so it is not left as an orphan.
	            synchronized (CacheManager.this) {
	            	if (!metadata.getEntries().contains(newEntry)) {
	            		DirUtils.thoroughlyDelete(getCacheFile(newEntry.fileName));
	            	}
	            }
			}
		});
    }

	/**
	 * The long parameter is the byte count stored as the entry's size. Adding, evicting and saving
	 * the index happen under one lock, so the saved index always reflects the finished eviction.
	 */
	private synchronized CacheEntry addEntry(String fffName, HistoricalTime time, long model) {
        CacheEntry newEntry = new CacheEntry(fffName, time, model);
        metadata.add(newEntry);
        deleteToMeetQuota(); 
        updateCacheFile();
		return newEntry;
	}

	/**
	 * Evicts in least-recently-used order until the summed entry sizes fit the byte limit, always
	 * keeping at least one entry. Example: limit 1 MB, entries of 600 KB (used earlier) and 700
	 * KB: total 1.3 MB, so the 600 KB entry is removed, leaving 700 KB. Callers must hold this
	 * object's lock or run in the constructor.
	 */
	private void deleteToMeetQuota() {
		// Works on a snapshot, so the comparator's dates stay fixed while metadata.remove changes
		// the live map.
		final Map<CacheEntry, Date> entries = metadata.getCopyOfEntryToLastUsed();
        Queue<CacheEntry> queue = new PriorityQueue<CacheEntry>(10, new Comparator<CacheEntry>() {
			public int compare(CacheEntry o1, CacheEntry o2) {
				return entries.get(o1).compareTo(entries.get(o2));
			}}); 
		queue.addAll(entries.keySet());
        long totalSize = 0;
        for (CacheEntry cacheEntry : entries.keySet()) {
	        totalSize += cacheEntry.size;
		}
        // The size check against queue size 1 is what keeps the most recently used entry even when
        // it alone exceeds the quota.
        while (totalSize > getSizeLimitBytes() && queue.size() > 1) {
        	CacheEntry retired = queue.remove();
        	metadata.remove(retired);
        	DirUtils.thoroughlyDelete(getCacheFile(retired.fileName));
        	totalSize -= retired.size;
        }
	}

    /**
     * With the index empty, the sync below deletes every .cache file; writes still in flight
     * remove their own files when they finish.
     */
    public synchronized void clear() {
    	metadata.clear();
    	updateCacheFile();
    	syncMemoryContentsWithDisk();
    }

	/**
	 * Deletes .cache files that no entry names, then drops entries whose file is gone; files with
	 * other extensions, such as metadata.xml, are left alone.
	 */
	private synchronized void syncMemoryContentsWithDisk() {
		Set<String> setOfFileNames = new HashSet<String>();
    	for (CacheEntry entry : metadata.getEntries()) {
			setOfFileNames.add(entry.fileName);
		}
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the directory cannot be listed, which is treated here as an
		// empty directory.
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			if (file.getName().endsWith(CacheExtension) && !setOfFileNames.contains(file.getName())) {
				DirUtils.thoroughlyDelete(file);
			}
		}
		// Iterates a copy because entries are removed from the metadata inside the loop.
		for (CacheEntry cacheEntry : new HashSet<CacheEntry>(metadata.getEntries())) {
			if (!getCacheFile(cacheEntry.fileName).exists()) {
				metadata.remove(cacheEntry);
			}
		}
	}
	
    /**
     * Returns null when no entry matches, when the file is unreadable or not yet complete, or on
     * an I/O error. A successful lookup also refreshes the entry's last-used time.
     */
    public byte[] query(String fffName, HistoricalTime historicalTime) {
        CacheEntry fileName = queryCacheFileName(fffName, historicalTime);
        if (fileName == null) {
            return null;
        } else {
        	try {
	            return readFromFile(fileName);
	        	} catch (IOException e) {
	        		Globals.Log.error("I/O error from cache file " + fileName + ": " + e, e);
	        		return null;
	        	}
        }
    }

    protected File getCacheFile(String cacheFile) {
		return new File(cacheDir, cacheFile);
    }

    private byte[] readFromFile(CacheMetadata.CacheEntry entry) throws IOException {
		File file = getCacheFile(entry.fileName);
		// A length different from the recorded size covers a file still being written by add or
		// one that was truncated.
		if (!file.canRead() || file.length() != entry.size) {
			return null;
		}
		byte[] bs = new byte[(int) file.length()];
		DataInputStream dis = new DataInputStream(new FileInputStream(file));
		try {
			dis.readFully(bs);
		} finally {
			Closer.close(dis);
		}
		return bs;
	}

	private synchronized CacheEntry queryCacheFileName(String fffName, HistoricalTime time) {
		return metadata.query(fffName, time);
	}
    
    /**
     * Failure is only logged, so the in-memory index can be newer than the saved file until the
     * next successful save.
     */
    private void updateCacheFile() {
        try {
        	IOUtils.serializeToFile(metadata, new File(cacheDir, CacheMetadataFileName));
        } catch (IOException e) {
            Globals.Log.error("Can't write cache metadata file: " + e, e);
        }
    }

	private long getSizeLimitMB() {
		return MsServerConfiguration.getCurrentCopy().getCacheQuota();
	}

	/**
	 * For example, a quota of 50 gives 50 * 1024 * 1024 = 52,428,800 bytes.
	 */
	private long getSizeLimitBytes() {
		return getSizeLimitMB() * 1024 * 1024;
	}

}
