package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The handler of a track's media, which tells video from sound and others. */
public class HdlrAtom extends Atom
{

    private static Logger logger = Logger.getLogger(HdlrAtom.class);

    public HdlrAtom()
    {
        super("hdlr");
    }

    /**
     * Compares body bytes 8 to 11 with vide. Any other handler gives false.
     */
    public boolean isVideo()
    {
        // version and flags, pre_defined, then the handler type
        return new String(data, 8, 4).equals("vide");
    }

}
