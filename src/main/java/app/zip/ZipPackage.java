/*
 * Loads a dictionary packed in a zip archive, reading its index, name lists and offset tables
 * straight from the archive into the Dictionary base's fields. The constructor derives the root
 * path and calls open, which fills names and offsets plus the optional nextNames and offsets2, and
 * sets the ready and loaded flags. loadPrimary and loadSecondary later fill indexes, chars and
 * keys from one of two entry sets. Every read goes through readBytes, readChars or readText, which
 * turn full paths into entry names by cutting off the root path. Run as a Runnable, the class
 * instead extracts the whole archive under the root path and, if that fails, hands the trimmed
 * path to ZipUnpacker.
 */
package app.zip;

import zalverel.util.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipPackage extends Dictionary implements Runnable {

	/**
	 * Set by open when the file parses as a zip; a read that reaches it while it is still null
	 * throws, and that is caught and returned as null.
	 */
	public ZipFile archive;
	public File file;
	/**
	 * Full archive path as passed to the constructor; run extracts from it.
	 */
	public String zipPath;

	/**
	 * Returns the entry's uncompressed bytes, or null when the file is gone, the entry is missing
	 * (the lookup or stream then throws), its size is 0 or -1 (unknown), or any read throws. The
	 * root path's length is cut off name, so root /data/dict/ and name /data/dict/idx.bin read
	 * entry idx.bin.
	 */
	private byte[] readBytes(String name) {
		try {
			if (file == null || !file.exists()) {
				return null;
			}
			String tmpPath = name;
			ZipEntry tmpEntry = archive.getEntry(tmpPath.substring(getRootPath()
					.length()));
			InputStream tmpIs = archive.getInputStream(tmpEntry);
			int count = (int) tmpEntry.getSize();
			if (count > 0) {
				String tmpName = " 1 path=" + name;
				byte[] buffer = new byte[count];
				// a single read may return fewer bytes than requested
				int offset = 0;
				// On an early end of stream the loop stops and the rest of the buffer stays zero.
				while (offset < count) {
					int read = tmpIs.read(buffer, offset, count - offset);
					if (read == -1) {
						break;
					}
					offset += read;
				}
				tmpIs.close();
				return buffer;

			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the entry like readBytes, then decodes it with the charset named "unicode", which Java
	 * maps to UTF-16: a leading byte-order mark picks the byte order, big-endian otherwise, so
	 * bytes FE FF 00 41 give "A".
	 */
	private char[] readChars(String name) {
		try {
			if (file == null || !file.exists()) {
				return null;
			}
			String tmpPath = name;
			String tmpName = "path=" + name;
			ZipEntry tmpEntry = archive.getEntry(tmpPath.substring(getRootPath()
					.length()));
			InputStream tmpIs = archive.getInputStream(tmpEntry);
			int count = (int) tmpEntry.getSize();
			if (count > 0) {
				tmpName = " 1 path=" + name;
				byte[] buffer = new byte[count];
				int offset = 0;
				while (offset < count) {
					int read = tmpIs.read(buffer, offset, count - offset);
					if (read == -1) {
						break;
					}
					offset += read;
				}
				tmpIs.close();
				tmpName = " end path=" + name;
				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				// The bytes pass through a buffered stream into a byte array stream only to reach
				// its toString(charset); without flush the buffered bytes would not yet be there
				// to decode.
				BufferedOutputStream buffStr = new BufferedOutputStream(outstr);
				buffStr.write(buffer);
				buffStr.flush();
				return outstr.toString("unicode").toCharArray();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same read and UTF-16 decoding as readChars but returns a String; open and the load methods
	 * split these texts on commas.
	 */
	private String readText(String name) {
		try {
			String tmpName = "path=" + name;
			if (file == null || !file.exists()) {
				return null;
			}
			String tmpPath = name;
			ZipEntry tmpEntry = archive.getEntry(tmpPath.substring(getRootPath()
					.length()));
			InputStream tmpIs = archive.getInputStream(tmpEntry);
			int count = (int) tmpEntry.getSize();
			if (count > 0) {
				tmpName = " 1 path=" + name;
				byte[] buffer = new byte[count];
				int offset = 0;
				while (offset < count) {
					int read = tmpIs.read(buffer, offset, count - offset);
					if (read == -1) {
						break;
					}
					offset += read;
				}
				tmpIs.close();
				tmpName = " end path=" + name;
				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				BufferedOutputStream buffStr = new BufferedOutputStream(outstr);
				buffStr.write(buffer);
				buffStr.flush();
				return outstr.toString("unicode");
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns 1 once the primary tables load, -1 when the file is missing, 0 when it is not a
	 * valid zip or any later step throws, and -2 when the index, name list or offsets entry is
	 * missing; only the not-a-zip and -2 cases delete the file.
	 */
	private int open() {
		try {
			if (!file.exists()) {
				setReady(false);
				return -1;
			}
			try {
				archive = new ZipFile(file);
			} catch (ZipException e) {
				file.delete();
				setReady(false);
				return 0;
			}
			// All three primary entries are read before any field changes, so a missing one leaves
			// names and offsets untouched.
			byte[] indexData = readBytes(getIndexName());
			String primaryNames = readText(getNameListName());
			byte[] lengthitudes = readBytes(getOffsetsName());
			String tmpmsg = "ZipDicInfo:Init zipFilePath=" + zipPath;
			if (indexData == null || primaryNames == null
					|| lengthitudes == null) {
				setReady(false);
				if (file.exists()) {
					file.delete();
				}
				return -2;
			}
			int tmpic = ByteUtils.decode(indexData, indexData.length, 0, 2);
			loadIndex(tmpic);
			// Each offset is a 4-byte int at byte tmpa*4: a 12-byte entry gives 3 offsets from
			// bytes 0, 4 and 8, and bytes past the last multiple of 4 are ignored.
			offsets = new int[(int) lengthitudes.length / 4];
			for (int tmpa = 0; tmpa < (int) lengthitudes.length / 4; ++tmpa) {
				offsets[tmpa] = ByteUtils.readInt(lengthitudes, tmpa << 2, 4);
			}
			names = primaryNames.split(",");
			// Ready is set once the primary tables are in; the secondary tables below only change
			// the loaded flag, and without them open still returns 1.
			setReady(true);
			String secondaryNames = readText(getNextNameListName());
			if (secondaryNames == null) {
				setLoaded(false);
			} else {
				setLoaded(true);
				// nextNames stays assigned even when its offsets entry turns out missing and
				// loaded ends false.
				nextNames = secondaryNames.split(",");
				byte[] secondaryLatitudes = readBytes(getNextOffsetsName());
				if (secondaryLatitudes == null) {
					setLoaded(false);
				} else {
					setLoaded(true);
					offsets2 = new int[(int) secondaryLatitudes.length / 4];
					// tmpic is reused here as the loop counter, since its decoded header value has
					// already gone to loadIndex.
					for (tmpic = 0; tmpic < (int) secondaryLatitudes.length / 4; ++tmpic) {
						offsets2[tmpic] = ByteUtils.readInt(
								secondaryLatitudes, tmpic << 2, 4);
					}
				}
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			setReady(false);
			return 0;
		}
	}

	@Override
	public final int loadPrimary(int tmpID) {
		if (tmpID < 0) {
			setComplete(false);
			return -6;
		}
		byte[] indexData = readBytes(getPrimaryIndexName());
		if (indexData == null) {
			setComplete(false);
			return -6;
		}
		// Each index is a 2-byte word at byte tmpic*2, so 6 bytes give 3 indexes and an odd last
		// byte is ignored.
		indexes = new Integer[(int) indexData.length / 2];
		for (int tmpic = 0; tmpic < indexes.length; ++tmpic) {
			indexes[tmpic] = ByteUtils.readWord(indexData, tmpic << 1, 2);
		}
		chars = readChars(getPrimaryDataName());
		if (chars == null) {
			setComplete(false);
			return -6;
		}
		String stringKeys = readText(getKeysName());
		if (stringKeys == null) {
			setComplete(false);
			return -6;
		}
		keys = stringKeys.split(",");
		setComplete(true);
		return 0;
	}

	@Override
	public final int loadSecondary(int tmpID) {
		if (tmpID < 0) {
			setComplete(false);
			return -6;
		}
		byte[] tmpData = readBytes(getAltIndexName());
		if (tmpData == null) {
			setComplete(false);
			return -6;
		}
		indexes = new Integer[(int) tmpData.length / 2];
		// tmpic advances with tmpi, so word i comes from byte i*2 exactly as in loadPrimary.
		int tmpic = 0;
		for (int tmpi = 0; tmpi < indexes.length; tmpi++) {
			indexes[tmpi] = ByteUtils.readWord(tmpData, tmpic << 1, 2);
			tmpic++;
		}

		chars = readChars(getAltDataName());
		if (chars == null) {
			setComplete(false);
			return -6;
		}
		String stringKeys = readText(getAltKeysName());
		if (stringKeys == null) {
			setComplete(false);
			return -6;
		}
		keys = stringKeys.split(",");
		setComplete(true);
		return 0;
	}

	/**
	 * The root path is fname minus its last 4 characters plus a separator, so /data/dict.zip gives
	 * /data/dict/; fname needs at least 4 characters or substring throws. open's return code is
	 * dropped, leaving the ready and loaded flags as the only visible outcome.
	 */
	public ZipPackage(String fname) {
		super(fname.substring(0, fname.length() - 4) + File.separator);
		zipPath = fname;
		file = new File(zipPath);
		open();
	}

	/**
	 * Extracts each entry of the zip at startDir into makedir, which is joined to entry names by
	 * plain concatenation and so needs a trailing separator. Returns false when the zip is
	 * missing, or deletes it and returns false when any step throws; otherwise true.
	 */
	public static boolean unzip(String startDir, String makedir) {
		File zipf = new File(startDir);
		if (!zipf.exists()) {
			return false;
		}
		try {
			String tmpmsg = "";
			FileInputStream in = new FileInputStream(startDir);
			// 创建zip输入流
			ZipInputStream zin = new ZipInputStream(
					new BufferedInputStream(in));
			tmpmsg = "start:UnZipFile=" + startDir;
			// 创建ZipEntry入口对象
			ZipEntry entry = null;
			// 读取条目
			while ((entry = zin.getNextEntry()) != null) {
				byte[] buffer = new byte[4096];
				// 目标文件名
				String entryName = entry.getName();
				// 创建
				File file = new File(makedir + entryName);
				// 跳过解压到目标目录之外的条目
				if (!file.getCanonicalPath().startsWith(
						new File(makedir).getCanonicalPath() + File.separator)) {
					continue;
				}
				// Existing files and directories are skipped, never overwritten; directory entries
				// are only created, and missing parent folders are made for file entries.
				if (!file.exists()) {
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					File fp_file = file.getParentFile();
					if (fp_file != null && !fp_file.exists()) {
						fp_file.mkdirs();
					}
				} else {
					continue;
				}
				FileOutputStream out = new FileOutputStream(file);
				BufferedOutputStream Dest = new BufferedOutputStream(out, 4096);

				// 循环读取解压
				int count;
				// zin.read returns -1 at the end of the current entry, not of the whole archive,
				// so each file gets only its own bytes.
				while ((count = zin.read(buffer, 0, 4096)) != -1) {
					Dest.write(buffer, 0, count);
				}
				Dest.flush();
				Dest.close();
			}
			// 关闭输入流
			zin.close();
			tmpmsg = "end:UnZipFile=" + startDir;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			zipf.delete();
			return false;
		}
	}

	@Override
	public final void run() {
		try {
			boolean tmpa = unzip(zipPath, getRootPath());
			if (!tmpa) {
				file.delete();
				String gerbotFile = file.getAbsolutePath();
				gerbotFile = gerbotFile.substring(0, gerbotFile.length() - 4);
				File Ls_Unzip = new File(gerbotFile);
				new ZipUnpacker(Ls_Unzip).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
