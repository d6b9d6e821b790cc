package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The sync samples of a track, by their 1-based sample numbers. */
public class StssAtom extends TableAtom
{

    private static Logger logger = Logger.getLogger(StssAtom.class);

    public StssAtom()
    {
        super("stss", 8, 1, 4);
    }

    /**
     * A 1-based sample number: subtract 1 for an array index.
     */
    public long getSampleEntry(int j)
    {
        return getEntry(j, 0);
    }

}
