/*
 * Assembles a diagnostic report archive. buildReport sets the report directory and archive path,
 * then fills the shared account and device parameters. It then calls the subclass hook
 * prepareExtra, writes all parameters as info.json, and zips every registered file into the
 * archive. Files are registered through addFile or addFileWithFlag, and the summed size of
 * accepted files is kept within MAX_FILE_SIZE. The order matters: prepareExtra runs after the
 * common parameters, so a subclass can overwrite them, and before info.json is written, so
 * anything the subclass adds is included.
 */
package zalverel.report;

import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import zalverel.upload.ClientDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportBase
{
	
	/* 每张日志的大小要小于4M */
	public static final long MAX_FILE_SIZE = 4 * 1024 * 1024L;
	
	public static final String BOOK_ID = "book_id";
	public static final String SCENE = "scene";
	public static final String TIMESTAMP = "ts";// 时间戳
	public static final String DEVICE_ID = "device_id";
	public static final String USER_ID = "user_id";
	public static final String CHANNEL_ID = "channel_id";
	public static final String APP_VERSION = "app_version";
	public static final String NETWORK = "network";
	public static final String MODEL_NUMBER = "model_number";
	public static final String APP_PLATFORM = "app_platform";
	public static final String ANDROID_RELEASE = "android_release";
	
	public static final String ERROR_MSG = "error_msg";// 错误详情
	public static final String SCENE_REASON = "scene_reason";// 详细原因描述
	public static final String SCENE_REASON_CODE = "scene_reason_code";// 场景详细原因的代码
	
	public static final String ZIP_SUFFIX = ".iz";
	
	/**
	 * Maps each accepted file to its delete-after-zip flag. The map is created on the first
	 * accepted file, and adding the same file again replaces its flag.
	 */
	public ArrayMap<File, Boolean> files;// 日志文件
	
	public Map<String, String> params;// json参数
	
	public ReportField field;
	public String archivePath; // 压缩文件绝对路径
	public String reportDir;// 存储日志文件的目录
	/**
	 * Byte sum of the accepted files, compared with MAX_FILE_SIZE in addFileWithFlag.
	 */
	public long totalSize;

	public String reason;

	public ReportBase(ReportField field,Map<String, String> params)
	{
		// If either argument is null, both fields stay null, so putParam, fillCommonParams and
		// writeInfoJson then do nothing.
		if (params == null || field == null)
		{
			return;
		}
		this.params = params;
		this.field = field;
	}
	/**
	 * 删除所有日志以及压缩文件
	 */
	private void deleteFiles()
	{
		if (files == null || files.isEmpty())
		{
			return;
		}

		for (Map.Entry<File, Boolean> entry : files.entrySet())
		{
			// Only files registered with flag true, such as info.json, are removed; files added
			// through addFile stay on disk.
			if (entry.getValue())
			{
				File file = entry.getKey();
				file.delete();
			}
		}
	}
	/**
	 * 生成Json文件
	 * 
	 * @param params
	 */
	private void writeInfoJson(Map<String, String> params)
	{
		if (params == null)
			return;
		try
		{
			// Because scene_message is written after prepareExtra, it replaces any value a
			// subclass stored under that key.
			params.put("scene_message", field.getValue());
			String fileName = reportDir + File.separator + "info.json";
			File file = new File(fileName);
			if (!file.exists())
			{
				file.createNewFile();
			}
			JSONObject object = new JSONObject();
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				object.put(entry.getKey(), entry.getValue());
			}
			FILE.writeFile(object.toString().getBytes(), file.getAbsolutePath());
			// The flag true means compressFiles deletes info.json after it has been zipped
			// successfully.
			addFileWithFlag(file, true);// 将info.json加入到压缩包
		}
		catch (JSONException e)
		{
			LOG.e("JSONException", e);
		}
		catch (IOException e)
		{
			LOG.e("IOException", e);
		}
	}
	/**
	 * 填入公有的参数
	 * 
	 * @param params
	 *            json需要上传的参数
	 */
	private void fillCommonParams(Map<String, String> params)
	{
		if (params == null)
			return;
		
		params.put(USER_ID, Account.getInstance().getUserName());
		params.put(DEVICE_ID, ClientDataUtil.getUtdid(APP.getAppContext()));
		params.put(APP_VERSION, Device.APP_UPDATE_VERSION);
		params.put(NETWORK, DeviceInfor.getNetAndApnType(APP.getAppContext()) + "");
		params.put(CHANNEL_ID, Device.CHANNEL_ID);
		params.put(APP_PLATFORM, Device.APP_PLATFORM);
		// SCENE carries the field's code, while scene_message in writeInfoJson carries the field's
		// value.
		params.put(SCENE, field.getCode() + "");
		params.put(MODEL_NUMBER, DeviceInfor.mModelNumber + "");
		params.put(ANDROID_RELEASE, Build.VERSION.RELEASE + "");
		
		// The book id is blank here, and prepareExtra runs afterward, so a subclass can set it
		// through putParam.
		params.put(BOOK_ID, "");
		
		// 时间戳
		params.put(TIMESTAMP, System.currentTimeMillis() + "");
	}
	
	public static void addToZip(ZipOutputStream outputStream, File srcFile,
			String basePath) throws Exception
	{
		// A plain file becomes one entry named basePath plus the file name. A directory recurses
		// with its own name appended to basePath; for example, logs/a.txt with an empty basePath
		// becomes the entry logs/a.txt.
		if (!srcFile.isDirectory())
		{
			byte data[] = new byte[1024];
			int count;
			InputStream in = new FileInputStream(srcFile);
			outputStream.putNextEntry(new ZipEntry(basePath + srcFile.getName()));
			while ((count = in.read(data)) != -1)
			{
				outputStream.write(data, 0, count);
			}
			outputStream.closeEntry();
			in.close();
		}
		else
		{
			File[] subs = srcFile.listFiles();
			for (File sub : subs)
			{
				addToZip(outputStream, sub, basePath + srcFile.getName()
						+ File.separator);
			}
		}
	}

	public String getArchivePath()
	{
		return archivePath;
	}
	
	public void putParam(String key, String value)
	{
		if (params != null)
		{
			params.put(key, value);
		}
		
	}
	
	public File compressFiles()
	{
		// Returns null if buildReport has not set archivePath yet or if no file was accepted.
		if (archivePath == null || files == null || files.isEmpty()){
			return null;
		}
		ZipOutputStream out = null;
		File zipFile = null;
		try
		{
			zipFile = new File(archivePath);
			if (!zipFile.exists())
			{
				zipFile.createNewFile();
			}
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<File, Boolean> entry : files.entrySet())
			{
				File file = entry.getKey();
				if(!file.exists()){
					continue;
				}
				if (file.isDirectory())
				{
					// A registered directory's children are written under the directory's name,
					// and no separate entry is made for the directory itself.
					File subFiles[] = file.listFiles();
					for (File subFile : subFiles)
					{
						addToZip(out, subFile, file.getName() + File.separator);
					}
				}
				else
				{
					addToZip(out, file, "");
				}
			}
			out.finish();
			// Flagged files are deleted only after finish succeeds. On any exception they stay on
			// disk, the partial archive is deleted, and null is returned.
			deleteFiles();
		}
		catch (Exception e)
		{
			if (zipFile != null)
			{
				zipFile.delete();
				zipFile = null;
			}
			LOG.e("compressFile::" + e);
		}
		finally
		{
			Util.close(out);
		}
		return zipFile;
	}
	/**
	 * 生成素材文件，返回params
	 * 
	 * @return params
	 */
	public final Map<String, String> buildReport()
	{
		// The archive name joins the user name and device id, for example u1_abc.iz, so repeated
		// reports for the same user and device reuse one path.
		String baseDir = PATH.getWorkDir() + "report";
		reportDir = baseDir;
		FILE.createDir(reportDir);// 创建目录
		String uid = Account.getInstance().getUserName();
		String uuid = ClientDataUtil.getUtdid(APP.getAppContext());
		archivePath = reportDir + File.separator + uid + "_" + uuid + ZIP_SUFFIX;// 压缩包路径
		fillCommonParams(params);
		prepareExtra();
		writeInfoJson(params);
		// The archive File is discarded here, so callers read it back through getArchivePath; the
		// file there can be missing if compression failed.
		compressFiles();
		return params;
	}

	public abstract Severity getSeverity();

	public abstract void prepareExtra();

	public void addFile(File file)
	{
		addFileWithFlag(file, false);
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	/**
	 * Null or missing files are ignored, and flag true makes compressFiles delete the file once
	 * the archive is written.
	 */
	public void addFileWithFlag(File file, boolean flag)
	{
		if(file==null || !file.exists()){
			return ;
		}
		
		if (files == null)
		{
			files = new ArrayMap<File, Boolean>();
		}

		// 超过一定大小不添加
		totalSize = totalSize + FILE.getFileSize(file);
		if (totalSize <= MAX_FILE_SIZE)
		{
			files.put(file, flag);
		}
		else
		{
			totalSize = totalSize - file.length();// 去掉该文件的大小
			LOG.d("文件过大...");
		}
	}

}
