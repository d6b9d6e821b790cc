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
    public int index;
    public int fileId;
    public int framerate;

    /**
     * Orders by descending bitrate. It never returns 0, so equal bitrates give an inconsistent
     * ordering.
     */
    @Override
    public int compareTo(MediaMetaInfo info)
    {
        if (info.bitrate < bitrate)
            return -1;
        return 1;
    }

}
