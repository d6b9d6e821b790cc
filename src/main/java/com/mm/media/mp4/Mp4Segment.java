/*
 * Splits an mp4 into several playable mp4 files by time. splitMp4 first wraps each track in a
 * Track, which copies the sample timing, sizes, sync flags and file offsets out of the sample
 * tables once. Each writeChunk call then only rewrites those tables in place for its own range,
 * while the copies stay intact across chunks. writeChunk interleaves the samples by decode time,
 * fixes the tables and shifts the offsets past ftyp and moov. It then writes ftyp, moov and an
 * mdat copied sample by sample from the source.
 */
package com.mm.media.mp4;

import com.mm.media.mp4.atom.Atom;
import com.mm.media.mp4.atom.MdhdAtom;
import com.mm.media.mp4.atom.MvhdAtom;
import com.mm.media.mp4.atom.StblAtom;
import com.mm.media.mp4.atom.StssAtom;
import com.mm.media.mp4.atom.TableAtom;
import com.mm.media.mp4.atom.TrakAtom;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Cuts an mp4 at given times into chunks, each a whole mp4 written beside it: ftyp, a moov with
 * the sample tables of the chunk's samples, then an mdat with those samples.
 */
public class Mp4Segment extends Mp4Parser
{

    private static Logger logger = Logger.getLogger(Mp4Segment.class);

    /**
     * Lists the stbl children kept in each chunk; any other child of stbl is dropped before the
     * first chunk is written.
     */
    private static final List<String> SAMPLE_TABLES = Arrays.asList("stsd", "stts", "ctts",
            "stss", "stsc", "stsz", "stco", "co64");

    public Mp4Segment(File file) throws IOException
    {
        super(file);
    }

    /**
     * Chunk k holds the samples of every track whose decode time falls from times[k] up to
     * times[k+1]; the last chunk runs to the end. Chunk k of NAME.mp4 is NAME_k.mp4.
     */
    public List<File> splitMp4(double[] times) throws IOException
    {
        // Tracks are built before any table changes, because their constructors read the original
        // stts, ctts, stss, stsz, stsc and stco.
        List<Track> tracks = new ArrayList<Track>();
        Iterator<TrakAtom> itr = moov.getTracks();
        while (itr.hasNext())
        {
            Track track = new Track(itr.next());
            tracks.add(track);
            // an edit list or sample group of the whole file no longer fits a chunk
            track.trak.getChildren().removeIf(atom -> atom.getType().equals("edts"));
            track.stbl.getChildren().removeIf(
                    atom -> !SAMPLE_TABLES.contains(atom.getType()));
        }
        MvhdAtom mvhd = moov.getMvhd();
        long movieDuration = mvhd.getDuration();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        List<File> files = new ArrayList<File>();
        for (int k = 0; k < times.length; k++)
        {
            boolean last = k == times.length - 1;
            // Bounds are in the movie timescale: at timescale 1000, times of 10.0 and 25.5 give
            // 10000 to 25500, so mvhd's duration becomes 15500. The last chunk runs to the movie's
            // own duration.
            long start = Math.round(times[k] * mvhd.getTimeScale());
            long end = last ? movieDuration : Math.round(times[k + 1] * mvhd.getTimeScale());
            mvhd.setDuration(end - start);
            File chunk = new File(file.getAbsoluteFile().getParentFile(),
                    name.substring(0, dot) + "_" + k + name.substring(dot));
            logger.debug("Writing " + chunk + " from " + times[k] + " s");
            // Double.MAX_VALUE as the upper bound makes indexAt return each track's sample count,
            // so the last chunk takes every remaining sample.
            writeChunk(chunk, tracks, times[k], last ? Double.MAX_VALUE : times[k + 1]);
            files.add(chunk);
        }
        return files;
    }

