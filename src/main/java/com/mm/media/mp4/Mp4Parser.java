/*
 * Reads the top-level atoms of an mp4 from a stream, keeps them in order and totals their sizes,
 * then derives the movie's duration, bitrate, frame size and frame rate from the parsed moov.
 * parseMp4 must run before any getter, since they all read moov. Subclasses change the chunk
 * offsets in moov with shiftChunkOffsets and copy raw ranges of the source with copy. copy opens
 * the file given to the File constructor on first use and keeps it open until close.
 */
package com.mm.media.mp4;

import com.mm.media.mp4.atom.Atom;
import com.mm.media.mp4.atom.MdhdAtom;
import com.mm.media.mp4.atom.MoovAtom;
import com.mm.media.mp4.atom.MvhdAtom;
import com.mm.media.mp4.atom.TableAtom;
import com.mm.media.mp4.atom.TrakAtom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads the top-level atoms of an mp4 stream once, parsing moov into a tree and skipping the body
 * of mdat, and gives the movie's metadata.
 */
public class Mp4Parser
{

    private static Logger logger = Logger.getLogger(Mp4Parser.class);

    protected File file;
    protected List<Atom> atoms = new ArrayList<Atom>();
    protected MoovAtom moov;
    private DataInputStream dis;
    private RandomAccessFile raf;
    private long size;

    public Mp4Parser(DataInputStream dis)
    {
        this.dis = dis;
    }

    protected Mp4Parser(File file) throws IOException
    {
        this(new DataInputStream(new BufferedInputStream(new FileInputStream(file))));
        this.file = file;
    }

    /**
     * Loops until Atom.read reports the end of the stream; the last moov seen is kept, and a
     * stream without moov or without its mvhd is rejected.
     */
    public void parseMp4() throws IOException
    {
        Atom atom;
        while ((atom = Atom.read(dis)) != null)
        {
            atoms.add(atom);
            size += atom.getSize();
            if (atom instanceof MoovAtom)
                moov = (MoovAtom) atom;
        }
        if (moov == null || moov.getMvhd() == null)
            throw new IOException("No movie header found, not an mp4 file");
        logger.debug("Parsed " + atoms.size() + " top-level atoms, " + size + " bytes");
    }

    public void close() throws IOException
    {
        dis.close();
        if (raf != null)
            raf.close();
    }

    public MoovAtom getMoov()
    {
        return moov;
    }

    public long getSize()
    {
        return size;
    }

    public double getDuration()
    {
        MvhdAtom mvhd = moov.getMvhd();
        return (double) mvhd.getDuration() / mvhd.getTimeScale();
    }

    /**
     * Gives the whole-file size in kilobits per second: 10,000,000 bytes over 100 s are 80,000,000
     * bits, or 80,000 kbit, which gives 800.
     */
    public int getBitrate()
    {
        return (int) (size * 8 / 1000 / getDuration());
    }

    public int getWidth()
    {
        TrakAtom video = getVideoTrack();
        return video == null ? 0 : video.getTkhd().getWidth();
    }

    public int getHeight()
    {
        TrakAtom video = getVideoTrack();
        return video == null ? 0 : video.getTkhd().getHeight();
    }

    /**
     * Takes the average rate from the video media's own clock: an mdhd duration of 300,000 at
     * timescale 30,000 is 10 s, and 250 stsz entries then give 25.
     */
    public int getFrameRate()
    {
        TrakAtom video = getVideoTrack();
        if (video == null)
            return 0;
        MdhdAtom mdhd = video.getMdia().getMdhd();
        double seconds = (double) mdhd.getDuration() / mdhd.getTimeScale();
        long samples = video.getMdia().getMinf().getStbl().getStsz().getNumEntries();
        return (int) Math.round(samples / seconds);
    }

    /**
     * Returns the first track whose handler type is vide, or null, which the getters above turn
     * into 0.
     */
    private TrakAtom getVideoTrack()
    {
        Iterator<TrakAtom> tracks = moov.getTracks();
        while (tracks.hasNext())
        {
            TrakAtom trak = tracks.next();
            if (trak.getMdia().getHdlr().isVideo())
                return trak;
        }
        return null;
    }

    /** Moves every chunk offset of every track on by delta bytes. */
    protected void shiftChunkOffsets(long delta)
    {
        // Each table is rebuilt with the same entry count, so its field widths and moov's size
        // stay as they were.
        Iterator<TrakAtom> tracks = moov.getTracks();
        while (tracks.hasNext())
        {
            TableAtom stco = tracks.next().getMdia().getMinf().getStbl().getStco();
            long[] offsets = new long[(int) stco.getNumEntries()];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = stco.getEntry(i, 0) + delta;
            stco.setEntries(offsets);
        }
    }

    /** Copies length bytes of the file from offset on. */
    protected void copy(long offset, long length, DataOutputStream dos) throws IOException
    {
        // The RandomAccessFile is opened once and reused by later calls. Reads are in blocks of at
        // most 64 KiB, and a file shorter than offset plus length raises EOFException.
        if (raf == null)
            raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        byte[] buffer = new byte[(int) Math.min(length, 65536)];
        while (length > 0)
        {
            int read = raf.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0)
                throw new EOFException(file + " ends before " + length + " more bytes");
            dos.write(buffer, 0, read);
            length -= read;
        }
    }

}
