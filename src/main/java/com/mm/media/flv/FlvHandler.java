/*
 * Reads FLV files through one RandomAccessFile and cuts them into standalone FLV segments that
 * each begin at a video key frame. parse walks the tags with readTag, which records the offset and
 * timestamp of each key-frame video tag in two parallel lists and decodes the onMetaData script
 * tag into the numeric fields through getObjectData and readObjectValue. The segmenting methods
 * first copy the first H.264 and AAC tags, then call parse, then have createSegment write a
 * header, a new metadata tag with a keyframes table, those codec tags and the raw source bytes.
 * For several renditions, SegmentABRVideos intersects their key-frame timestamps so that every
 * file is cut at the same instants. The reading methods all move one shared file pointer, and the
 * list-based methods need parse to have run first.
 */
package com.mm.media.flv;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An instance works on one open file; each reading call seeks the shared pointer and leaves it
 * wherever it stopped.
 */
public class FlvHandler {

	private static Logger logger = Logger.getLogger(FlvHandler.class);

	/**
	 * Set when readObjectValue meets an object property named keyframes.
	 */
	private boolean keyFramesPresent;
	/**
	 * Filled from onMetaData numbers while tags are read: duration in milliseconds rounded down,
	 * the rest rounded up, and 0 when never read. Segments get their own duration and datasize,
	 * and width, height and videodatarate are written only when above 0.
	 */
	private int width = 0, height = 0, videodatarate = 0, duration = 0,
			datasize = 0;
	/**
	 * Read the same way; the codec ids, frameRate and audioDataRate go into segment metadata only
	 * when above 0.
	 */
	private int videoCodecId = 0, frameRate = 0, audioCodecId = 0,
			videoSize = 0, audioSize = 0, audioDataRate = 0;
	
	/**
	 * Offset of the first byte of each key-frame video tag, in file order; null until parse
	 * creates it, and readTag adds to it whenever it exists.
	 */
	private ArrayList<Long> tagOffsets;
	/**
	 * Millisecond timestamp of the key frame at the same index of tagOffsets; the two lists grow
	 * together.
	 */
	private ArrayList<Integer> tagTimeStamps;
	private RandomAccessFile raf = null;

	public RandomAccessFile getFile()
	{
		return this.raf;
	}

	/**
	 * Reads nothing yet; close() later closes the given file.
	 */
	public FlvHandler(RandomAccessFile raf) {
		this.raf = raf;
	}

