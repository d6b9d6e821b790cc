package com.mm.media.mp4;

import com.mm.media.mp4.atom.Atom;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Rewrites an mp4 whose moov stands after its mdat with moov in front, so that it can start
 * playing while it downloads.
 */
public class Mp4Transform extends Mp4Parser
{

    private static Logger logger = Logger.getLogger(Mp4Transform.class);

    public Mp4Transform(File file) throws IOException
    {
        super(file);
    }

    /**
     * True only when an mdat comes before moov. It is false when moov comes first or there is no
     * mdat.
     */
    public boolean isTransformRequired()
    {
        for (Atom atom : atoms)
        {
            if (atom == moov)
                return false;
            if (atom.getType().equals("mdat"))
                return true;
        }
        return false;
    }

    /**
     * Writes the file with moov moved in front of the first mdat; the chunk offsets move on by the
     * size of moov, and every other atom is written as it was.
     */
    public void writeData(DataOutputStream dos) throws IOException
    {
        long moovSize = moov.getSize();
        logger.debug("Moving moov of " + moovSize + " bytes in front of mdat");
        // Every chunk offset moves on by moov's size, since moov is inserted before the mdat data.
        // Shifting keeps moov's size unchanged.
        shiftChunkOffsets(moovSize);
        long position = 0;
        boolean moovWritten = false;
        for (Atom atom : atoms)
        {
            if (atom.getType().equals("mdat"))
            {
                if (!moovWritten)
                    moov.write(dos);
                moovWritten = true;
                // mdat's body is not held, so it is copied from its place in the source file.
                copy(position, atom.getSize(), dos);
            } else if (atom != moov)
                atom.write(dos);
            // position follows the source layout, which includes moov where it stood.
            position += atom.getSize();
        }
    }

}
