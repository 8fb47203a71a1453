/*
 * Reads a compiled-help container from disk and serves or extracts its entries. open parses the
 * file header, walks the directory chunks and sorts each entry into fileEntries, directoryEntries
 * or one of four fixed internal entries, then reads the reset table and control data and sizes the
 * decoder window. writeEntry, writeHtmlEntry and readBlocks map an entry's offset and length onto
 * fixed-size compressed blocks, load each block with loadBlock and decode it through the shared
 * lzxDecoder. The decoder's frame index, blockBuffer and inTag are shared instance state, so init
 * must run before open, and reads run one at a time. Extraction writes under extractRoot, and when
 * a method builds the path itself through resolvePath it skips or refuses paths that resolve
 * outside that root.
 */
package zalverel.chm;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChmFile {
	/**
	 * Internal paths matched exactly in open; an entry with one of these paths is kept in the
	 * matching field instead of either entry list.
	 */
	public static final String SPANINFO = "::DataSpace/Storage/MSCompressed/SpanInfo";
	public static final String RESETTABLE = "::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	public static final String CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	public static final String CONTROLDATA = "::DataSpace/Storage/MSCompressed/ControlData";

	/**
	 * Set by cancel and cleared by init; the chunk and entry loops in open, getChapters and
	 * listDirectory stop at their next test once it is true.
	 */
	public boolean cancelled;
	/**
	 * Raw compressed bytes of the block last read by loadBlock; reused and only ever grown, so it
	 * can be longer than the current block.
	 */
	public byte[] blockBuffer;
	/**
	 * Set from init's encoding argument and forced to end in '/'; it prefixes extractRoot.
	 * getBaseDir returns header.encoding, not this field.
	 */
	public String baseDir;

	/**
	 * baseDir followed by the hex SHA-1 of filePath, built in init; resolvePath and
	 * isInsideExtractRoot measure output paths against it.
	 */
	public String extractRoot;

	public String filePath;
	public String title;

	public ArrayList<ChmEntry> fileEntries;
	public ArrayList<ChmEntry> directoryEntries;
	public RandomAccessFile file;

	/**
	 * Parsers and decoder are created once in init and reused for later files; open refills them.
	 */
	public ChmHeader header;
	public ChmItsfHeader itsfHeader;
	public ChmContentSection contentSection;
	public LzxHeader controlData;
	public LzxDecoder lzxDecoder;

	/**
	 * The compressed content stream; loadBlock seeks relative to its offset and uses its length to
	 * size the final block.
	 */
	public ChmEntry contentEntry;
	/**
	 * Flipped by every '"' that writeHtmlSegment sees and carried across segment calls;
	 * writeHtmlEntry sets it to true before each entry.
	 */
	public boolean inTag;
	public ChmEntry controlDataEntry;
	public ChmEntry spanInfoEntry;
	public ChmEntry resetTableEntry;

	/**
	 * The last non-HTML entry for which isTableOfContents held during open; writeSingleFile writes
	 * it.
	 */
	public ChmEntry singleFileEntry;

	/**
	 * Set only at the end of a successful open; close and init clear it.
	 */
	public boolean loaded;

	// Writes part of a decoded block, breaking the line after '>' while inTag is set.
	// Returns whether the written part ended with '>'.
	public boolean writeHtmlSegment(OutputStream os, byte[] srcBuf, int start, int len, boolean isWrite) throws IOException {
		int pos = start;
		// When the previous segment ended in '>' (isWrite) and inTag is set, a newline is written
		// first unless the byte at start + 1 is already a line break.
		if (isWrite && inTag && srcBuf[pos + 1] != '\r' && srcBuf[pos + 1] != '\n') {
			os.write('\n');
		}
		// Index of the segment's last byte; for start 10 and len 5, end is 14.
		int end = start + len - 1;
		boolean result = true;
		// pos stops at end - 2, so pos + 1 reaches at most end - 1; for start 10 and len 5 the
		// loop checks positions 10 to 12.
		for (; pos < end - 1; pos++) {
			if (srcBuf[pos] == '"') {
				inTag = !inTag;
				continue;
			}
			if (inTag) {
				// Inside a tag, everything from start through this '>' is written and a newline is
				// added unless a line break already follows; start then moves past the '>' so the
				// tail write below covers only bytes not yet written.
				if (srcBuf[pos] == '>' && srcBuf[pos + 1] != '\r' && srcBuf[pos + 1] != '\n') {
					os.write(srcBuf, start, pos - start + 1);
					os.write('\n');
					start = pos + 1;
				}
			}
		}
		// Writes whatever remains from start through end.
		if (start <= end) {
			os.write(srcBuf, start, end - start + 1);
		}
		// A quote on the last byte still flips inTag, so the state reaches the next segment.
		if (srcBuf[end] == '"') {
			inTag = !inTag;
		}
		// The return value depends only on the final byte, and the next call receives it as
		// isWrite.
		if (srcBuf[end] != '>') {
			result = false;
		}
		return result;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns false when the file header, directory header, a PMGL chunk header, the reset table
	 * or the control data fails to parse; on success the entry lists are filled and loaded is set.
	 * init must have run first, since the parsers and lists used here come from it.
	 */
	public boolean open(boolean isExtractFile) throws IOException {
		// Closes any previously opened file and clears loaded before reading a new one.
		close();

		file = new RandomAccessFile(filePath, "r");

		if (header.readHeader(file) == false) {
			return false;
		}
		
		file.seek(header.directoryOffset);		
		if (itsfHeader.read(file) == false) {
			return false;
		}

		PmglHeader pmglHeader = new PmglHeader();
		
		// Read through the directory chunks
		int i = 0;
		int numChunks = itsfHeader.chunkCount;
		byte[] sig = new byte[4];
		// Size of each chunk's entry area, read after the signature and the PMGL header; a
		// directorySize of 4096 gives a 4076-byte buffer.
		int direntrySize = itsfHeader.directorySize-20;
		byte[] buffer = new byte[direntrySize];
		while ((i++ < numChunks) && !cancelled) {
			
			// Read the chunk signature,
			// The chunk signature determines its type.
			// Index chunks(PMGI) are skipped.
			file.read(sig, 0, 4);
			// Only PMGL chunks hold directory entries; for any other signature the remaining
			// directorySize - 4 bytes of the chunk are skipped.
			if (sig[0] == 'P' && sig[1] == 'M' && sig[2] == 'G' && sig[3] == 'L') {
				if (pmglHeader.readHeader(file) == false) {
					return false;
				} else {
					int pos = 0;
					file.read(buffer, 0, direntrySize);
					// The last freeSpace bytes of the area are unused, so with a 4076-byte area
					// and freeSpace 100, parsing stops once pos reaches 3976.
					int freeSize = direntrySize-pmglHeader.freeSpace;
					// Read files until we meet & exceed the size of the chunk
					while (!cancelled && pos < freeSize) {
						ChmEntry entry = new ChmEntry();
						// readEntry returns the position just past the entry it parsed; names are
						// decoded with header.encoding.
						pos = entry.readEntry(buffer, pos, header.encoding);
						// The four fixed internal paths go to their own fields and appear in
						// neither list; HTML entries go to directoryEntries and all others to
						// fileEntries.
						if (entry.path.equals(SPANINFO) ) {
							spanInfoEntry = entry;
						} else if (entry.path.equals(RESETTABLE) ) {
							resetTableEntry = entry;
						} else if (entry.path.equals(CONTENT) ) {
							contentEntry = entry;
						} else if (entry.path.equals(CONTROLDATA) ) {
							controlDataEntry = entry;
						} else if (entry.isHtml()) {
							directoryEntries.add(entry);
						} else {
							if (entry.isTableOfContents()) {
								singleFileEntry = entry;
							}
							fileEntries.add(entry);
						}
						
						// With extraction on, an entry for which isRootDirectory holds gets a
						// matching directory under extractRoot, created only when its path stays
						// inside that root.
						if (isExtractFile && entry.isRootDirectory() && isInsideExtractRoot(extractRoot + entry.path)) {
							File fileDir = new File(extractRoot + entry.path);
							if (!fileDir.exists()) {
								fileDir.mkdirs();
							}
						}
					}
				}
			} else {
				file.skipBytes(itsfHeader.directorySize - 4);
			}
		}

		title = readTitle();
		if (title != null) {
			title = title.trim();
		}
		
		// The reset table gives blockSize and blockOffsets, which loadBlock and every decoding
		// method use; this step needs the reset table entry to have been found in the directory.
		file.seek(header.dataOffset + resetTableEntry.offset);
		if (contentSection.read(file, resetTableEntry.length) == false) {
			return false;
		}

		// Control data supplies framesPerReset and the window size used below.
		file.seek(header.dataOffset + controlDataEntry.offset);
		if (controlData.readHeader(file) == false) {
			return false;
		}

		// The decoder window is sized before any frame is decoded.
		lzxDecoder.initWindow(controlData.getWindowBits());
		
		loaded = true;
		
		return true;
	}

	/**
	 * Treats the "/#SYSTEM" entry as records of a little-endian 16-bit code, a 16-bit length and
	 * that many bytes, read raw from the data offset. It returns the first record with code 2 and
	 * a length from 1 to 1023, decoded with the charset named by getBaseDir and trimmed. For the
	 * bytes 02 00 05 00 it reads code 2 and length 5, then takes the next 5 bytes; null is
	 * returned when no record matches.
	 */
	private String readTitle() throws IOException {
		ChmEntry entry;
		int size;
		String title = null;
		
		for (int i = 0, size2 = fileEntries.size(); i < size2; i++) {
			entry = fileEntries.get(i);
			if (entry.path.equals("/#SYSTEM")) {
				file.seek(header.dataOffset + entry.offset);
				size = entry.length;
				byte[] buf = new byte[size];

				file.read(buf);

				int offset = 0;
				while (size > 0) {
					int code = ByteUtils.readUInt16LE(buf,offset);
					offset += 2;
					int len = ByteUtils.readUInt16LE(buf, offset);
					offset += 2;
					if ((code == 2) && (len < 1024) && (len > 0)) {
						String text = new String(buf,offset,len,getBaseDir());
						title = text.trim();
						return title;
					}
					// size falls by each record's 4-byte head plus payload, so a record with a
					// 10-byte payload removes 14.
					size -= len + 4;
					offset += len;
				}
			}
		}
		return null;
	}

	/**
	 * Hashes filePath's bytes in the platform default charset and returns the 20-byte digest as 40
	 * lowercase hex characters; when filePath is null or SHA-1 is unavailable, the starting value
	 * is returned.
	 */
	public String computePathHash() {
		String sha1 = new String("");
		if (filePath != null) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.update(filePath.getBytes());
				byte[] digestBytes = digest.digest();
				StringBuilder sha1Builder = new StringBuilder( digestBytes.length * 2);
				for (int i = 0; i < digestBytes.length; i++) {
					// Formatter turns a negative byte into its unsigned value, so the byte 0xAB
					// becomes "ab".
					sha1Builder.append(String.format("%02x", digestBytes[i]));
				}
				sha1 = sha1Builder.toString();
			} catch (NoSuchAlgorithmException e) {}
		}
		return sha1;
	}

	/**
	 * Walks blocks the same way as writeEntry, but each slice passes through writeHtmlSegment,
	 * which adds line breaks after tags, with the returned flag fed into the next slice. Returns
	 * false as soon as a frame fails to decode.
	 */
	public boolean writeHtmlEntry(OutputStream os, ChmEntry entry) throws IOException {
		inTag = true;
		// An uncompressed entry is copied directly
		if (entry.section == 0) {
			byte[] buf = new byte[entry.length];
			
			file.seek(header.dataOffset + entry.offset);
			file.read(buf, 0,entry.length);
			
			os.write(buf);
			os.flush();
			
			return true;
		}

		// With blockSize 32768, offset 70000 and length 1000: start and end are both block 2,
		// startOffset is 4464 and endOffset is 5464, so 1000 bytes are taken from one block.
		int start  = (int) (entry.offset / contentSection.blockSize);
		int end  = (int) ((entry.offset + entry.length) / contentSection.blockSize);

		// If the first block we need is the same as the buffer we were in, we don't need to reset.
		int startOffset = (int) (entry.offset % contentSection.blockSize);
		int endOffset = (int) ((entry.offset + entry.length) % contentSection.blockSize);

		int i = start;
		boolean isWrite = false;
		// First frame of the reset interval holding start; with framesPerReset 4 and start 6 it is
		// 4.
		int offset = i - (i % controlData.framesPerReset);
		// If the decoder's frame index equals start, that output is reused and the loop begins at
		// start + 1. If it equals start - 1, decoding simply continues. Otherwise the decoder is
		// reset at offset and frames offset to start - 1 are decoded and discarded to rebuild its
		// state.
		if (start == lzxDecoder.getFrameIndex()) {
			int size;
			if (start == end) {
				size = endOffset - startOffset;
			} else {
				size = (int) (contentSection.blockSize - startOffset);
			}
			byte[] buf = lzxDecoder.getOutput();
			isWrite = writeHtmlSegment(os, buf, startOffset, size, isWrite);
			i++;
		} else if (start != (lzxDecoder.getFrameIndex()+1)) {
			// If the windows are different, then we need to reset the decoder
			lzxDecoder.reset(offset);

			for (i = offset; i < start; i++) {
				loadBlock(i);
				
				boolean result = lzxDecoder.decompressFrame(i, blockBuffer, (int)contentSection.blockSize);
				if (!result) {
					return false;
				}
			}
		}

		for (; i <= end; i++) {
			// Don't decompress anything that we decompressed already
			if (i % controlData.framesPerReset == 0) {
				lzxDecoder.reset(i);
			}

			loadBlock(i);

			boolean result = lzxDecoder.decompressFrame(i, blockBuffer, (int)contentSection.blockSize);

			if (!result) {
				return false;
			}

			// The first block is sliced from startOffset, the last up to endOffset, and middle
			// blocks are written whole.
			int size;
			if (i == start) {
				if (start == end) {
					size = endOffset - startOffset;
				} else {
					size = (int) (contentSection.blockSize - startOffset);
				}
				byte[] buf = lzxDecoder.getOutput();
				isWrite = writeHtmlSegment(os, buf, startOffset,size, isWrite);
			} else if (i == end) {
				size = endOffset;
				byte[] buf = lzxDecoder.getOutput();
				isWrite = writeHtmlSegment(os, buf, 0, size, isWrite);
			} else {
				size = (lzxDecoder.getOutput()).length;
				byte[] buf = lzxDecoder.getOutput();
				isWrite = writeHtmlSegment(os, buf, 0, size, isWrite);
			}
		}

		os.flush();

		return true;
	}

	/**
	 * Prefixes extractRoot and adds '/' when relPath lacks a leading one, so "a.htm" and "/a.htm"
	 * both become extractRoot + "/a.htm".
	 */
	public String resolvePath(String relPath) {
		if (relPath != null && relPath.length() > 0 && relPath.charAt(0) != '/') {
			return extractRoot+"/"+relPath;
		}
		return extractRoot+relPath;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so root + "/../x" fails; requiring the
	 * separator after root stops a sibling such as root + "abc" from matching.
	 */
	private boolean isInsideExtractRoot(String path) throws IOException {
		String root = new File(extractRoot).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(root) || target.startsWith(root + File.separator);
	}
	
	/**
	 * Writes each directoryEntries entry for which isSpecialFile holds to its resolved path,
	 * skipping those outside extractRoot. No parent directory is made here, writeEntry's result is
	 * not checked, and the method returns true.
	 */
	public boolean extractAll() throws IOException {
		ChmEntry entry;
		
		for (int i = 0, len = directoryEntries.size(); i < len; i++) {
			entry = directoryEntries.get(i);

			if (entry.isSpecialFile()) {
				String outPath = resolvePath(entry.path);
				if (!isInsideExtractRoot(outPath)) {
					continue;
				}
				FileOutputStream ef = new FileOutputStream(outPath);
				OutputStream os = new BufferedOutputStream(ef);
				writeEntry(os, entry);
				// On success writeEntry flushes os, so closing only ef still keeps the written
				// bytes.
				ef.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Clears chapters and adds one non-directory chapter per directoryEntries entry with a
	 * non-empty file name, stopping early on cancel; returns the count.
	 */
	public int getChapters(ArrayList<ChapterItem> chapters) {
		String fn;
		ChmEntry entryPtr;

		chapters.clear();

		for (int i = 0; i < directoryEntries.size() && !cancelled; i++) {
			entryPtr = directoryEntries.get(i);
			if (entryPtr != null && entryPtr.path != null) {
				int xLength = entryPtr.path.lastIndexOf('/');
				fn = entryPtr.getFileName();
				if (fn != null && fn.length() > 0) {
					ChmChapter newch = new ChmChapter(fn, entryPtr.path, false);
					chapters.add(newch);
				}
			}
		}
		return chapters.size();
	}

	public byte[][] getEntryBlocks(ChmEntry entry) {
		return readBlocks(entry);
	}

	public String getExtractRoot() {
		return extractRoot;
	}
	
	/**
	 * Finds the first fileEntries entry whose path starts with path, or with '/' followed by path,
	 * so "img/a.png" matches "/img/a.png". A matching length returns true without writing;
	 * otherwise the entry is written to outFileName, or to its resolved path when that is null,
	 * after parent directories are made. Returns false when nothing matches or the resolved path
	 * lies outside extractRoot.
	 */
	public boolean extractFileIfStale(String path, long nChmSize,String outFileName) throws IOException {		
		ChmEntry entry;		
		for (int i = 0, len = fileEntries.size(); i < len; i++) {
			entry = fileEntries.get(i);			
			if ((entry.path.indexOf(path) == 0) || ((entry.path.indexOf(path) == 1 && entry.path.charAt(0) == '/'))) {
				if(nChmSize == entry.length)
				{
					return true;
				}
				else
				{
					if(null == outFileName)
					{
						outFileName = resolvePath(entry.path);
						if (!isInsideExtractRoot(outFileName)) {
							return false;
						}
					}
					File dir = new File(ByteUtils.getParentPath(outFileName));
					if (!dir.exists()) {
						dir.mkdirs();
					}
					FileOutputStream ef = new FileOutputStream(outFileName);
					OutputStream os = new BufferedOutputStream(ef);
					boolean bReturn = writeEntry(os, entry);
					ef.close();
					return bReturn;
				}
				
			}
		}
		
		return false;
	}

	/**
	 * Same as extractAll, but over fileEntries.
	 */
	public boolean extractFiles() throws IOException {
		ChmEntry entry;
		for (int i = 0, len = fileEntries.size(); i < len; i++) {
			entry = fileEntries.get(i);
			if (entry.isSpecialFile()) {
				String outPath = resolvePath(entry.path);
				if (!isInsideExtractRoot(outPath)) {
					continue;
				}
				FileOutputStream ef = new FileOutputStream(outPath);
				OutputStream os = new BufferedOutputStream(ef);
				writeEntry(os, entry);
				ef.close();
			}
		}
		return true;
	}

	public int getExtractRootLength() {
		return extractRoot.length();
	}

	/**
	 * Needs an exact path match and isSpecialFile, trying fileEntries before directoryEntries;
	 * logs and returns null when none is found.
	 */
	public byte[][] getFileBlocks(String path) {
		ChmEntry entry;
		for (int i = 0, len = fileEntries.size(); i < len; i++) {
			entry = fileEntries.get(i);
			if (path.equals(entry.path)  && entry.isSpecialFile()) {
				return readBlocks(entry);
			}
		}
		for (int i = 0, len = directoryEntries.size(); i < len; i++) {
			entry = directoryEntries.get(i);
			if (path.equals(entry.path)  && entry.isSpecialFile()) {
				return readBlocks(entry);
			}
		}

		ChmLog.getLogger().log(1, "", "getFile", "Not found file path:" + path);
		return null;
	}

	public boolean hasSingleFile() {
		return singleFileEntry!=null;
	}

	/**
	 * Unlike resolvePath this always inserts '/', and it needs singleFileEntry to be set.
	 */
	public String getSingleFilePath() {
		return extractRoot+"/"+singleFileEntry.path;
	}

	/**
	 * Returns the entry as one byte slice per block from start to end; section 0 gives a single
	 * slice, and a read or decode failure gives null. First and last slices are copied to exact
	 * size, while each middle slot holds the reference lzxDecoder.outputBuffer has at that step,
	 * with no copy made here.
	 */
	public byte[][] readBlocks(ChmEntry entry) {
		// An uncompressed entry is copied directly
		if (entry.section == 0) {
			byte[][] buf = new byte[1][];
			buf[0] = new byte[entry.length];
			
			try {
				file.seek(header.dataOffset + entry.offset);
				file.read(buf[0],0,entry.length);
				return buf;
			} catch (IOException e) {
				ChmLog.getLogger().log(1, "", "getObject", e.getLocalizedMessage());
				return null;
			}
		}

		int start  = (int) (entry.offset / contentSection.blockSize);
		int end  = (int) ((entry.offset + entry.length) / contentSection.blockSize);

		// If the first block we need is the same as the buffer we were in, we don't need to reset.
		int startOffset = (int) (entry.offset % contentSection.blockSize);
		int endOffset = (int) ((entry.offset + entry.length) % contentSection.blockSize);

		int i = start;
		
		int offset = i - (i % controlData.framesPerReset);
		// One slot per block, so start 2 and end 4 give three slots.
		byte[][] buf = new byte[end - start + 1][];
		if (start == lzxDecoder.getFrameIndex()) {
			int size;
			if (start == end) {
				size = endOffset - startOffset;
			} else {
				size = (int) (contentSection.blockSize - startOffset);
			}
			buf[0] = new byte[size];
			// A reused frame fills slot 0 without decoding, and the loop resumes at start + 1.
			System.arraycopy(lzxDecoder.outputBuffer, startOffset, buf[0], 0, size);
			i++;
		} else if (start != (lzxDecoder.getFrameIndex()+1)) {
			// If the windows are different, then we need to reset the decoder
			lzxDecoder.reset(offset);

			for (i = offset; i < start; i++) {
				byte [] bbb = lzxDecoder.outputBuffer;
				loadBlock(i);
				boolean result = lzxDecoder.decompressFrame(i,blockBuffer, (int)contentSection.blockSize);

				if (!result) {
					return null;
				}
			}
		}

		for (; i <= end; i++) {
			// Don't decompress anything that we decompressed already
			if((i % controlData.framesPerReset) == 0){
				lzxDecoder.reset(i);
			}

			byte[] temp = lzxDecoder.outputBuffer;
			loadBlock(i);
			boolean result = lzxDecoder.decompressFrame(i,blockBuffer, (int)contentSection.blockSize);

			if (!result) {
				return null;
			}

			int size;
			if (i == start) {
				if (start == end) {
					size = endOffset - startOffset;
				} else {
					size = (int) (contentSection.blockSize - startOffset);
				}
				buf[i - start] = new byte[size];
				System.arraycopy(lzxDecoder.outputBuffer, startOffset, buf[i - start], 0,size);
			} else if (i == end) {
				size = endOffset;
				buf[i - start] = new byte[size];
				System.arraycopy(lzxDecoder.outputBuffer, 0, buf[i - start], 0,size);
			} else {
				buf[i - start] = lzxDecoder.outputBuffer;
			}
		}
		return buf;
	}

	/**
	 * Returns false without a single-file entry, when the resolved default path is outside
	 * extractRoot, or when the parent directory can't be made. Returns true without writing if the
	 * target already exists. Output goes through writeHtmlEntry, so line breaks are added after
	 * tags.
	 */
	public boolean writeSingleFile(String newPath) throws IOException {
		if (singleFileEntry == null) {
			return false;
		}
		if (newPath == null) {
			newPath = resolvePath(singleFileEntry.path);
			if (!isInsideExtractRoot(newPath)) {
				return false;
			}
		}
		
		File file = new File(newPath);
		if (file.exists()) {
			return true;
		}
		
		File dir = new File(ByteUtils.getParentPath(newPath));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// mkdirs may fail, so existence is checked again before opening the output.
		if (!dir.exists()) {
			return false;
		}
		FileOutputStream ef = new FileOutputStream(newPath);
		OutputStream output = new BufferedOutputStream(ef);
		boolean result = writeHtmlEntry(output, singleFileEntry);
		ef.close();
		return result;
	}

	/**
	 * Falls back to the first directoryEntries path that is non-empty after trimming and isn't
	 * "/".
	 */
	public String getTitle() {
		if (title != null) {
			return title;
		}

		String fp;
		for (int i = 0; i < directoryEntries.size(); i++) {
			fp = directoryEntries.get(i).path;
			if ((fp != null) && (fp.length() > 0)) {
				String trimmed = fp.trim();
				if (trimmed.length() > 0 && !trimmed.equals("/")) {
					return trimmed;
				}
			}
		}

		return null;
	}

	public ChmEntry getSingleFileEntry() {
		return singleFileEntry;
	}
	
	public boolean isReady() {
		return loaded;
	}

	/**
	 * Returns the first entry passing both isSpecialFile and matchesPath, searching fileEntries
	 * before directoryEntries.
	 */
	public ChmEntry findFileEntry(String path) {
		ChmEntry entry;
		for (int i = 0, len = fileEntries.size(); i < len; i++) {
			entry = fileEntries.get(i);
			if (entry.isSpecialFile() && entry.matchesPath(path) ) {
				return entry;
			}
		}
		for (int i = 0, len = directoryEntries.size(); i < len; i++) {
			entry = directoryEntries.get(i);
			if (entry.isSpecialFile() && entry.matchesPath(path)){
				return entry;
			}
		}
		return null;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Unlike findFileEntry, directoryEntries entries need only matchesPath; logs and returns false
	 * when nothing matches.
	 */
	public boolean writeEntryByPath(OutputStream os, String path) throws IOException {
		ChmEntry entryPtr;
		for (int i = 0, len = fileEntries.size(); i < len; i++) {
			entryPtr = fileEntries.get(i);
			if (entryPtr.isSpecialFile() && entryPtr.matchesPath(path)) {
				return writeEntry(os, entryPtr);
			}
		}
		for (int i = 0, len = directoryEntries.size(); i < len; i++) {
			entryPtr = directoryEntries.get(i);
			if (entryPtr.matchesPath(path)) {
				return writeEntry(os, entryPtr);
			}
		}

		ChmLog.getLogger().log(1, "", "getFile", "Not found file path:" + path);
		return false;
	}

	public String getPath() {
		return filePath;
	}

	public boolean isLoadedPath(String fileName) {
		return loaded && filePath.equals(fileName);
	}

	/**
	 * Prepares state for a new file: clears or creates both lists, creates parsers once and clears
	 * the single-file entry and flags. baseDir is made to end in '/', with an empty value becoming
	 * "/", so "/sdcard/chm" gives an extractRoot of "/sdcard/chm/" plus 40 hex characters.
	 */
	public void init(String fileName, String encoding) {
		filePath = fileName;
		baseDir = encoding;

		if (directoryEntries == null) {
			directoryEntries = new ArrayList<ChmEntry>();
		} else {
			directoryEntries.clear();
		}
		
		if (fileEntries == null) {
			fileEntries = new ArrayList<ChmEntry>();
		} else {
			fileEntries.clear();
		}

		if (header == null) {
			header = new ChmHeader();
		}
		if (itsfHeader == null) {
			itsfHeader = new ChmItsfHeader();
		}
		if (controlData == null) {
			controlData = new LzxHeader();
		}
		if (contentSection == null) {
			contentSection = new ChmContentSection();
		}
		if (lzxDecoder == null) {
			lzxDecoder = new LzxDecoder();
		}

		if (baseDir.length() <= 0) {
			baseDir = "/";
		} else if (baseDir.charAt(baseDir.length() - 1) != '/') {
			baseDir += "/";
		}
		singleFileEntry = null;
		
		extractRoot = baseDir + computePathHash();

		cancelled = false;
		loaded = false;
	}

	/**
	 * Returns header.encoding, which readTitle uses as a charset name.
	 */
	public String getBaseDir() {
		return header.encoding;
	}

	/**
	 * Block i spans from its offset to the next one; the last block runs to the end of the content
	 * entry. With offsets 0, 9000 and 17500 and a content length of 25000, block 1 is 8500 bytes
	 * and block 2 is 7500.
	 */
	public void loadBlock(int i) {
		long length;
		if (i < contentSection.blockOffsets.length - 1) {
			length = contentSection.blockOffsets[i + 1] - contentSection.blockOffsets[i];
		} else {
			length = contentEntry.length - contentSection.blockOffsets[i];
		}
		if (blockBuffer == null || blockBuffer.length < length) {
			blockBuffer = new byte[(int)length];
		}

		try {
			file.seek(header.dataOffset + contentEntry.offset + contentSection.blockOffsets[i]);
			int read = 0;
			int requested = (int) length;
			read = file.read(blockBuffer, 0, requested);
			// Bytes after those read are zeroed, so leftovers from a longer earlier block don't
			// follow the current one.
			if (read > 0) {
				if (read < blockBuffer.length) {
					Arrays.fill(blockBuffer, read, blockBuffer.length, (byte)0);
				}
			}
		} catch (IOException e) {
		}
	}

	public void close() throws IOException {
		if (file != null) {
			file.close();
		}
		loaded = false;
	}

	/**
	 * Writes the entry's decoded bytes without changes; section 0 is copied as stored. Returns
	 * false if a frame fails to decode, leaving os unflushed.
	 */
	public boolean writeEntry(OutputStream os, ChmEntry entry) throws IOException {
		// An uncompressed entry is copied directly
		if (entry.section == 0) {
			byte[] buf = new byte[entry.length];
			file.seek(header.dataOffset + entry.offset);
			file.read(buf, 0,entry.length);
			os.write(buf);
			os.flush();
			return true;
		}

		int start  = (int) (entry.offset / contentSection.blockSize);
		int end  = (int) ((entry.offset + entry.length) / contentSection.blockSize);

		// If the first block we need is the same as the buffer we were in, we don't need to reset.
		int startOffset = (int) (entry.offset % contentSection.blockSize);
		int endOffset = (int) ((entry.offset + entry.length) % contentSection.blockSize);

		int i = start;
		
		// First frame of the reset interval holding start; decoding restarts there when the
		// decoder isn't at start or start - 1.
		int offset = i - (i % controlData.framesPerReset);
		
		int size;
		if (start == lzxDecoder.getFrameIndex()) {
			if (start == end) {
				// The whole entry lies inside this one block.
				size = endOffset - startOffset;
			} else {
				// The entry continues into later blocks, so take the rest of this block.
				size = (int) (contentSection.blockSize - startOffset);
			}

			os.write(lzxDecoder.getOutput(), startOffset, size);
			i++;
		} else if (start != (lzxDecoder.getFrameIndex()+1)) {
			// If the windows are different, then we need to reset the decoder
			lzxDecoder.reset(offset);

			for (i = offset; i < start; i++) {
				loadBlock(i);
				boolean result = lzxDecoder.decompressFrame(i,blockBuffer, (int)contentSection.blockSize);

				if (!result) {
					return false;
				}
			}
		}

		for (; i <= end; i++) {
			// Don't decompress anything that we decompressed already
			if((i % controlData.framesPerReset) == 0){
				lzxDecoder.reset(i);
			}

			loadBlock(i);

			boolean result = lzxDecoder.decompressFrame(i,blockBuffer, (int)contentSection.blockSize);

			if (!result) {
				return false;
			}

			if (i == start) {
				if (start == end) {
					// The whole entry lies inside this one block.
					size = endOffset - startOffset;
					os.write(lzxDecoder.getOutput(), startOffset, size);
				} else {
					// The entry continues into later blocks, so take the rest of this block.
					size = (int) (contentSection.blockSize - startOffset);
					os.write(lzxDecoder.getOutput(), startOffset,size);
				}
			} else if (i == end) {
				// An entry ending exactly on a block boundary has endOffset 0, so its end block is
				// decoded but adds no bytes.
				os.write(lzxDecoder.getOutput(), 0, endOffset);
			} else {
				os.write(lzxDecoder.getOutput(), 0, lzxDecoder.getOutput().length);
			}
		}

		os.flush();

		return true;
	}

	public boolean writeEntryTo(OutputStream os, ChmEntry entry) throws IOException {
		return writeEntry(os, entry);
	}

	/**
	 * Lists one level under path: it is made to end and start with '/', and PARENT is added unless
	 * path is "/". A null path returns an empty list. Directory and non-meta file entries come
	 * from fileEntries; HTML entries come from directoryEntries. Returns the count.
	 */
	public int listDirectory(ArrayList<ChapterItem> chapters, String path) {
		String fn;
		ChmEntry entryPtr;

		chapters.clear();

		if (path == null) {
			return chapters.size();
		}

		int pathlen = path.length();

		// "img" becomes "img/" here, gets PARENT, then becomes "/img/" with pathlen 5.
		if (pathlen > 0 && path.charAt(pathlen - 1) != '/') {
			path += "/";
			pathlen++;
		}
		
		// root has no parent
		if (!path.equals("/")){
			chapters.add(ChmChapter.PARENT);
		}

		if (path.length() > 0 && path.charAt(0) != '/') {
			path = "/" + path;
			pathlen++;
		}

		for (int i = 0, len = fileEntries.size(); i < len && !cancelled; i++) {
			entryPtr = fileEntries.get(i);
			if (entryPtr != null && entryPtr.path != null) {
				// A match must sit at index 0, or at index 1 after a leading '/'; any other
				// position is skipped.
				int rv = entryPtr.path.indexOf(path);
				if ((rv >= 0) && (rv <= 1)) {
					if ((rv == 1) && (entryPtr.path.charAt(0) != '/')) {
						continue;
					}
					
					// The part after the matched prefix, so "/img/a.png" under "/img/" gives
					// "a.png".
					String tname = entryPtr.path.substring(rv + pathlen);
					tname.trim();
					if (tname.length() < 1) {
						continue;
					}

					if(entryPtr.isRootDirectory() || !entryPtr.isMeta()){
						
						// Equal first and last '/' positions mean at most one slash, so deeper
						// paths are skipped. "sub/" yields "sub", while "sub/a.png" yields
						// "/a.png" because substring(x) keeps the slash.
						int x = tname.indexOf('/');
						if (x == tname.lastIndexOf('/')) {
							x = tname.lastIndexOf('/');
							if (-1 != x) {
								if (x < (tname.length() - 1)) {
									fn = tname.substring(x);
								} else {
									fn = tname.substring(0, x);
								}
							} else {
								fn = tname;
							}
							if (fn.length() > 0) {
								ChmChapter chapter = new ChmChapter(fn, entryPtr.path, entryPtr.isRootDirectory());
								chapters.add(chapter);
							}
						}
					}
				}
			}
		}

		// HTML entries are matched by prefix alone, with no one-level check, so nested pages under
		// path are listed by file name as well.
		for (int i = 0, len = directoryEntries.size(); i < len && !cancelled; i++) {
			entryPtr = directoryEntries.get(i);

			if (entryPtr != null && entryPtr.path != null) {
				int rv = entryPtr.path.indexOf(path);

				if ((rv >= 0) && (rv <= 1)) {
					if ((rv == 1) && (entryPtr.path.charAt(0) != '/')) {
						continue;
					}
					
					if (entryPtr.isHtml()) {
						ChmChapter chapter = new ChmChapter(entryPtr.getFileName(), entryPtr.path, false);
						chapters.add(chapter);
					}
				}
			}
		}

		return chapters.size();
	}

	/**
	 * Same as extractFileIfStale, but searches directoryEntries.
	 */
	public boolean extractDirFileIfStale(String path, long nChmSize,String outFileName) throws IOException {
		ChmEntry entry;
		for (int i = 0, len = directoryEntries.size(); i < len; i++) {
			entry = directoryEntries.get(i);
			if ((entry.path.indexOf(path) == 0) || ((entry.path.indexOf(path) == 1 && entry.path.charAt(0) == '/'))) {
				if(nChmSize == entry.length)
				{
					return true;
				}
				else
				{
					if(null == outFileName)
					{
						outFileName = resolvePath(entry.path);
						if (!isInsideExtractRoot(outFileName)) {
							return false;
						}
					}
					
					File dir = new File(ByteUtils.getParentPath(outFileName));
					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					//write file
					FileOutputStream ef = new FileOutputStream(outFileName);
					OutputStream os = new BufferedOutputStream(ef);
					boolean bReturn = writeEntry(os, entry);
					ef.close();
					return bReturn;
				}
				
			}
		}
		
		return false;
	}
}