    private void writeChunk(File chunk, List<Track> tracks, double from, double to)
            throws IOException
    {
        // Samples are laid out in decode time order, a chunk for each run of one track.
        List<int[]> layout = new ArrayList<int[]>();
        long position = 0;
        Track previous = null;
        for (Track track : tracks)
            track.startChunk(from, to);
        // Works like a sorted merge: each round takes the track whose next sample has the earliest
        // decode time in seconds. On equal times the earlier track in the list wins, because the
        // test is strict.
        while (true)
        {
            Track next = null;
            for (Track track : tracks)
            {
                if (track.next < track.end
                        && (next == null || track.getTime(track.next) < next.getTime(next.next)))
                    next = track;
            }
            if (next == null)
                break;
            int sample = next.next++;
            // A switch of track starts a new chunk. On each track's first sample in this file,
            // previous is null or another track, so addSample always has a chunk to count into.
            next.addSample(sample, position, next != previous);
            layout.add(new int[] { tracks.indexOf(next), sample });
            position += next.sizes[sample];
            previous = next;
        }
        for (Track track : tracks)
            track.setTables();
        // This must follow setTables, since moov's size depends on the new tables. Positions so
        // far count from the mdat body, so each offset moves on by ftyp, moov and the 8-byte mdat
        // header; the shift itself keeps moov's size.
        shiftChunkOffsets(getFtyp().getSize() + moov.getSize() + 8);
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(chunk)));
        try
        {
            getFtyp().write(dos);
            moov.write(dos);
            dos.writeInt((int) (8 + position));
            dos.writeBytes("mdat");
            for (int[] sample : layout)
            {
                Track track = tracks.get(sample[0]);
                copy(track.offsets[sample[1]], track.sizes[sample[1]], dos);
            }
        } finally
        {
            dos.close();
        }
    }

    private Atom getFtyp()
    {
        for (Atom atom : atoms)
        {
            if (atom.getType().equals("ftyp"))
                return atom;
        }
        return null;
    }

    /** The samples of one track, and the chunks of them that the chunk file being written holds. */
    private class Track
    {
        TrakAtom trak;
        StblAtom stbl;
        long timescale;
        /**
         * Per-sample arrays indexed from 0 and copied from the original tables. times holds decode
         * times in the track's timescale, and descriptions holds the stsc sample description
         * index.
         */
        long[] times, durations, compositions, sizes, offsets, descriptions;
        boolean[] sync;
        /**
         * first to end is the range of samples in the current chunk file, and next is the one to
         * place next. chunks counts how many chunks are filled in the three chunk arrays.
         */
        int first, next, end, chunks;
        long[] chunkOffsets, chunkSamples, chunkDescriptions;

        Track(TrakAtom trak)
        {
            this.trak = trak;
            stbl = trak.getMdia().getMinf().getStbl();
            timescale = trak.getMdia().getMdhd().getTimeScale();
            int count = (int) stbl.getStsz().getNumEntries();
            durations = stbl.getStts().getSampleValues(count);
            if (stbl.getCtts() != null)
                compositions = stbl.getCtts().getSampleValues(count);
            times = new long[count];
            sizes = new long[count];
            for (int i = 0; i < count; i++)
            {
                // Decode times are running sums of the durations: durations 1000, 1000, 500 give
                // times 0, 1000, 2000.
                if (i > 0)
                    times[i] = times[i - 1] + durations[i - 1];
                sizes[i] = stbl.getStsz().getSampleSize(i);
            }
            StssAtom stss = stbl.getStss();
            if (stss != null)
            {
                // stss numbers samples from 1, hence the minus one. Without stss, sync stays null
                // and setTables writes no stss.
                sync = new boolean[count];
                for (int j = 0; j < stss.getNumEntries(); j++)
                    sync[(int) stss.getSampleEntry(j) - 1] = true;
            }
            offsets = new long[count];
            descriptions = new long[count];
            TableAtom stsc = stbl.getStsc();
            TableAtom stco = stbl.getStco();
            int sample = 0;
            int entry = 0;
            // Expands stsc over the chunks. entry is the last stsc row whose 1-based first chunk
            // is at most c + 1. With rows (1, 3, 1) and (3, 2, 1), chunks 1 and 2 hold 3 samples
            // and each later chunk holds 2.
            for (int c = 0; c < stco.getNumEntries() && sample < count; c++)
            {
                while (entry + 1 < stsc.getNumEntries() && stsc.getEntry(entry + 1, 0) <= c + 1)
                    entry++;
                long offset = stco.getEntry(c, 0);
                for (long j = 0; j < stsc.getEntry(entry, 1) && sample < count; j++)
                {
                    offsets[sample] = offset;
                    descriptions[sample] = stsc.getEntry(entry, 2);
                    offset += sizes[sample++];
                }
            }
        }

        double getTime(int sample)
        {
            return (double) times[sample] / timescale;
        }

        // the first sample at or after seconds
        int indexAt(double seconds)
        {
            long time = Math.round(seconds * timescale);
            int i = 0;
            while (i < times.length && times[i] < time)
                i++;
            return i;
        }

        void startChunk(double from, double to)
        {
            first = indexAt(from);
            next = first;
            end = indexAt(to);
            chunks = 0;
            chunkOffsets = new long[end - first];
            chunkSamples = new long[end - first];
            chunkDescriptions = new long[end - first];
        }

        void addSample(int sample, long position, boolean newChunk)
        {
            // A change of sample description also starts a chunk, because an stsc row gives one
            // description for the whole chunk.
            if (newChunk || chunkDescriptions[chunks - 1] != descriptions[sample])
            {
                chunkOffsets[chunks] = position;
                chunkDescriptions[chunks++] = descriptions[sample];
            }
            chunkSamples[chunks - 1]++;
        }

        /** Sets the durations and sample tables to the chunk's samples, offsets from mdat's body. */
        void setTables()
        {
            MdhdAtom mdhd = trak.getMdia().getMdhd();
            // The media duration is the sum of the chunk's sample durations. tkhd takes it in the
            // movie timescale, so 441,000 at 44,100 per second becomes 10,000 at timescale 1000.
            long duration = 0;
            for (int i = first; i < end; i++)
                duration += durations[i];
            mdhd.setDuration(duration);
            trak.getTkhd().setDuration(
                    duration * moov.getMvhd().getTimeScale() / timescale);
            stbl.getStts().setSampleValues(durations, first, end);
            if (compositions != null)
                stbl.getCtts().setSampleValues(compositions, first, end);
            if (sync != null)
            {
                long[] syncSamples = new long[end - first];
                int count = 0;
                for (int i = first; i < end; i++)
                {
                    // Sync samples are renumbered from 1 within the chunk, so source sample first
                    // + 4 becomes sample 5.
                    if (sync[i])
                        syncSamples[count++] = i - first + 1;
                }
                stbl.getStss().setEntries(Arrays.copyOf(syncSamples, count));
            }
            stbl.getStsz().setSampleSizes(Arrays.copyOfRange(sizes, first, end));
            long[] stsc = new long[3 * chunks];
            int entries = 0;
            for (int c = 0; c < chunks; c++)
            {
                // A row is written only when the samples per chunk or the description changes:
                // chunks holding 5, 5 and 3 samples of one description give rows (1, 5, d) and (3,
                // 3, d).
                if (c == 0 || chunkSamples[c] != chunkSamples[c - 1]
                        || chunkDescriptions[c] != chunkDescriptions[c - 1])
                {
                    stsc[entries++] = c + 1;
                    stsc[entries++] = chunkSamples[c];
                    stsc[entries++] = chunkDescriptions[c];
                }
            }
            stbl.getStsc().setEntries(Arrays.copyOf(stsc, entries));
            stbl.getStco().setEntries(Arrays.copyOf(chunkOffsets, chunks));
        }
    }

}
