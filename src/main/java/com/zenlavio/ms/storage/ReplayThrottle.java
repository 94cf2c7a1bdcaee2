/*
 * Computes how long to wait so that replayed file timestamps advance at speedup times real time.
 */
package com.zenlavio.ms.storage;

public class ReplayThrottle {
    private final long speedup;
    private long realTime0 = 0;
    private long fileTime0 = 0;

    public ReplayThrottle(long speedup_) {
        this.speedup = speedup_;
    }

    public long delayForTimestamp(long timeSinceEpoch, long fileTimeStamp) {
        if (0 == realTime0) {
            realTime0 = timeSinceEpoch;
            fileTime0 = fileTimeStamp;
            return 0;
        }
        else {
            // The first call only records the anchors and returns 0. With speedup 2, a file
            // timestamp 10000 ms past its anchor, and 3000 ms of real time gone, this gives 5000 -
            // 3000 = 2000 ms. A negative result means replay is running behind.
            return ((fileTimeStamp - fileTime0) / speedup)
                    - (timeSinceEpoch - realTime0);
        }
    }


}