	/**
	 * A failure to close is only logged at debug level, so callers never see it.
	 */
	public void close() {

		try {
			raf.close();
		} catch (IOException ioe) {
			logger.debug(ioe.getMessage(), ioe);
		}

	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getVideoDataRate() {
		return this.videodatarate;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getDataSize() {
		return this.datasize;
	}

	public int getFramerate() {

		return this.frameRate;
	}

	public boolean getKeyFramesPresent() {

		return this.keyFramesPresent;
	}

	/**
	 * The 9-byte FLV header (signature, version 1, flags 0x05 for audio plus video, header length
	 * 9) and a zero 4-byte previous-tag-size, 13 bytes; a new array is built on each call.
	 */
	public static byte[] getHeader() {
		byte[] header = { 0x46, 0x4c, 0x56, 0x01, 0x05, 0x00, 0x00, 0x00, 0x09,
				0x00, 0x00, 0x00, 0x00 };
		return header;
	}

	/**
	 * A file shorter than four bytes leaves zeros in the buffer and fails the check; the pointer
	 * is left at 0.
	 */
	public boolean validateHeader() throws IOException {
		raf.seek(0);
		byte[] header = new byte[4];
		raf.read(header);
		raf.seek(0);
		if (header[0] != 0x46)
			return false;
		if (header[1] != 0x4c)
			return false;
		if (header[2] != 0x56)
			return false;
		if (header[3] != 0x01)
			return false;
		return true;
	}

	/**
	 * The lists are rebuilt on each call, so parsing twice does not double them; with no file they
	 * stay empty. An IOException ends the walk, keeping the entries read so far.
	 */
	public void parse()
	{
		tagOffsets = new ArrayList<Long>();
		tagTimeStamps = new ArrayList<Integer>();
		if(raf == null )
		{
			return;
		}
		try
		{
			raf.seek(0);
			readHeader();
			while(raf.getFilePointer() < raf.length())
			{
				readTag();
			}
		}
		catch(IOException ioe)
		{
			logger.debug(ioe.getMessage(), ioe);
		}
	}
	
	/**
	 * Only the first video tag is examined: its bytes, from tag header through trailing
	 * previous-tag-size, come back when its codec id is 7 (AVC), and null otherwise. readTag may
	 * add key frames to existing lists here; the segmenting callers call parse afterwards, which
	 * rebuilds them.
	 */
	public byte[] getFirstTagForH264()
	throws IOException
	{
		boolean foundTag = false;
		raf.seek(0);
		int position = readHeader();
		raf.seek(position );
		while(raf.getFilePointer() < raf.length() && !foundTag )
		{

			int tag = readTag();
			logger.debug("getFirstTagForH264: reading next tag "+tag);
			if( tag == 9)
			{
				foundTag = true;
				// The pointer is at the next tag, so the four bytes before it hold this tag's
				// previous-tag-size, 11 plus the data size; adding 4 covers the size field.
				// Example: 30 data bytes give 41, so 45 bytes are read back from the tag's start.
				raf.seek(raf.getFilePointer()-4);
				int tagSize = readInt(raf)+4;
				// Under 12 there is no byte at index 11, the first data byte; more than the
				// pointer would seek before the file start.
				if(tagSize < 12 || tagSize > raf.getFilePointer())
					throw new IOException("Invalid tag size "+tagSize);
				byte data[] = new byte[tagSize];
				raf.seek(raf.getFilePointer()-tagSize);
				raf.read(data);
				logger.debug("getFirstTagForH264: found video tag, codec is "+data[11] );
				if( (data[11] & 0xf) == 7)
					return data;
				else
					return null;
			}

		}
		return null;
	}

	/**
	 * Same scan for the first audio tag, kept only when the high nibble of its first data byte is
	 * 0xA (AAC).
	 */
	public byte[] getFirstTagsForAAC()
	throws IOException
	{
		boolean foundTag = false;
		raf.seek(0);
		int position = readHeader();
		raf.seek(position );
		while(raf.getFilePointer() < raf.length() && !foundTag )
		{

			int tag = readTag();
			logger.debug("getFirstTagsForAAC: reading next tag "+tag);
			if( tag == 8)
			{
				foundTag = true;
				raf.seek(raf.getFilePointer()-4);
				int tagSize = readInt(raf)+4;
				if(tagSize < 12 || tagSize > raf.getFilePointer())
					throw new IOException("Invalid tag size "+tagSize);
				byte data[] = new byte[tagSize];
				raf.seek(raf.getFilePointer()-tagSize);
				raf.read(data);
				logger.debug("getFirstTagsForAAC: found audio tag, codec is "+data[11] );
				if( (data[11] & 0xf0) != 0xa0)
					return null;
				logger.debug("getFirstTagsForAAC: audio data length is "+data.length);
				return data;
			}

		}
		return null;
	}


	/**
	 * Logs the byte at each recorded key-frame offset, which is the tag type 9 when the offsets
	 * are right; needs parse first and changes nothing.
	 */
	public void verifyKeyFrames()
	{
		try
		{
			if(tagOffsets == null || tagOffsets.size() < 1)
			{
				logger.debug("verifyKeyFrames, tagOffset is empty");
				return;
			}
			for(int i=0;i<tagOffsets.size();i++)
			{
				long offset = tagOffsets.get(i);
				raf.seek(offset);
				logger.debug("VerifyKeyFrames: offset="+offset+" data="+raf.readByte());
			}
		}
		catch(IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Copies the file to fout tag by tag, growing every script tag by the table from
	 * createKeyFramesTable, so parse must have run. Table positions are parsed offsets plus the
	 * table length, exactly how far the media after the grown tag moves.
	 */
	public void copyKeyFrame(FileOutputStream fout)
	throws IOException
	{
		raf.seek(0);
		int position = readHeader();
		byte data[] = new byte[position];
		raf.seek(0);
		raf.read(data);
		fout.write(data);
		while(raf.getFilePointer() < raf.length())
		{
			int tag = readTag();
			raf.seek(raf.getFilePointer()-4);
			// Only the low 24 bits of the stored size are kept before adding the 4 size bytes.
			int tagSize = ( readInt(raf) & 0x00FFFFFF)+4;
			if(tagSize > raf.getFilePointer())
				throw new IOException("Invalid tag size "+tagSize);
			data = new byte[tagSize];
			raf.seek(raf.getFilePointer()-tagSize);
			raf.read(data);
			if(tag == 18 )
			{
				byte[] keyFrames = createKeyFramesTable();
				// The first int is the type byte over a 24-bit data size; the size grows by the
				// table and type 0x12 is put back. Example: 300 data bytes and a 150-byte table
				// give 0x120001C2.
				int size = FlvUtil.getInt(data, 0);
				size &= 0x00FFFFFF;
				size += keyFrames.length;
				size |= 0x12000000;
				FlvUtil.writeInt(data, 0, size);
				// The last 7 bytes are the 3-byte object end marker plus the 4-byte
				// previous-tag-size, so the keyframes table is spliced in before them and the
				// previous-tag-size is written for the grown tag.
				fout.write(data, 0, data.length-7);
				fout.write(keyFrames);
				fout.write(data, data.length-7, 3);
				byte[] tagSizeData = new byte[4];
				// New previous-tag-size: grown data size plus the 11-byte header.
				FlvUtil.writeInt(tagSizeData, 0, (size & 0x00FFFFFF)+11);
				fout.write(tagSizeData);
			}
			else
				fout.write(data);
			data = null;
		}
	}

	/**
	 * Picks cut timestamps from this file's key frames: a key frame qualifies once the bytes since
	 * the last cut exceed minSegmentSize (a quarter of it while tagOffsetIndex is 0) and is kept
	 * only if its timestamp is in mergedTimeStamps, which must be ascending because mergedIndex
	 * only moves forward. Null when nothing is picked or on IOException.
	 */
	public int[] getSegmentKeyIndex(int minSegmentSize, int[] mergedTimeStamps )
	{

		long startOffset = 0;
		int tagOffsetIndex = 0;
		int mergedIndex = 0;
		ArrayList<Integer> list = new ArrayList<Integer>();
		try
		{
			getFirstTagForH264();
			getFirstTagsForAAC();
			// parse rebuilds the lists after the two scans have walked the file.
			parse();
			while(tagOffsetIndex<tagOffsets.size()-1)
			{
				int curTimeStamp = 0;
				int segmentSize = 0;
				for(int k=tagOffsetIndex;k<tagOffsets.size();k++)
				{
					curTimeStamp = tagTimeStamps.get(k);
					segmentSize = (int)(this.tagOffsets.get(k)-startOffset);
					
					// Example with minSegmentSize 1000 and key frames at offsets 0, 300, 700, 1200
					// (timestamps 0, 1000, 2000, 3000, all merged): 300 beats the first limit of
					// 250, so 1000 is picked and counting restarts at 300; 900 bytes to the last
					// key frame never exceed 1000, giving [1000].
					if(  (segmentSize > minSegmentSize) ||
						(tagOffsetIndex == 0  && segmentSize > (minSegmentSize/4)))
					{
						// The search moves here even without a match; later key frames lie further
						// on, so they stay candidates until one's timestamp is merged.
						tagOffsetIndex = k;
						
						while( mergedIndex<mergedTimeStamps.length && (mergedTimeStamps[mergedIndex]<curTimeStamp) )mergedIndex++;
						
						if(mergedIndex<mergedTimeStamps.length )
						{
							if( mergedTimeStamps[mergedIndex]==curTimeStamp )
							{
								list.add(tagTimeStamps.get(tagOffsetIndex));
								startOffset = this.tagOffsets.get(tagOffsetIndex);
								break;
							}
						}
					}
					// Reaching the last key frame ends the outer loop, picked or not.
					if(k==tagOffsets.size()-1)
						tagOffsetIndex = k;
				}
			}
			if(list.size() <= 0)
				return null;
			int[] rtn = new int[list.size()];
			for(int i=0;i<list.size();i++)
			{
				rtn[i] = list.get(i);
			}
			return rtn;
		}
		catch(IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
			return null;
		}
		
		
	}

	
	/**
	 * Cuts just before each key frame whose timestamp equals the next entry of segmentTimeStamps,
	 * and after the last entry writes the rest as a final segment. Entries are matched in order,
	 * so an entry that is not a key-frame timestamp of this file stops all later cuts and the
	 * final segment. On IOException the files written so far are returned.
	 */
	public List<File> segmentVideo(String fileName, int[] segmentTimeStamps)
	{
		int segmentIndex = 0;
		long startOffset = 0;
		int tagOffsetIndex=0,startDuration = 0;
		int timeStampIndex = 0;
		ArrayList<File> list = new ArrayList<File>();
		try
		{
			byte[] firstH264Tag = getFirstTagForH264();
			byte[] firstAACTag = getFirstTagsForAAC();
			parse();
			// Without a cut point shared by all renditions the whole file is one segment.
			if(segmentTimeStamps == null && tagOffsets.size() > 0)
				list.add(createSegment(fileName, segmentIndex, 0, tagOffsets.size()-1,
						(int)raf.length(), duration, firstH264Tag, firstAACTag));
			for( int j=0; segmentTimeStamps != null && j<tagTimeStamps.size();j++)
			{
				int curTimeStamp = tagTimeStamps.get(j);
				if(curTimeStamp == segmentTimeStamps[timeStampIndex] )
				{
					int segmentSize = 0;
					int segmentDuration = 0;
					segmentSize = (int)(this.tagOffsets.get(j)-startOffset);
					// Sizes and durations run from the previous cut; the first counts from byte 0
					// and time 0. Example: cuts at 4000 and 8000 in a 10000 ms file give 4000,
					// 4000 and 2000 ms in files _0, _1 and _2.
					segmentDuration = tagTimeStamps.get(j)-startDuration;
					startOffset = this.tagOffsets.get(j);
					startDuration = tagTimeStamps.get(j);
					// Key frame j starts the next segment.
					int endIndex = j-1;
					File file = createSegment(fileName, segmentIndex, tagOffsetIndex, endIndex,
							segmentSize, segmentDuration,firstH264Tag, firstAACTag);
					list.add(file);
					segmentIndex++;
					tagOffsetIndex = j;
					if(timeStampIndex == segmentTimeStamps.length -1 )
					{
						segmentSize = (int)(raf.length()-startOffset);
						segmentDuration = duration - startDuration;
						endIndex = tagOffsets.size()-1;
						file = createSegment(fileName, segmentIndex, tagOffsetIndex, endIndex,
								segmentSize, segmentDuration,firstH264Tag, firstAACTag);
						list.add(file);
						segmentIndex++;
						break;
					}
					timeStampIndex++;
				}
			}
		}
		catch(IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
		}
		
		return list;
	}

	/**
	 * Each segment runs from a key frame to the first later one at which the bytes since its start
	 * exceed minSegmentSize (a quarter of it while tagOffsetIndex is 0); the last key frame always
	 * closes a final segment that reaches the end of the file. With fewer than two key frames
	 * nothing is written.
	 */
	public List<File> segmentVideo(String fileName, int minSegmentSize)
	{
		int segmentIndex = 0;
		long startOffset = 0;
		int tagOffsetIndex=0,startDuration = 0;
		ArrayList<File> list = new ArrayList<File>();
		try
		{
			byte[] firstH264Tag = getFirstTagForH264();
			byte[] firstAACTag = getFirstTagsForAAC();
			parse();
			while(tagOffsetIndex<tagOffsets.size()-1)
			{
				int segmentSize = 0;
				int segmentDuration = 0;
				for(int k=tagOffsetIndex;k<tagOffsets.size();k++)
				{
					segmentSize = (int)(this.tagOffsets.get(k)-startOffset);
					segmentDuration = tagTimeStamps.get(k)-startDuration;
					// At the last key frame, size and duration stretch to the end of the file and
					// the metadata duration.
					if(k==tagOffsets.size()-1)
					{
						segmentSize = (int)(raf.length()-startOffset);
						segmentDuration = duration - startDuration;
					}
					// Example with minSegmentSize 1000, key frames at 100, 600, 1300, 1800 and a
					// 2500-byte file: 600 beats 250, giving a segment of key frame 0; then 700
					// stays under 1000 and the last key frame closes a 1900-byte segment of key
					// frames 1 to 3.
					if(  (segmentSize > minSegmentSize) ||
							(tagOffsetIndex == 0  && segmentSize > (minSegmentSize/4)) ||
							k==tagOffsets.size()-1)
					{
						int endIndex = k;
						// The key frame that crossed the threshold starts the next segment, except
						// the last, which stays in this one.
						if(k!=tagOffsets.size()-1)
							endIndex = k-1;
						File file = createSegment(fileName, segmentIndex, tagOffsetIndex, endIndex,
								segmentSize, segmentDuration,firstH264Tag, firstAACTag);
						list.add(file);
						tagOffsetIndex = k;
						startOffset = this.tagOffsets.get(k);
						startDuration = tagTimeStamps.get(k);
						segmentIndex++;
						break;
					}
				}
			}
		}
		catch(IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
		}
		
		return list;
	}
	
	/**
	 * Writes name with its extension replaced by _segmentIndex.flv, so name must contain a '.'.
	 * Layout: FLV header, a fresh metadata tag, the H.264 and AAC tags when given, then source
	 * bytes from key frame startIndex up to the key frame after endIndex, or to end of file after
	 * the last.
	 */
	private File createSegment(String name, int segmentIndex, int startIndex, int endIndex,
			int segmentSize, int segmentDuration, byte[] firstH264Tag, byte[] firstAACTag)
	throws IOException
	{
		logger.debug("createSegment "+name+" segmentIndex="+segmentIndex+" start="+startIndex+"end="+
				endIndex+" segementSize="+segmentSize+" duration="+segmentDuration);
		ArrayList<Long> offsets = new ArrayList<Long>();
		ArrayList<Integer> timeStamps = new ArrayList<Integer>();
		int h264TagOffset = 0;
		int aacTagOffset = 0;
		if(firstH264Tag!=null)
			h264TagOffset = firstH264Tag.length;
		if(firstAACTag!=null)
			aacTagOffset = firstAACTag.length;
		for(int i=startIndex; i<=endIndex; i++)
		{
			// Offsets are taken from where the segment starts in the source and moved past the FLV
			// header and the copied H.264 and AAC header tags written in front of the media;
			// writeMetadataTag then adds the size of the metadata tag.
			offsets.add(this.tagOffsets.get(i)-this.tagOffsets.get(startIndex)
					+getHeader().length+h264TagOffset+aacTagOffset);
			timeStamps.add(this.tagTimeStamps.get(i));
		}
		FileOutputStream fs = null;
		try
		{
			File file = new File(name.substring(0, name.lastIndexOf('.'))+"_"+segmentIndex+".flv");
			fs = new FileOutputStream(file);
			DataOutputStream ds = new DataOutputStream(fs);
			ds.write(getHeader());
			writeMetadataTag(ds, offsets, timeStamps, segmentSize, segmentDuration);
			if(firstH264Tag != null)
				ds.write(firstH264Tag);
			if(firstAACTag != null)
				ds.write(firstAACTag);
			// Copied in chunks of at most 256 bytes, each read capped at endOffset.
			byte[] data = new byte[256];
			long startOffset = this.tagOffsets.get(startIndex);
			long endOffset = startOffset;
			if(endIndex == this.tagOffsets.size()-1)
				endOffset = this.raf.length();
			else
				endOffset = this.tagOffsets.get(endIndex+1);
			this.raf.seek(startOffset);
			while(startOffset < endOffset)
			{
				int read = (int)(Math.min(256, endOffset-startOffset));
				read = this.raf.read(data, 0, read);
				fs.write(data, 0, read);
				startOffset += read;
			}
			fs.close();
			return file;
		}
		catch(IOException ioe)
		{
			logger.error(ioe.getMessage(), ioe);
			// The half-written segment is closed and left out: the caller stops segmenting.
			if(fs != null)
				fs.close();
			throw ioe;
		}
	}


	/**
	 * Writes an onMetaData script tag: 11-byte tag header, the name as an AMF0 string, an ECMA
	 * array of number properties plus the keyframes table, an end marker and the
	 * previous-tag-size. duration, lasttimestamp, datasize and canSeekToEnd are always written;
	 * the array count written is 12 whatever the number of entries.
	 */
	private void writeMetadataTag(DataOutputStream ds, List<Long> offsets, List<Integer> timeStamps, int segmentSize, int segmentDuration)
	throws IOException
	{
		byte[] widthData = null;
		byte[] heightData = null;
		byte[] videoRateData =  null;
		byte[] durationData = null;
		byte[] sizeData = null;
		byte[] lastTimeStampData = null;
		byte[] canSeekToEndData = null;
		byte[] videoCodecIdData = null;
		byte[] audioCodecIdData = null;
		byte[] frameRateData = null;
		byte[] audioSizeData = null;
		byte[] videoSizeData = null;
		byte[] audioRateData = null;
		if(this.width > 0)
			widthData  = createObject("width", this.width );
		if(this.height > 0)
			heightData  = createObject("height", this.height );
		if(this.videodatarate > 0)
			videoRateData  = createObject("videodatarate", this.videodatarate );
		if(this.videoCodecId > 0)
			videoCodecIdData  = createObject("videocodecid", this.videoCodecId );
		if(this.audioCodecId > 0)
			audioCodecIdData  = createObject("audiocodecid", this.audioCodecId );
		if(this.frameRate >0)
			frameRateData  = createObject("framerate", this.frameRate );
		if(this.audioDataRate >0)
			audioRateData  = createObject("audiodatarate", this.audioDataRate );
		// Seconds; lasttimestamp adds the first key frame's time, so 4000 and 4000 ms give 8.0.
		// timeStamps must not be empty.
		durationData  = createObject("duration", (segmentDuration/1000.0) );
		lastTimeStampData = createObject("lasttimestamp", (timeStamps.get(0)+segmentDuration)/1000.0 );
		sizeData  = createObject("datasize", segmentSize );
		canSeekToEndData  = createObject("canSeekToEnd", 1 );
		// 18 bytes are the string marker, 2-byte length, 10 name bytes, array marker and 4-byte
		// count; 3 more close the array. The table is added later, inside createKeyFramesTable.
		int tagSize = 18+(widthData==null?0:widthData.length) +(heightData==null?0:heightData.length) +
		(videoRateData==null?0:videoRateData.length)+(durationData==null?0:durationData.length) +(sizeData==null?0:sizeData.length)+(canSeekToEndData==null?0:canSeekToEndData.length) +
		(lastTimeStampData==null?0:lastTimeStampData.length)+(videoCodecIdData==null?0:videoCodecIdData.length) +
		(audioCodecIdData==null?0:audioCodecIdData.length)+(frameRateData==null?0:frameRateData.length) +
		(videoSizeData==null?0:videoSizeData.length)+(audioSizeData==null?0:audioSizeData.length) +
		(audioRateData==null?0:audioRateData.length)+3;
		// Media moves past this tag's 11-byte header, its 4-byte previous-tag-size and its data so
		// far; createKeyFramesTable adds its own length.
		int offsetIncrement = tagSize+4+11;
		for(int i=0;i<offsets.size();i++)
		{
			long val = offsets.get(i)+offsetIncrement;
			offsets.set(i, val);
		}
		byte[] indexBytes = createKeyFramesTable(offsets, timeStamps);
		tagSize += indexBytes.length;
		tagSize &= 0x00FFFFFF;
		tagSize |= 0x12000000;
		ds.writeInt(tagSize);
		// Zero timestamp with extended byte, then three zero stream-id bytes.
		ds.writeInt(0);
		ds.writeByte(0);
		ds.writeByte(0);
		ds.writeByte(0);
		String name = "onMetaData";
		ds.writeByte(2);
		ds.writeShort(name.length());
		ds.write(name.getBytes(), 0, name.length());
		ds.writeByte(8);
		ds.writeInt(12);

		if(durationData!=null)
			ds.write(durationData);
		if(lastTimeStampData!=null)
			ds.write(lastTimeStampData);
		if(sizeData!=null)
			ds.write(sizeData);
		if(widthData!=null)
			ds.write(widthData);
		if(heightData!=null)
			ds.write(heightData);
		if(videoRateData!=null)
			ds.write(videoRateData);
		if(videoCodecIdData!=null)
			ds.write(videoCodecIdData);
		if(canSeekToEndData!=null)
			ds.write(canSeekToEndData);
		if(audioCodecIdData!=null)
			ds.write(audioCodecIdData);
		if(frameRateData!=null)
			ds.write(frameRateData);
		if(audioSizeData!=null)
			ds.write(audioSizeData);
		if(videoSizeData!=null)
			ds.write(videoSizeData);
		if(audioRateData != null)
			ds.write(audioRateData);
		ds.write(indexBytes);
		ds.writeByte(0);
		ds.writeByte(0);
		// 00 00 09 closes the ECMA array.
		ds.writeByte(9);
		tagSize &= 0x00FFFFFF;
		// Previous-tag-size: data size plus the 11-byte header.
		ds.writeInt(tagSize+11);
	}

	public byte[] createKeyFramesTable()
	throws IOException
	{
		return createKeyFramesTable(this.tagOffsets, this.tagTimeStamps);
	}
	
	/**
	 * One AMF0 number property: 2-byte name length, name bytes, type 0, then the double's raw
	 * bits, 11 plus the name length in all. Null or empty names give null, which writeMetadataTag
	 * skips.
	 */
	private byte[] createObject(String name , double value )
	throws IOException
	{
		if(name == null || name.length()==0 )
			return null;
		byte[] data = new byte[11+name.length()];
		FlvUtil.writeShort(data, 0, (short)name.length() );
		System.arraycopy( name.getBytes(), 0, data, 2, name.length());
		//type of double value
		data[name.length()+2] = 0;
		long writeValue = Double.doubleToRawLongBits(value);
		FlvUtil.writeLong(data, name.length()+3, writeValue);
		return data;
	}
	
	/**
	 * Builds hasMetadata and hasKeyframes (both true), then a keyframes object of strict arrays
	 * filepositions and times, closed by 00 00 09. Each position is the given offset plus this
	 * table's length, since the table sits before the media; times go from milliseconds to
	 * seconds.
	 */
	private byte[] createKeyFramesTable(List<Long> offsets, List<Integer> timeStamps)
	throws IOException
	{
		int tagCount = offsets.size();
		int dataOffset = 0;
		// 78 fixed bytes: hasMetadata 15, hasKeyframes 16, keyframes name and marker 12,
		// filepositions name, marker and count 20, times likewise 12, end marker 3; each key frame
		// adds 9 bytes to each array, so two give 114.
		int tableSize = 78 + (18*tagCount);
		byte[] data = new byte[tableSize];

		String name = "hasMetadata";
		System.arraycopy( name.getBytes(), 0, data, 2, name.length());
		data[0] = (byte)((name.length()>>8)&0xff);
		data[1] = (byte)(name.length()&0xff);
		dataOffset += 2 + name.length();
		data[dataOffset++] = 1;
		data[dataOffset++] = 0x01;

		name = "hasKeyframes";
		System.arraycopy( name.getBytes(), 0, data, dataOffset+2, name.length());
		data[dataOffset] = (byte)((name.length()>>8)&0xff);
		data[dataOffset+1] = (byte)(name.length()&0xff);
		dataOffset += 2 + name.length();
		data[dataOffset++] = 1;
		data[dataOffset++] = 0x01;

		name = "keyframes";
		System.arraycopy( name.getBytes(), 0, data, dataOffset+2, name.length());
		data[dataOffset] = (byte)((name.length()>>8)&0xff);
		data[dataOffset+1] = (byte)(name.length()&0xff);
		dataOffset += 2 + name.length();
		data[dataOffset++] = 3;

		name = "filepositions";
		System.arraycopy( name.getBytes(), 0, data, dataOffset+2, name.length());
		data[dataOffset] = (byte)((name.length()>>8)&0xff);
		data[dataOffset+1] = (byte)(name.length()&0xff);
		dataOffset += 2 + name.length();
		// Strict array marker and count; each element is a number marker and 8 bytes.
		data[dataOffset++] = 10;
		FlvUtil.writeInt(data, dataOffset, tagCount);
		dataOffset += 4;

		for(int i=0;i<tagCount;i++)
		{
			double d = offsets.get(i)+tableSize;
			data[dataOffset++] = 0;
			FlvUtil.writeLong(data, dataOffset, Double.doubleToRawLongBits(d));
			dataOffset += 8;
		}

		name = "times";
		System.arraycopy( name.getBytes(), 0, data, dataOffset+2, name.length());
		data[dataOffset] = (byte)((name.length()>>8)&0xff);
		data[dataOffset+1] = (byte)(name.length()&0xff);
		dataOffset += 2 + name.length();
		data[dataOffset++] = 10;
		FlvUtil.writeInt(data, dataOffset, tagCount);
		dataOffset += 4;

		for(int i=0;i<tagCount;i++)
		{
			double d = timeStamps.get(i)/1000.0;
			data[dataOffset++] = 0;
			FlvUtil.writeLong(data, dataOffset, Double.doubleToRawLongBits(d));
			dataOffset += 8;
		}
		// object end marker
		data[dataOffset++] = 0;
		data[dataOffset++] = 0;
		data[dataOffset] = 9;

		logger.debug("Reading the data back again");
		// getObjectData reads only the leading hasMetadata boolean, so no field changes.
		getObjectData(data,0);
		logger.debug("Done reading the data back again");

		return data;
	}
	/**
	 * The 4-byte value at byte 5 is the header length; adding 4 skips the first previous-tag-size,
	 * so the usual 9 gives 13, where the pointer is left.
	 */
	private int readHeader()
	throws IOException
	{
		raf.seek(5);
		int position = readInt(raf);
		logger.debug("readHeader position is "+position);
		raf.seek(position+4);
		return position+4;
	}

	/**
	 * Reads the 11-byte tag header (type, 24-bit size, 24-bit timestamp, extended byte ignored) by
	 * reading each field as a 4-byte int starting one byte back and masking its low 24 bits.
	 * Key-frame video tags are recorded, script tags decoded into the fields, and the pointer left
	 * at the next tag.
	 */
	private int readTag()
	throws IOException
	{
		long tagStart = raf.getFilePointer();
		byte tag = (byte)raf.read();
		raf.seek(raf.getFilePointer()-1);
		int tagSize = readInt(raf) & 0x00FFFFFF;
		raf.seek(raf.getFilePointer()-1);
		int timeStamp = readInt(raf) & 0x00FFFFFF;
		if( tag == 9)
		{
			// The pointer sits at the extended timestamp byte; 4 on is the first data byte, whose
			// high nibble is the frame type, 1 for key frames.
			raf.seek(raf.getFilePointer()+4);
			byte frameType = (byte)raf.read();
			// only key frames are indexed
			if((frameType & 0xf0) == 0x10)
			{
				if(this.tagOffsets != null)
					this.tagOffsets.add(tagStart);
				if(this.tagTimeStamps != null )
					this.tagTimeStamps.add(timeStamp);

			}
			
		}else if(tag == 18)
		{
			// Clamped to the bytes left, never below zero, so a cut-off last tag cannot overrun.
			long available = raf.length() - (raf.getFilePointer()+4);
			byte[] data = new byte[(int)Math.max(0, Math.min(tagSize, available))];
			raf.seek(raf.getFilePointer()+4);
			raf.read(data);
			// Offset 1 skips the AMF0 string marker, so onMetaData is read as the name and its
			// array value sets the fields.
			int localOffset = 1; 
			localOffset = this.getObjectData(data , localOffset);
		}
		// Header, data, then the 4-byte previous-tag-size.
		raf.seek(tagStart+4+11+tagSize);
		
		return tag;
	}

	/**
	 * Big-endian: bytes 00 00 00 09 give 9; bytes not read stay zero.
	 */
	private int readInt(RandomAccessFile raf)
	throws IOException
	{
		byte[] data = new byte[4];
		raf.read(data);
		int i=0;
		for(int j=0;j<4;j++)
		{
			i+=(0xff&data[j]);
			if(j<3)
				i <<= 8;
		}
		return i;
	}

	/**
	 * Reads one property, a 2-byte name length and one char per byte, then its value, returning
	 * the offset after it. A zero length returns the offset unchanged, which the object and array
	 * loops use to stop.
	 */
	public int getObjectData(byte[] data, int offset)
	throws IOException
	{
		int localOffset = offset;
		int strlen = FlvUtil.getShort(data, localOffset);
		if(strlen == 0)
			return localOffset;
		if(strlen < 0 || localOffset + 2 + strlen > data.length)
			throw new IOException("Invalid object name length "+strlen);
		localOffset += 2;
		String name = "";
		for(int i=0;i<strlen;i++)
			name += (char)data[(localOffset+i)];
		localOffset += strlen;
		localOffset = readObjectValue(data, localOffset, name);
		return localOffset;
	}

	/**
	 * Decodes one AMF0 value from its type marker and returns the offset after it; unknown markers
	 * consume only the marker byte.
	 */
	public int readObjectValue(byte[] data,int offset,String name)
	throws IOException
	{
		int localOffset = offset;
		if(localOffset < 0 || localOffset >= data.length)
			throw new IOException("Invalid object offset "+localOffset);
		int dataType = data[localOffset];
		localOffset++;
		int len = 0;
		switch(dataType)
		{
		case 0:
			long value = FlvUtil.getLong(data, localOffset);
			localOffset += 8;
			if(name.equals("duration"))
			{
				// Seconds to milliseconds rounded down: 12.3456 gives 12345.
				this.duration = (int)(Math.floor(Double.longBitsToDouble(value)*1000));
				logger.debug("duration is "+this.duration);
			}
			else if(name.equals("width"))
			{
				this.width = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("width is "+this.width);
			}
			else if(name.equals("height"))
			{
				this.height = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("height is "+this.height);
			}
			else if(name.equals("videodatarate"))
			{
				this.videodatarate = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("videodatarate is "+this.videodatarate);
			}
			else if(name.equals("datasize"))
			{
				this.datasize = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("datasize is "+this.datasize);
			}
			else if(name.equals("videocodecid"))
			{
				this.videoCodecId = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("videoCodecId is "+this.videoCodecId);
			}
			else if(name.equals("framerate"))
			{
				// Rounded up like the others: 29.97 becomes 30.
				this.frameRate = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("framerate is "+this.frameRate);
			}
			else if(name.equals("audiocodecid"))
			{
				this.audioCodecId = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("audiocodecid is "+this.audioCodecId);
			}
			else if(name.equals("audiosize"))
			{
				this.audioSize = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("audiosize is "+this.audioSize);
			}
			else if(name.equals("videosize"))
			{
				this.videoSize = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("videosize is "+this.videoSize);
			}
			else if(name.equals("audiodatarate"))
			{
				this.audioDataRate = (int)(Math.ceil(Double.longBitsToDouble(value)));
				logger.debug("audiodatarate is "+this.audioDataRate);
			}
			break;
		case 1:
			localOffset++;
			break;
		case 2:
			len = FlvUtil.getUnsignedShort(data, localOffset);
			localOffset += (len + 2);
			break;
		case 3:
			if(name.equals("keyframes"))
				keyFramesPresent = true;
			// The int read one byte back ends two bytes past localOffset, so its low 24 bits are
			// the next three bytes; 00 00 09 ends the object and is skipped. A nameless property
			// or an IOException from that read stops early.
			int stopMarker = FlvUtil.getInt(data, localOffset-1) & 0x00FFFFFF;
			while(stopMarker != 9 )
			{
				int newLocalOffset = getObjectData(data, localOffset);
				if(newLocalOffset == localOffset )
					return localOffset;
				localOffset = newLocalOffset;
				try
				{
					stopMarker = FlvUtil.getInt(data, localOffset-1) & 0x00FFFFFF;
				}
				catch( IOException ioe)
				{
					return localOffset;
				}
			}
			localOffset+=3;

			break;

		case 4:
			len = FlvUtil.getShort(data, localOffset);
			if(len < 0)
				throw new IOException("Invalid value length "+len);
			localOffset += (len + 2);
			break;

		case 7:
			localOffset += 2;
			break;

		case 8:
			// A 4-byte count, then properties up to the same 00 00 09 marker.
			int arraySize = FlvUtil.getInt(data, localOffset);
			localOffset += 4;
			int stopMarker2 = FlvUtil.getInt(data, localOffset-1) & 0x00FFFFFF;
			while(stopMarker2 != 9 )
			{
				int newLocalOffset = getObjectData(data, localOffset);
				if(newLocalOffset == localOffset )
					return localOffset;
				localOffset = newLocalOffset;
				try
				{
					stopMarker2 = FlvUtil.getInt(data, localOffset-1) & 0x00FFFFFF;
				}
				catch( IOException ioe)
				{
					return localOffset;
				}
			}
			localOffset+=3;
			break;

		case 10:
			// Values without names, each read under the array's name; each takes at least one
			// byte, hence the bound.
			arraySize = FlvUtil.getInt(data, localOffset);
			localOffset += 4;
			if(arraySize < 0 || arraySize > data.length - localOffset)
				throw new IOException("Invalid array size "+arraySize);
			int currentCount = 0;
			for(currentCount=0;currentCount<arraySize;currentCount++)
			{
				localOffset = readObjectValue(data, localOffset, name);
			}
			break;

		case 11:
			// Date: 8-byte number and 2-byte time zone.
			localOffset += 10;
			break;

		case 12:
			len = FlvUtil.getInt(data, localOffset);
			if(len < 0 || len > data.length - localOffset)
				throw new IOException("Invalid value length "+len);
			localOffset += (len + 4);
			break;
		}
		
		return localOffset;
	}

	
	
	/**
	 * Timestamps common to all files' key frames are merged, the first file picks cut points among
	 * them by size, and every file is cut there, so segment n of each file covers the same time.
	 * Returns one list per input in order, null for null input; a bad header throws, and with no
	 * cut found each file is one segment.
	 */
	public static List<List<File>> SegmentABRVideos(String[] fileNames, int minSegmentSize)
	throws Exception
	{
		if(fileNames != null)
		{
			int[] mergedTimeStamps = getMergedTimeStamps(fileNames);
			FlvHandler flvHandler = new FlvHandler(new RandomAccessFile(fileNames[0],"r"));
			if(flvHandler.validateHeader() == false )
				throw new Exception(fileNames[0]+" is not a valid flv file");
			int[] keyIndex = flvHandler.getSegmentKeyIndex(minSegmentSize, mergedTimeStamps);
			flvHandler.close();
			ArrayList<List<File>> list = new ArrayList<List<File>>();
			for(int i=0;i<fileNames.length;i++)
			{
				flvHandler = new FlvHandler(new RandomAccessFile(fileNames[i],"r"));
				if(flvHandler.validateHeader() == false)
					throw new Exception(fileNames[i]+" is not a valid flv file");
				list.add(flvHandler.segmentVideo(fileNames[i], keyIndex) );
				flvHandler.close();
			}
			return list;
		}
		return null;
	}

	/**
	 * The lists read by parse stay in memory after close for the merge.
	 */
	private static int[] getMergedTimeStamps(String[] fileNames)
		throws Exception
	{
		FlvHandler[] flvHandlers = new FlvHandler[fileNames.length];
		for(int i=0;i<fileNames.length;i++)
		{
			flvHandlers[i] = new FlvHandler(new RandomAccessFile(fileNames[i],"r"));
			if(flvHandlers[i].validateHeader()==false)
			{
				flvHandlers[i].close();
				throw new Exception(fileNames[i]+" is not a valid flv file");
			}
			flvHandlers[i].parse();
			// The merge needs only the key-frame timestamps that parse has read.
			flvHandlers[i].close();
		}
		return getMergedTimeStamps(flvHandlers);
	}
	
	 
	/**
	 * Returns timestamps present in every parsed handler's ascending key-frame list. Each round
	 * takes the largest current timestamp; if they differ, every cursor moves to its first
	 * timestamp at or above it, and the round counts only if all land on it. Example:
	 * [0,2000,4000] and [0,2100,4000] give [0,4000]. Stops when any list runs out.
	 */
	public static int[] getMergedTimeStamps(FlvHandler[] flvHandlersArray)
	{
		ArrayList<Integer> timeStampList = new ArrayList<Integer>();
		int[] timeIndex = new int[flvHandlersArray.length];
		for(int j=0;j<timeIndex.length;j++)
		{
			timeIndex[j] = 0;
		}
		boolean scan = true;
		while(scan)
		{
			int i=0;
			for(i=0;i<flvHandlersArray.length;i++)
			{
				if(timeIndex[i]>=flvHandlersArray[i].tagTimeStamps.size())
				{
					scan = false;
					break;
				}
			}
			if(!scan)
				break;
			int maxTimeStamp = 0;

			boolean maxAgreement = true;
			for(i=0;i<flvHandlersArray.length;i++)
			{
				List<Integer> tagTimeStamps = flvHandlersArray[i].tagTimeStamps;
				int currentTimeStamp = tagTimeStamps.get(timeIndex[i]);
				if(currentTimeStamp>maxTimeStamp)
				{
					// The first rendition sets the starting maximum; a larger timestamp in a later
					// one means they disagree.
					if(i != 0 )
						maxAgreement = false;
					maxTimeStamp = currentTimeStamp;
				}
				else if(currentTimeStamp < maxTimeStamp)
					maxAgreement = false;
			}

			if(!maxAgreement)
			{
				maxAgreement = true;
				for(i=0;i<flvHandlersArray.length;i++)
				{
					List<Integer> tagTimeStamps = flvHandlersArray[i].tagTimeStamps;
					int currentTimeStamp = tagTimeStamps.get(timeIndex[i]);
					while( currentTimeStamp <maxTimeStamp && (timeIndex[i]<tagTimeStamps.size()) )
					{
						timeIndex[i]++;
						if(timeIndex[i] < tagTimeStamps.size() )
							currentTimeStamp = tagTimeStamps.get(timeIndex[i]);
					}
					if(currentTimeStamp != maxTimeStamp)
						maxAgreement = false;
				}
			}

			if(maxAgreement)
			{
				timeStampList.add(maxTimeStamp);
			}
			// All cursors move on after a match; after a miss the next round starts where the
			// lagging renditions landed, so a timestamp they share is not skipped.
			for(i=0;maxAgreement && i<flvHandlersArray.length;i++)
			{
				timeIndex[i]++;
			}
		}
		
		int timeStampArray[] = new int[timeStampList.size()];
		for(int i=0;i<timeStampList.size();i++)
		{
			timeStampArray[i] = timeStampList.get(i);
			logger.debug("Merged list "+i+" : "+timeStampArray[i]);
		}

		return timeStampArray;
	}

	/**
	 * Exact hit gives that key frame's timestamp, otherwise the next one's: offsets 100, 600, 1300
	 * and offset 700 give the third; past the last, 0.
	 */
	public int getTimeStampForOffset(long offset)
	{
		int index = Collections.binarySearch(this.tagOffsets, offset);
		// A missed search gives -(insertion point)-1; the insertion point is the first key frame
		// after the offset.
		if(index < 0)
			index = -1*index-1;
		if(index < this.tagTimeStamps.size())
			return tagTimeStamps.get(index);
		return 0;
	}

	/**
	 * Same lookup by timestamp, relying on timestamps ascending in file order.
	 */
	public long getOffsetForTimeStamp(int timeStamp)
	{
		int index = Collections.binarySearch(this.tagTimeStamps, timeStamp);
		if(index < 0)
			index = -1*index-1;
		if(index < this.tagOffsets.size() )
			return this.tagOffsets.get(index);
		return 0;
	}
}
