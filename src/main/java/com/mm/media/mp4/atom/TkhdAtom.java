package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The track header: the duration in the movie timescale and the frame size. */
public class TkhdAtom extends Atom
{

    private static Logger logger = Logger.getLogger(TkhdAtom.class);

    public TkhdAtom()
    {
        super("tkhd");
    }

    public void setDuration(long duration)
    {
        // The duration is written at byte offset 20 of the header, through the shared header
        // helper.
        setHeaderDuration(20, duration);
    }

    // width and height are 16.16 fixed point at the end of the body
    public int getWidth()
    {
        // The shift keeps only the whole pixels; for example 0x00408000 (64.5) reads as 64.
        return (int) (getValue(data.length - 8, 4) >> 16);
    }

    public int getHeight()
    {
        return (int) (getValue(data.length - 4, 4) >> 16);
    }

}
