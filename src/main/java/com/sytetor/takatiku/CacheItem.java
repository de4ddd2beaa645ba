/*
 * Holds one uri's download state, and is serialized as part of the saved cache map.
 */
package com.sytetor.takatiku;

import java.io.Serializable;

/**
 * The state of one audio file of the cache.
 */
public class CacheItem implements Serializable
{
    /**
     * A fixed UID keeps files saved earlier readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    Status status = Status.NONE;
    int progress;
    // The file's name inside the cache folder.
    String path = "";
    boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
