/*
 * Plain holder for one media file's or segment's properties, filled by MediaHandler and sortable
 * by bitrate.
 */
package com.mm.media;

import java.io.File;

public class MediaMetaInfo implements Comparable<MediaMetaInfo>
{
    public int width;
    public int height;
    public long size;
    public double duration;
    public int bitrate;
    public String format;
    public File file;
    /**
     * 1-based segment position set by segmentVideo; stays 0 for a whole file.
     */
    public int index;
    public int fileId;
    public int framerate;

    /**
     * Orders by descending bitrate; equal bitrates compare as 0.
     */
    @Override
    public int compareTo(MediaMetaInfo info)
    {
        if (info.bitrate < bitrate)
            return -1;
        if (info.bitrate == bitrate)
            return 0;
        return 1;
    }

}
