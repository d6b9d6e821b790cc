package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The movie header: the timescale and the duration of the movie. */
public class MvhdAtom extends Atom
{

    private static Logger logger = Logger.getLogger(MvhdAtom.class);

    public MvhdAtom(String type)
    {
        super(type);
    }

    public long getTimeScale()
    {
        // Units per second, 4 bytes in either version. Durations are counted in these units.
        return getHeaderValue(12, false);
    }

    public long getDuration()
    {
        // 4 bytes in version 0, 8 in version 1.
        return getHeaderValue(16, true);
    }

    public void setDuration(long duration)
    {
        setHeaderDuration(16, duration);
    }

}
