/*
 * Wraps one movie track as an atom of type "trak" built with a true flag; its accessors fetch the
 * tkhd and mdia children by type and cast them.
 */
package com.mm.media.mp4.atom;

import org.apache.log4j.Logger;

/** A track of the movie. */
public class TrakAtom extends Atom
{

    private static Logger logger = Logger.getLogger(TrakAtom.class);

    public TrakAtom()
    {
        super("trak", true);
    }

    public TkhdAtom getTkhd()
    {
        return (TkhdAtom) getChild("tkhd");
    }

    public MdiaAtom getMdia()
    {
        return (MdiaAtom) getChild("mdia");
    }

}
