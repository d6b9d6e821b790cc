/*
 * Inspects MP4 and FLV media files and prepares them for segmented delivery. getFileType picks the
 * file kind from the extension and a four-byte header check, and each public method branches on
 * that result to hand the work to the mp4 or flv classes. getMetaInfo reads dimensions, duration,
 * bitrate and frame rate into a MediaMetaInfo. moveMoovAtom rewrites a file through a .tmp sibling
 * when a rewrite is reported as needed. segmentVideo splits one or several renditions into chunks
 * and calls getMetaInfo again on each piece it produces. Apart from the shared logger, all state
 * is local to each call.
 */
package com.mm.media;

import com.mm.media.flv.FlvHandler;
import com.mm.media.flv.FlvUtil;
import com.mm.media.mp4.Mp4Parser;
import com.mm.media.mp4.Mp4Segment;
import com.mm.media.mp4.Mp4Transform;
import com.mm.media.mp4.atom.StssAtom;
import com.mm.media.mp4.atom.SttsAtom;
import com.mm.media.mp4.atom.TrakAtom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MediaHandler
{

    private static Logger logger = Logger.getLogger(MediaHandler.class);

    /**
     * File kind codes returned by getFileType; 0 stands for an unrecognised or unreadable file.
     */
    private static final int mp4 = 1;
    private static final int flv = 2;

    /**
     * Returns null rather than throwing when the file kind is unknown or any parsing step fails,
     * because every exception is logged and swallowed; callers must check for null.
     */
    public static MediaMetaInfo getMetaInfo(File mediaFile)
    {
        MediaMetaInfo info = null;
        try
        {
            int fileType = getFileType(mediaFile);
            if (fileType == mp4)
            {
                Mp4Parser mp4Parser = new Mp4Parser(new DataInputStream(
                        new FileInputStream(mediaFile)));
                try
                {
                    mp4Parser.parseMp4();
                } finally
                {
                    mp4Parser.close();
                }
                // The parser is already closed here, so the getters below read values kept from
                // parseMp4.
                info = new MediaMetaInfo();
                info.file = mediaFile;
                info.size = mp4Parser.getSize();
                info.width = mp4Parser.getWidth();
                info.height = mp4Parser.getHeight();
                info.bitrate = mp4Parser.getBitrate();
                info.duration = mp4Parser.getDuration();
                info.framerate = mp4Parser.getFrameRate();
                info.format = "mp4";
            } else if (fileType == flv)
            {
                RandomAccessFile raf = new RandomAccessFile(
                        mediaFile.getAbsolutePath(), "r");
                FlvHandler flvHandler = new FlvHandler(raf);
                // A failed header check closes the file before throwing, because the catch below
                // only logs and would leave it open.
                if (!flvHandler.validateHeader())
                {
                    raf.close();
                    throw new Exception(mediaFile.getAbsolutePath()
                            + " is not a valid flv file");
                }

                flvHandler.parse();
                flvHandler.close();
                info = new MediaMetaInfo();
                info.file = mediaFile;
                info.width = flvHandler.getWidth();
                info.height = flvHandler.getHeight();
                // The handler's duration is scaled down by 1000, so 12500 becomes 12.5.
                info.duration = flvHandler.getDuration() / 1000.0;
                info.size = flvHandler.getDataSize();
                info.bitrate = flvHandler.getVideoDataRate();
                info.framerate = flvHandler.getFramerate();
                info.format = "flv";
                raf.close();
            }
        } catch (Exception exp)
        {
            logger.error(exp.getMessage(), exp);
        }
        return info;
    }

    // Move moov before mdat or keyframes not present add keyframes
    public static void moveMoovAtom(File mediaFile)
    {
        int fileType = 0;
        try
        {
            fileType = getFileType(mediaFile);
            if (fileType == mp4)
            {
                Mp4Transform mp4Transform = new Mp4Transform(mediaFile);
                try
                {
                    mp4Transform.parseMp4();
                } catch (IOException e)
                {
                    // If parsing fails, the transform is closed before the exception is rethrown
                    // to the outer catch, which only logs it, so this method never throws.
                    mp4Transform.close();
                    throw e;
                }
                if (mp4Transform.isTransformRequired())
                {
                    // Output goes to a sibling with an extra .tmp suffix, e.g. movie.mp4.tmp, so
                    // the original stays untouched until the rewrite is complete.
                    File outputFile = new File(mediaFile.getAbsoluteFile()
                            + ".tmp");
                    if (!outputFile.exists())
                        outputFile.createNewFile();
                    DataOutputStream dos = new DataOutputStream(
                            new FileOutputStream(outputFile));
                    mp4Transform.writeData(dos);
                    dos.close();
                    // The output stream and the transform are both closed before the rename, so no
                    // open handle is left on either file.
                    mp4Transform.close();
                    // File.renameTo can fail when the target exists, so the original is deleted
                    // and the rename is retried; a second failure is only logged at debug level
                    // and leaves the .tmp file in place.
                    if (!outputFile.renameTo(mediaFile))
                    {
                        if (mediaFile.exists())
                            mediaFile.delete();
                        if (!outputFile.renameTo(mediaFile))
                        {
                            logger.debug("MediaTranform: move file failed");
                        }
                    }
                } else
                    mp4Transform.close();
            } else if (fileType == flv)
            {
                RandomAccessFile raf = new RandomAccessFile(
                        mediaFile.getAbsolutePath(), "r");
                logger.debug("Checking the keyframes");
                FlvHandler flvHandler = new FlvHandler(raf);
                if (!flvHandler.validateHeader())
                {
                    raf.close();
                    throw new Exception(mediaFile.getAbsolutePath()
                            + " is not a valid flv file");
                }
                flvHandler.parse();
                // Only files the handler reports as lacking keyframe data are rewritten; otherwise
                // the source is just closed.
                if (!flvHandler.getKeyFramesPresent())
                {
                    logger.debug("Keyframes do not exist, adding...");
                    File outputFile = new File(mediaFile.getAbsoluteFile()
                            + ".tmp");
                    if (!outputFile.exists())
                        outputFile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(
                            outputFile.getAbsolutePath());
                    flvHandler.copyKeyFrame(fout);
                    // The source has to stay open while copyKeyFrame runs and is closed only
                    // afterwards, before the rename replaces it.
                    raf.close();
                    fout.close();
                    if (!outputFile.renameTo(mediaFile))
                    {
                        if (mediaFile.exists())
                            mediaFile.delete();
                        if (!outputFile.renameTo(mediaFile))
                        {
                            logger.debug("MediaTranform: move file failed");
                        }
                    }
                } else
                    raf.close();
            }
        } catch (Exception e)
        {

            logger.error("MediaTransform Exception " + e.getMessage(), e);
        }

    }

    /**
     * All inputs must be the same kind. The result holds metadata for every segment written, in
     * source order and then segment order. It returns null for mixed kinds or, for mp4, for
     * mismatched durations, and an empty list when the kind is unknown. Parsing and splitting
     * exceptions propagate to the caller.
     */
    public static ArrayList<MediaMetaInfo> segmentVideo(
            ArrayList<MediaMetaInfo> metaInfoList, int minChunkDuration)
            throws Exception
    {

        ArrayList<MediaMetaInfo> returnlist = new ArrayList<MediaMetaInfo>();
        int fileTypes = 0;
        for (int i = 0; i < metaInfoList.size(); i++)
        {
            int fileType = getFileType(metaInfoList.get(i).file);
            // fileTypes holds the kind seen so far; any later file of another kind aborts the
            // whole call.
            if (fileTypes != 0 && fileTypes != fileType)
            {
                logger.warn("All File are not same format, can't be segmented");
                return null;
            }
            fileTypes = fileType;
        }

        if (fileTypes == mp4)
        {
            Mp4Segment[] segments = new Mp4Segment[metaInfoList.size()];
            double[][] timeStamps = new double[metaInfoList.size()][];
            int totalDuration = 0;
            for (int i = 0; i < metaInfoList.size(); i++)
            {
                segments[i] = new Mp4Segment(metaInfoList.get(i).file);
                segments[i].parseMp4();
                // Durations are compared after truncation, so 60.4 and 60.9 count as equal; on a
                // mismatch every segment opened so far, including the current one, is closed.
                if (totalDuration != 0
                        && (int) segments[i].getDuration() != totalDuration)
                {
                    logger.error("Segments have differnt duraion, quitting");
                    for (int k = 0; k <= i; k++)
                        segments[k].close();
                    return null;
                }
                totalDuration = (int) segments[i].getDuration();
                // Keyframe positions come only from the first track whose handler reports video.
                Iterator<TrakAtom> itr = segments[i].getMoov().getTracks();
                TrakAtom videoTrak = null;
                while (itr.hasNext())
                {
                    TrakAtom trak = itr.next();
                    if (trak.getMdia().getHdlr().isVideo())
                    {
                        videoTrak = trak;
                        break;
                    }
                }
                StssAtom stss = videoTrak.getMdia().getMinf().getStbl()
                        .getStss();
                SttsAtom stts = videoTrak.getMdia().getMinf().getStbl()
                        .getStts();
                // Each sync sample number is mapped to its media time through stts and divided by
                // the track timescale; for example, a timescale of 90000 and a media time of
                // 180000 give 2.0.
                int numEntries = (int) stss.getNumEntries();
                timeStamps[i] = new double[numEntries];
                for (int j = 0; j < numEntries; j++)
                {
                    long keyFrame = stss.getSampleEntry(j);
                    long mediatime = stts.sampleToTime(keyFrame);
                    double realTime = (double) mediatime
                            / videoTrak.getMdia().getMdhd().getTimeScale();
                    timeStamps[i][j] = realTime;
                }
            }
            // Chunk length is derived from the first rendition's duration, which the check above
            // has matched against the others.
            double minDuration = calculateChunkDuration(
                    segments[0].getDuration(), minChunkDuration);
            // now get common timestamps
            double[] commonTimes = getCommonTimeStamp(timeStamps, minDuration);
            // now split the file
            for (int i = 0; i < metaInfoList.size(); i++)
            {
                // Every rendition is cut at the same list of times.
                List<File> segmentList = segments[i].splitMp4(commonTimes);
                segments[i].close();
                for (int j = 0; j < segmentList.size(); j++)
                {
                    MediaMetaInfo metainfo = getMetaInfo(segmentList.get(j));
                    // Segment indexes are 1-based and restart for each source; fileId ties each
                    // segment back to its source entry.
                    metainfo.index = j + 1;
                    metainfo.fileId = metaInfoList.get(i).fileId;
                    returnlist.add(metainfo);
                }
            }
        } else if (fileTypes == flv)
        {
            // Minimum segment size for flv splitting: 2 MiB, i.e. 2,097,152 bytes.
            int minSegmentSize = 2 * 1024 * 1024;
            if (metaInfoList.size() == 1)
            {
                RandomAccessFile raf = new RandomAccessFile(
                        metaInfoList.get(0).file.getAbsolutePath(), "r");
                FlvHandler flvHandler = new FlvHandler(raf);
                if (!flvHandler.validateHeader())
                {
                    raf.close();
                    throw new Exception(metaInfoList.get(0).file
                            .getAbsolutePath()
                            + " is not a valid flv file");
                }
                List<File> segmentList = flvHandler.segmentVideo(
                        metaInfoList.get(0).file.getName(), minSegmentSize);
                for (int j = 0; j < segmentList.size(); j++)
                {
                    MediaMetaInfo metainfo = getMetaInfo(segmentList.get(j));
                    metainfo.index = j + 1;
                    metainfo.fileId = metaInfoList.get(0).fileId;
                    // Bitrate is recomputed from the segment's byte length, using long arithmetic
                    // before the division by duration: 3,000,000 bytes over 10.0 gives 3,000,000 *
                    // 8 / 1000 = 24000, then 2400.
                    metainfo.bitrate = (int) (metainfo.file.length() * 8 / 1000 / metainfo.duration);
                    returnlist.add(metainfo);
                }
                flvHandler.close();
            } else
            {
                String[] filenames = new String[metaInfoList.size()];
                for (int i = 0; i < metaInfoList.size(); i++)
                    filenames[i] = metaInfoList.get(i).file.getAbsolutePath();
                // With several renditions, SegmentABRVideos does the splitting for all of them
                // together, and its lists are matched to metaInfoList by position.
                List<List<File>> segmentLists = FlvHandler
                        .SegmentABRVideos(filenames, minSegmentSize);
                for (int i = 0; i < segmentLists.size(); i++)
                {
                    List<File> segmentlist = segmentLists.get(i);
                    for (int j = 0; j < segmentlist.size(); j++)
                    {
                        MediaMetaInfo metainfo = getMetaInfo(segmentlist.get(j));
                        metainfo.index = j + 1;
                        metainfo.fileId = metaInfoList.get(i).fileId;
                        metainfo.bitrate = (int) (metainfo.file.length() * 8 / 1000 / metainfo.duration);
                        returnlist.add(metainfo);
                    }
                }
            }
        }
        return returnlist;
    }

    /**
     * Raises the requested chunk length by one until the duration yields at most 100 chunks, then
     * caps it at 120. Example: a duration of 3600 with a minimum of 30 gives 120 chunks, so the
     * loop stops at 36 (3600 / 36 = 100) and returns 36.
     */
    private static double calculateChunkDuration(double duration,
            int minChunkDuration)
    {
        int maxChunkDuration = 120;
        int maxChunkNumber = 100;
        int chunkNumber = (int) (duration / minChunkDuration);
        while (chunkNumber > maxChunkNumber)
        {
            minChunkDuration++;
            chunkNumber = (int) (duration / minChunkDuration);
        }
        return Math.min(minChunkDuration, maxChunkDuration);
    }

    /**
     * Classifies a file by its extension and its first four bytes. The extensions m4v, mkv and f4v
     * always mean mp4, and mp4 means mp4 unless the header matches the flv signature value. A file
     * whose header matches that value, or whose extension is flv, is flv, so clip.mp4 starting
     * with the signature is reported as flv. A path with no usable dot, an unmatched extension or
     * an I/O error gives 0.
     */
    private static int getFileType(File mediaFile)
    {
        RandomAccessFile raf = null;
        try
        {
            int suffixIndex = mediaFile.getAbsolutePath().lastIndexOf(".");
            if (suffixIndex <= 0)
            {
                return 0;
            } else
            {
                String suffix = mediaFile.getAbsolutePath().substring(
                        suffixIndex + 1);
                raf = new RandomAccessFile(mediaFile.getAbsolutePath(), "r");
                byte[] headerBytes = new byte[4];
                raf.read(headerBytes);
                // The mask keeps the top three bytes of the int read from the header for the
                // signature comparison.
                int headerInt = FlvUtil.getInt(headerBytes, 0) & 0xFFFFFF00;
                if ((suffix.toLowerCase().equals("mp4") && headerInt != 0x464c5600)
                        || suffix.toLowerCase().equals("m4v")
                        || suffix.toLowerCase().equals("mkv")
                        || suffix.toLowerCase().equals("f4v"))
                    return mp4;
                else if (suffix.toLowerCase().equals("flv")
                        || headerInt == 0x464c5600)
                {
                    return flv;
                } else
                    return 0;
            }
        } catch (IOException ioe)
        {
            logger.error(ioe.getMessage(), ioe);
        } finally
        {
            // Close failures are ignored so that they cannot replace the result already chosen.
            try
            {
                if (raf != null)
                    raf.close();
            } catch (IOException io)
            {
            }
        }
        return 0;
    }

    /**
     * Keeps the first rendition's keyframe times that appear, by exact double equality, in every
     * other rendition, then thins them into cut points. The first common time is the first cut.
     * The next cut is the first common time more than 5 past it, and each later cut is the first
     * more than minDuration past the previous cut. Example: common times 0, 2, 4, 6, 8, 40, 70
     * with minDuration 30 give 0, 6, 40, since 70 − 40 is not more than 30.
     */
    private static double[] getCommonTimeStamp(double[][] timeStamps,
            double minDuration)
    {
        List<Double> mergedList = new ArrayList<Double>();
        List<Double> returnList = new ArrayList<Double>();
        double chunkDuration = 5.0;
        for (int i = 0; i < timeStamps[0].length; i++)
        {
            double commontime = timeStamps[0][i];
            boolean foundAll = true;
            for (int j = 1; j < timeStamps.length; j++)
            {
                boolean found = false;
                for (int k = 0; k < timeStamps[j].length; k++)
                {
                    if (timeStamps[j][k] == commontime)
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    foundAll = false;
                    logger.debug("This is not common: " + commontime);
                    break;
                }
            }
            if (foundAll)
            {
                logger.debug("Common timestamp: " + commontime);
                mergedList.add(commontime);
            }
        }
        returnList.add(mergedList.get(0));
        for (int i = 0; i < mergedList.size(); i++)
        {
            for (int j = i + 1; j < mergedList.size(); j++)
            {
                if (mergedList.get(j) - mergedList.get(i) > chunkDuration)
                {
                    returnList.add(mergedList.get(j));
                    chunkDuration = minDuration;
                    // The outer increment brings i to j, so the next cut is measured from this one.
                    i = j - 1;
                    break;
                }
            }
        }

        double[] finalList = new double[returnList.size()];
        for (int i = 0; i < returnList.size(); i++)
        {
            finalList[i] = returnList.get(i);
            logger.debug("Chunk Offset: " + finalList[i]);
        }
        return finalList;

    }

    /**
     * Command-line entry point: loads log4j settings from test.properties in the working directory
     * and reads metadata for each path argument. Files that return null are dropped, and the rest
     * are segmented with a minimum chunk of 30; the returned list is discarded.
     */
    public static void main(String args[])
    {
        PropertyConfigurator.configure(new File(".").getAbsoluteFile()
                + File.separator + "test.properties");
        try
        {
            if (args.length == 0)
                return;
            ArrayList<MediaMetaInfo> list = new ArrayList<MediaMetaInfo>();
            for (int i = 0; i < args.length; i++)
            {
                File file = new File(args[i]);
                MediaMetaInfo info = getMetaInfo(file);
                if (info != null)
                    list.add(info);
            }
            segmentVideo(list, 30);
        } catch (Exception exp)
        {
            logger.error(exp.getMessage(), exp);
        }

    }

}
