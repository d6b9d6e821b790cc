/*
 * Gives typed access to the mdhd, hdlr and minf children of a track's media atom; each is the
 * first child of that type, or null when absent.
 */
package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** The media atom of a track. */
public class MdiaAtom extends Atom
{

    private static Logger logger = Logger.getLogger(MdiaAtom.class);

    public MdiaAtom()
    {
        super("mdia", true);
    }

    public MdhdAtom getMdhd()
    {
        return (MdhdAtom) getChild("mdhd");
    }

    public HdlrAtom getHdlr()
    {
        return (HdlrAtom) getChild("hdlr");
    }

    public MinfAtom getMinf()
    {
        return (MinfAtom) getChild("minf");
    }

}
