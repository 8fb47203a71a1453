/*
 * Gathers file helpers of two kinds: static methods that read and write encrypted UTF-8 text
 * files, build a name filter regex and count or delete children, and instance methods that delete,
 * clear, copy and move directory trees. The instance methods share the cancelled flag, which their
 * loops check after each child or buffer, so a call to setCancelled from another caller stops the
 * work partway.
 */
package app.file;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.CryptoUtil;
import app.util2.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 文件操作工具类
 * 
 */
public final class FileUtils
{

	/** 操作取消标志 */
	public boolean cancelled = false;
	
	public static String defaultValue = "";
			
	/**
	 * 读取文件内容，解密后转成字符串
	 * 
	 * @param fileName
	 * @return
	 */
	public static String readFileToString(String fileName)
	{
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		String result = "";
		File f = new File(fileName);
		try
		{
			if (!f.exists())
				return result;
			
			int count = 0;
			byte data[] = new byte[4096];
			
			bis = new BufferedInputStream(new FileInputStream(f));
			baos = new ByteArrayOutputStream();
			// Reads the whole file into memory in 4096-byte chunks before decrypting, since
			// decryption takes the complete byte array.
			while ((count = bis.read(data, 0, 4096)) > 0)
			{
				baos.write(data, 0, count);
			}
			
			if (baos.size() > 0)
			{
				byte[] dec = CryptoUtil.decrypt(baos.toByteArray());
				result = new String(dec, "UTF-8");
			}
		}
		catch (Exception e)
		{
			// On any read, decrypt or decode failure the file itself is deleted, and the empty
			// result is returned.
			LOG.e(e);
			if (f.exists())
			{
				f.delete();
			}
		}
		finally
		{
			FILE.close(bis);
			FILE.close(baos);
		}

		return result;
	}
	
	/**
	 * 判断是否是文件
	 * 
	 * @param sFileName 文件名
	 * @return true 文件存在且不是目录
	 */
	public static boolean isFile(String sFileName)
	{
		if (TextUtils.isEmpty(sFileName))
		{
			return false;
		}
		File file = new File(sFileName);
		return (file.isDirectory()==false&&file.exists());
	}
	
	/**
	 * The name is inserted as raw regex, so its metacharacters keep their regex meaning. Example:
	 * "abc" with {"txt","epub"} gives ".*abc.*([.]txt$|[.]epub$)"; an empty name gives ".*", and
	 * no types gives no group.
	 */
	public static String buildFilterPattern(String file_name,
			String[] types)
	{
		String result = "";
		if (file_name == null || "".equals(file_name))
		{
			result += (".*");
		}
		else
		{
			result += (".*" + file_name + ".*");
		}

		if (types.length > 0)
		{
			result += ("(");
		}

		for (int i = 0; i < types.length; i++)
		{
			if (i > 0)
				result += ("|");
			result += ("[.]" + types[i] + "$");

		}
		if (types.length > 0)
		{
			result += (")");
		}
		return result;
	}
	
	public static final int countFiles(File file) {
		// Counts only direct children, not those in subdirectories.
		if(file.isDirectory())
			return file.listFiles().length;
		else
			return 0;
	}
	
	/**
	 * 加密文字写入到文件
	 * 
	 * @param path
	 * @param content
	 */
	public static void writeStringToFile(String path, String content)
	{
		if (StringUtils.isBlank(content) || StringUtils.isBlank(path))
			return;

		BufferedOutputStream bos = null;
		File file = new File(path);

		try
		{
			// mkdirs on the full path also creates the path itself as an empty directory, which
			// the following delete removes before createNewFile; if a file already exists there,
			// that delete removes it instead.
			file.mkdirs();
			byte[] enc = CryptoUtil.encrypt(content.getBytes("UTF-8"));

			if (file.exists())
			{
				file.delete();
			}

			boolean isCreateSuccess;
			isCreateSuccess = file.createNewFile();
			if (isCreateSuccess)
			{
				bos = new BufferedOutputStream(new FileOutputStream(file));
				bos.write(enc);
			}
		}
		catch (Exception e)
		{
			// A partly written or unwritable file is deleted so no broken encrypted file is left.
			LOG.e(e);
			if (file.exists())
			{
				file.delete();
			}
		}
		finally
		{
			FILE.close(bos);
		}
	}
	
