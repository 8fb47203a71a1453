/*
 * Builds FileDownloadInfor download descriptors from five input shapes: a server JSON object, a
 * JSON string, an Android Bundle, an app-info JSON with a separate download URL, and a URI query
 * string. The URI case also starts the download itself. Each builder resolves the local file path
 * through getDownloadPath and attaches a DownloadExtras holding a report callback URL, the package
 * name and version data. The builders swallow parse and null failures and give back null, so
 * callers must check the result. extractUrl separately pulls the "url" field out of a callback
 * response.
 */
package app.payment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.tools.LOG;

import app.download2.DownloadExtras;
import app.util2.StringUtils;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.accountsync.AccountSync;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadParser
{
    /**
     * Only "downloadurl" and "filename_apk" are read with getString, so a missing key throws
     * JSONException and the broad catch returns null. Every other field falls back to the
     * optString/optInt defaults of empty string or 0. Unlike the other builders, the callback URL
     * comes straight from the JSON's "callback_url" rather than from WebJsBridge.
     */
    public static final FileDownloadInfor parseDownloadInfor(JSONObject json)
    {
        try
        {
            String downloadUrl = json.getString("downloadurl");
            String fileName = json.getString("filename_apk");
            String showName = json.optString("softname");
            String packageName = json.optString("packagename");

            int versionCode = json.optInt("versioncode");

            String iconUrl = json.optString("softicon");

            String ApkSize = json.optString("size");

            String introduce = json.optString("introduce");

            String callback_url = json.optString("callback_url");

            String version = json.optString("version");
            DownloadExtras mFileInforExt = new DownloadExtras();

            // The last two flags are fixed to true here, while parseAppInfo fills the same
            // positions from its IsInstall and Is2Manager fields.
            mFileInforExt.setAll(callback_url, packageName, version, versionCode, false, true, true);

            String FullPath = getDownloadPath(fileName);
            return new FileDownloadInfor(6, FullPath, 0, downloadUrl, iconUrl, fileName, ApkSize, "", "", introduce, versionCode, showName, true, mFileInforExt);
        } catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Never returns null: null or empty input, unparseable JSON and a missing "url" key all yield
     * "". For example, {"url":"abc"} gives "abc", while "not json" is logged and gives "".
     */
    public static String extractUrl(String callBackResult)
    {

        if (TextUtils.isEmpty(callBackResult))
        {
            return "";
        }
        try
        {
            JSONObject data = new JSONObject(callBackResult);
            return data.optString("url", "");
        } catch (JSONException e)
        {
            LOG.e(e);
        } catch (Exception e)
        {
            LOG.e(e);
        }
        return "";

    }

    /**
     * Every builder in this class routes file names through here, so they all use the same path
     * scheme from FileDownloadConfig.
     */
    public static final String getDownloadPath(String fileName)
    {
        return FileDownloadConfig.getDownloadFullPath(fileName);
    }

    /**
     * Returns null for a null string, for a missing, empty or blank "url" or "file", and for any
     * JSON or null-pointer failure. Otherwise it returns a descriptor whose extras carry the
     * report URL and the appid.
     */
    public static final FileDownloadInfor parseDownloadJson(String json)
    {
        FileDownloadInfor downloadInfo = null;
        if (StringUtils.isNullString(json))
            return downloadInfo;

        JSONObject obj;
        try
        {
            obj = new JSONObject(json);
            String url = obj.optString("url");
            String file = obj.optString("file");
            String pk = obj.optString("pk");
            String name = obj.optString("name");
            String icon = obj.optString("icon");
            String size = obj.optString("size");
            String appId = obj.optString("appid");

            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(file))
            {
                return downloadInfo;
            }

            if (StringUtils.isBlank(url) || StringUtils.isBlank(file))
                return downloadInfo;

            String fullPath = getDownloadPath(file);

            // The report URL is derived from "appid". The appid is also stored under "appId" in
            // the extras so later stages can read it back. Version is "" and version code 0
            // because this JSON shape carries neither.
            String callbackUrl = WebJsBridge.getApkReportDownloadUrl(appId);
            DownloadExtras infoExt = new DownloadExtras();
            infoExt.setAll(callbackUrl, pk, "", 0, false, true, true);
            infoExt.put("appId", appId);
            downloadInfo =
                    new FileDownloadInfor(6, fullPath, url, icon, file, size, 0.0, name, true);
            // This constructor form takes no extras argument, so the extras are attached after
            // construction.
            downloadInfo.mFileInforExt = infoExt;

        } catch (JSONException e)
        {
            // A JSONException is logged, while a NullPointerException is dropped silently. Either
            // way downloadInfo is still null, because it is assigned only after every field has
            // been read.
            LOG.e(e);
        } catch (NullPointerException e)
        {
        }

        return downloadInfo;
    }

    /**
     * Mirrors parseDownloadJson, but reads the Bundle keys "URL", "FileName", "PackageName",
     * "ShowName", "IconURL", "ApkSize" and "Id". "Id" feeds both the report URL and the "appId"
     * extra. Returns null for a null bundle, for a blank URL or file name, or on a null-pointer
     * failure.
     */
    public static final FileDownloadInfor fromBundle(Bundle b)
    {
        FileDownloadInfor downloadInfo = null;
        if (b == null)
            return downloadInfo;
        try
        {
            String url = b.getString("URL");
            String fileName = b.getString("FileName");
            String packageName = b.getString("PackageName");

            String showName = b.getString("ShowName");
            String iconUrl = b.getString("IconURL");

            String ApkSize = b.getString("ApkSize");
            String id = b.getString("Id");
            if (StringUtils.isBlank(url) || StringUtils.isBlank(fileName))
                return downloadInfo;

            String FullPath = getDownloadPath(fileName);

            String callbackUrl = WebJsBridge.getApkReportDownloadUrl(id);
            DownloadExtras mFileInforExt = new DownloadExtras();
            mFileInforExt.setAll(callbackUrl, packageName, "", 0, false, true, true);
            mFileInforExt.put("appId", id);
            downloadInfo =
                    new FileDownloadInfor(6, FullPath, url, iconUrl, fileName, ApkSize, 0.0, showName, true);
            downloadInfo.mFileInforExt = mFileInforExt;
        } catch (NullPointerException e)
        {
        }
        return downloadInfo;
    }

    /**
     * The download URL comes from the caller, not from the JSON. Because every read uses an opt
     * method, only a null jsonAppInfo fails, and that returns null. IsInstall defaults to "1" and
     * Is2Manager to "", so an absent IsInstall counts as true and an absent Is2Manager counts as
     * false. For example, {"IsInstall":"0"} gives false and false.
     */
    public static final FileDownloadInfor parseAppInfo(JSONObject jsonAppInfo, String DownLoadUrl)
    {
        try
        {
            String fileName = jsonAppInfo.optString("ApkName", "");
            String showName = jsonAppInfo.optString("ShowName", "");
            String iconUrl = jsonAppInfo.optString("IconUrl", "");
            String ApkSize = jsonAppInfo.optString("ApkSize", "");
            int versionCode = jsonAppInfo.optInt("versioncode");

            String packageName = jsonAppInfo.optString("ApkPackageName", "");
            String isInstall = jsonAppInfo.optString("IsInstall", "1");
            String is2Manager = jsonAppInfo.optString("Is2Manager", "");
            String id = jsonAppInfo.optString("id", "");
            String version = jsonAppInfo.optString("version");
            String FullPath = FileDownloadParser.getDownloadPath(fileName);
            String callbackUrl = WebJsBridge.getApkReportDownloadUrl(id);
            DownloadExtras mFileInforExt = new DownloadExtras();
            mFileInforExt.setAll(callbackUrl, packageName, version, versionCode, false, isInstall.equals("1"),
                    is2Manager.equals("1"));
            mFileInforExt.put("appId", id);
            return new FileDownloadInfor(6, FullPath, 0, DownLoadUrl, iconUrl, fileName, ApkSize, "", "",
                            "", versionCode, showName, true, mFileInforExt);
        } catch (NullPointerException e)
        {
            return null;
        }

    }

    /**
     * Reads the download request from the URI query parameters. Nothing happens when "type" is
     * missing or not a number, because Integer.parseInt(null) and Integer.parseInt("x") both throw
     * NumberFormatException, which is caught. Type 1 opens the market page. Any other type
     * downloads, but only when both "appurl" and "filename" are present.
     */
    public static final void startDownloadFromUri(Activity activity, String uri)
    {
        if (StringUtils.isNullString(uri))
            return;
        try
        {
            Uri u = Uri.parse(uri);
            String appId = u.getQueryParameter("id");
            String type = u.getQueryParameter("type");
            String url = u.getQueryParameter("appurl");
            String name = u.getQueryParameter("appname");
            String file = u.getQueryParameter("filename");
            String pk = u.getQueryParameter("packagename");
            String icon = u.getQueryParameter("softicon");
            String versionCodeStr = u.getQueryParameter("versionCode");

            int ver = Integer.parseInt((type));

            switch (ver)
            {
                case 1:
                    OnlineNavigator.openWebPageWithDownload(activity, URL.URL_MARKET, true);
                    break;

                default:
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(file))
                    {
                        String fullPath = getDownloadPath(file);
                        FileDownloadInfor downloadInfo =
                                new FileDownloadInfor(6, fullPath, url, icon, file, "", -1.0, name, true);

                        String callbackUrl = WebJsBridge.getApkReportDownloadUrl(appId);
                        DownloadExtras ext = new DownloadExtras();
                        // Defaults to -1 when "versionCode" is absent. A non-numeric value throws,
                        // so nothing is passed to AccountSync.
                        int versionCode = -1;
                        if (!StringUtils.isNullString(versionCodeStr))
                        {
                            versionCode = Integer.parseInt(versionCodeStr);
                        }
                        // The last flag is true only for type 2. For example, type=2 gives true,
                        // while type=3 gives false.
                        ext.setAll(callbackUrl, pk, "", versionCode, false, true, ver == 2);
                        ext.put("appId", appId);
                        downloadInfo.mFileInforExt = ext;
                        AccountSync.sync(activity, downloadInfo);
                    }
                    break;

            }
        } catch (NullPointerException | NumberFormatException e)
        {
        }
    }
}
