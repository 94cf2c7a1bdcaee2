package com.zenlavio.export;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A SequenceGetter that gets the next value in a block only when the current
 * block has been exhausted. That results in faster performance, but could
 * leave gaps in Ids in the case of unexpected application shutdowns.
 */
public class BlockSequenceGetter extends SequenceGetter {

	private final long blockSize = 10000;
    private long counter = blockSize; // Initially, counter >= blockSize so that you force a call to the database.
	private long currentBlock;
	
	public BlockSequenceGetter(Connection connection, String seqName) throws SQLException {
        super(connection, seqName);
	}
	
	@Override
	public long next() throws ExportException {
        // Each database value reserves blockSize ids, so block 7 yields ids 70000 through 79999.
        counter++;

        // The first call sees 10001 here, so it fetches a block and returns that block's first id.
        if ( counter >= blockSize ) {
            currentBlock = super.next();
            counter = 0;
        }

        return (currentBlock * blockSize) + counter;
	}
}