	public static void deleteRecursively(File inputFile) throws IOException {
		// listFiles is used only to visit each child: the filter deletes subtrees depth-first and
		// itself, while inputFile itself is kept.
		inputFile.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				try {
					if((file.isDirectory())){ //文件夹，递归删除
						FileUtils.deleteRecursively(file);
					}
					file.delete(); //删除自身
				} catch (IOException e) {
					
				}				
				return true;
			}
		});
	}
	
	/**
	 * 删除PATH下的文件及其子文件
	 * 
	 * @param path 文件路径
	 */
	public boolean deleteFileTree(File path)
	{
		if (!path.exists())
		{
			return true;
		}
		// Removes the directory's contents but keeps the directory itself; a path that is a file
		// is deleted.
		if (path.isDirectory())
		{
			File files[] = path.listFiles();
			int n = files.length;
			for (int i = 0; i < n && !cancelled; i++)
			{
				if (files[i].isDirectory())
				{
					if (!deleteFileOrTree(files[i], true))
						return false;
				}
				files[i].delete();
			}
		}
		// Try to delete the file only if it's a file (and we know it exists since we got this far)
		if (path.isFile())
		{
			if (!path.delete())
				return false;
		}
		return true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * 清空文件夹
	 * 
	 * @param path 文件路径
	 * @param deletePath 是否删除文件夹
	 */
	public void clearDirectory(String path, boolean deletePath)
	{
		File file = new File(path);
		if (!file.exists())
		{
			return;
		}
		if (file.isDirectory())
		{
			File files[] = file.listFiles();
			int n = files.length;
			for (int i = 0; i < n && !cancelled; i++)
			{
				if (files[i].isDirectory())
				{
					clearDirectory(files[i].getAbsolutePath(), true);
				}
				files[i].delete();
			}
		}
		// Subdirectories are always removed; deletePath controls only whether the top directory
		// goes too.
		if (deletePath)
		{
			file.delete();
		}
	}

	/**
	 * 复制整个目录
	 * 
	 * @param source 源目录
	 * @param target 目标目录
	 * @return
	 */
	public boolean copyTree(File source, File target)
	{
		// Recurses through directories, creating each target directory, and copies files with
		// copyFile; the first failure ends the whole copy with false.
		if (source.isDirectory())
		{
			File target_path = new File(target.getPath() + "/");
			if (!target_path.exists())
			{
				if (!target_path.mkdirs())
				{
					return false;
				}
			}
			File children[] = source.listFiles();
			int n = children.length;
			for (int i = 0; i < n && !cancelled; i++)
			{
				File child = new File(target.getPath() + "/"
						+ children[i].getName());
				if (!copyTree(children[i], child))
					return false;
			}
			return true;
		}
		return copyFile(source, target);
	}

	/**
	 * 移动文件
	 * 
	 * @param source 源目录
	 * @param target 目标目录
	 * @return
	 */
	public boolean moveFile(File source, File target)
	{
		if (source.renameTo(target))
		{
			deleteFileOrTree(source, true);
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * 删除文件树
	 * 
	 * @param target 文件
	 * @param deleteFile 是否删除文件本身
	 */
	public boolean deleteFileOrTree(File target, boolean deleteFile)
	{
		if (!target.exists())
		{
			return true;
		}
		if (target.isDirectory())
		{
			File files[] = target.listFiles();
			int n = files.length;
			for (int i = 0; i < n && !cancelled; i++)
			{
				if (files[i].isDirectory())
				{
					if (!deleteFileOrTree(files[i], true))
					{
						return false;
					}
				}
				files[i].delete();
			}
		}
		// Try to delete the file only if it's a file (and we know it exists since we got this far)
		if (target.isFile() || deleteFile)
		{
			if (!target.delete())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * 设置取消操作
	 * 
	 * @param cancelled 是否取消
	 */
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public boolean copyFile(File source, File target)
	{
		ByteBuffer buff = ByteBuffer.allocate(4096);
		FileChannel in_fc = null;
		FileChannel out_fc = null;
		boolean bret = true;
		try
		{
			FileInputStream fis_from = new FileInputStream(source.getPath());
			FileOutputStream fis_to = new FileOutputStream(target.getPath());

			in_fc = fis_from.getChannel();
			out_fc = fis_to.getChannel();
			while (true)
			{
				// Each read fills the buffer; flip readies it for writing what was read, and clear
				// resets it for the next read. Cancellation is seen after a read and returns
				// false.
				if (-1 == in_fc.read(buff))
				{
					break;
				}
				if (cancelled)
				{
					bret = false;
					break;
				}
				buff.flip();
				out_fc.write(buff);
				buff.clear();
			}
			in_fc.close();
			out_fc.close();
			fis_from.close();
			fis_to.close();
			return bret;
		}
		catch (IOException ioe)
		{
			return false;
		}
	}
}
