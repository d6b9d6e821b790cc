package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The media header of a track: its timescale and duration stand where mvhd has them. */
public class MdhdAtom extends MvhdAtom
{

    private static Logger logger = Logger.getLogger(MdhdAtom.class);

    /**
     * Inherits mvhd's getters, since the field offsets are the same.
     */
    public MdhdAtom()
    {
        super("mdhd");
    }

}
