/*
 * Gives the movie header and the tracks of a parsed moov.
 */
package com.mm.media.mp4.atom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** The movie atom: the movie header and the tracks. */
public class MoovAtom extends Atom
{

    private static Logger logger = Logger.getLogger(MoovAtom.class);

    public MoovAtom()
    {
        super("moov", true);
    }

    public MvhdAtom getMvhd()
    {
        return (MvhdAtom) getChild("mvhd");
    }

    /**
     * Collects the trak children into a new list on each call, so tracks come in file order and
     * the iterator walks a list separate from moov's children.
     */
    public Iterator<TrakAtom> getTracks()
    {
        List<TrakAtom> tracks = new ArrayList<TrakAtom>();
        for (Atom child : children)
        {
            if (child instanceof TrakAtom)
                tracks.add((TrakAtom) child);
        }
        return tracks.iterator();
    }

}
