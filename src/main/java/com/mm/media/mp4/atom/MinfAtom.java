package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The media information atom of a track. */
public class MinfAtom extends Atom
{

    private static Logger logger = Logger.getLogger(MinfAtom.class);

    public MinfAtom()
    {
        super("minf", true);
    }

    /**
     * The first stbl child, or null when minf has none.
     */
    public StblAtom getStbl()
    {
        return (StblAtom) getChild("stbl");
    }

}
