/*
 * Downloads a video over HTTP into a local file and serves that file's bytes to a reader while the
 * download is still running. configure sets the URL and target path (plus a .tmp path when a
 * temporary file is used), setProgress optionally requests a byte range, and start builds a fresh
 * HttpDownloadTask whose callback updates streamFinished and invalidContentType. read polls
 * whichever file exists and waits a second when no bytes are ready, until those flags end the
 * stream. On completion a temp file is moved onto the final path.
 */
package app.download3;

import android.text.TextUtils;

import zalverel.download.HttpDownloadTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import app.task.DownloadTask2;
import app.util3.ByteReader;
import app.util3.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoStreamSource implements DownloadTask2,ByteReader
{
    public NetworkTypeProvider context;
    public String url;
    public String filePath;
    public String tempFilePath;
    public boolean useTempFile;
    public Map<String, String> requestHeaders;
    /**
     * Set by setProgress; when true, start sends a Range header and connect keeps any existing
     * temp file so the download can resume.
     */
    public boolean rangeRequested;
    public int rangeStart;
    /**
     * Zero means the range has no upper bound, so the Range header ends with a bare dash.
     */
    public int rangeEnd;
    public Map<String, Object> extras;

    public FileInputStream inputStream;
    /**
     * Written by the HTTP callback and close, read by read and isRunning; once true, read returns
     * -1 instead of waiting for more data.
     */
    public boolean streamFinished;
    public HttpDownloadTask httpTask;
    /**
     * Set when a non-redirect response lacks a video content type; makes read throw rather than
     * wait.
     */
    public boolean invalidContentType;
    public Object lock=new Object();

    public VideoStreamSource(NetworkTypeProvider context)
    {
        this.context = context;
        requestHeaders=new HashMap<>();
        extras=new HashMap<>();
    }

    private void onRetry()
    {
    }

    private void onFailure()
    {
        setStreamFinished();
    }

    private void onComplete()
    {
        // Marked finished first, so read stops waiting even when the temp file turns out to be
        // missing.
        setStreamFinished();

        if(useTempFile&&!FileUtils.isFile(tempFilePath))
        {
            onFailure();
            return;
        }
        if(useTempFile)
        {
            // After the move, read finds filePath first and no longer uses the temp file.
            FileUtils.moveFile(tempFilePath,filePath);
        }
    }

    public String getTempFilePath()
    {
        return tempFilePath;
    }

    @Override
    public void reset()
    {
        if (httpTask != null)
        {
            httpTask.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return !streamFinished;
    }

    @Override
    public Object getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public void cancel()
    {
        // Unlike pause and reset, cancel also has the download task delete its file.
        if (httpTask != null)
        {
            httpTask.cancel();
            //删除文件
            httpTask.deleteFile();
        }
    }

    /**
     * Stops the download, releases the file stream and marks the stream finished, so later reads
     * return -1 once no data is left.
     */
    @Override
    public void close()
    {
        if (httpTask != null) {
            httpTask.cancel();
        }
        if(inputStream!=null){
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStreamFinished();
    }

    //结束下载
    private void setStreamFinished()
    {
        streamFinished = true;
    }
    @Override
    public void setHeaders(HashMap<String, String> map)
    {
        requestHeaders=map;
    }

    @Override
    public void pause()
    {
        if (httpTask != null)
        {
            httpTask.cancel();
        }
    }

    @Override
    public void setParams(HashMap<String, Object> map)
    {
        extras=map;
    }

    public void configure(String url,String filePath,boolean useTempFile)
    {
        this.url=url;
        this.filePath=filePath;
        this.useTempFile=useTempFile;
        if(useTempFile)
        {
            // For example, movie.mp4 downloads into movie.mp4.tmp until it completes.
            tempFilePath=filePath+".tmp";
        }
    }

    /**
     * Treats offset as a position in the file: it reopens the finished file or, failing that, the
     * temp file, skips offset bytes and reads up to length bytes into the start of buffer.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {

        int readSize=0;
        String targetFile=null;
        if(FileUtils.isFile(filePath))
        {
            targetFile=filePath;
        }else
        if(FileUtils.isFile(tempFilePath))
        {
            targetFile=tempFilePath;
        }

        if(targetFile!=null)
        {
            if(inputStream!=null)
            {
                inputStream.close();
            }
            inputStream=new FileInputStream(targetFile);

            // Reads only when the file already holds more than offset bytes and the skip landed
            // exactly on offset; otherwise readSize stays 0.
            if(inputStream.available() > offset&&offset==inputStream.skip(offset))
            {
                readSize=inputStream.read(buffer,0,length);
            }

            if(readSize==-1&&targetFile==filePath)
            {
                readSize=-1;
            }
        }
        // With no data, an invalid content type raises an error, a finished stream reports end of
        // file, and a running download waits one second before returning so the caller retries.
        if(readSize==0||readSize==-1)
        {
            if(invalidContentType)
            {
                throw new IOException("video content-type err");
            }else {
                if(streamFinished)
                {
                    return -1;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return readSize;
    }

    @Override
    public void start()
    {
        // connect must run first because the Range header is put on the task it creates.
        connect();
        if(rangeRequested)
        {
            int contentRangeStart=this.rangeStart;
            int contentRangeEnd=rangeEnd;

            // 通过判断文件是否存在
            if(useTempFile&&FileUtils.isFile(tempFilePath))
            {
                // Resumes after the bytes already on disk: rangeStart 100 with a 50-byte temp file
                // asks for bytes=150-.
                contentRangeStart+= (int)FileUtils.getFileSize(tempFilePath);
                // With rangeStart 0, rangeEnd 1000 and a 1000-byte temp file, 1000>=1000, so the
                // temp file is dropped and the request restarts at bytes=0-1000.
                if(contentRangeEnd!=0&&contentRangeStart>=contentRangeEnd){
                    //临时下载的文件有问题，已经是最大容量，那么重新来~
                    FileUtils.deleteFile(tempFilePath);
                    contentRangeStart=this.rangeStart;
                }
            }
            String rangeVal="bytes="+contentRangeStart+"-";
            if(contentRangeEnd!=0) {
                rangeVal+=contentRangeEnd;
            }
            httpTask.putHeader("Range", rangeVal);
        }

        try {
            // The target file is created up front so read can open it before any bytes arrive; any
            // exception here ends the stream through onFailure.
            File file=new File(useTempFile?tempFilePath:filePath);
            if(!file.exists())
            {
                if(!file.createNewFile())
                {
                    throw new IOException();
                }
            }

            httpTask.onProgress(rangeStart,rangeEnd);
            httpTask.resumeDownload(url, useTempFile ? tempFilePath : filePath);
        }catch (Exception e){
            onFailure();
        }
    }

    @Override
    public void setProgress(int start, int end)
    {
        rangeRequested=true;
        rangeStart=start;
        rangeEnd=end;
    }

    private void connect()
    {
        // Without a requested range the download starts over, so an existing temp file is removed.
        if(!rangeRequested&&useTempFile){
            FileUtils.deleteFile(tempFilePath);
        }
        // The previous task is cancelled so only one task writes the file and fires callbacks.
        if(httpTask!=null)
        {
            httpTask.cancel();
            httpTask=null;
        }

        httpTask=new HttpDownloadTask(context);
        httpTask.setListener2(httpListener);
    }

    public HttpEventCallback httpListener=new HttpEventCallback()
    {
        @Override
        public void onHttpEvent(HttpRequest httpTask, int eventType, Object data)
        {
            // Event 10 on a non-redirect request supplies the response headers as a map; events 0,
            // 7 and 8 route to failure, completion and the retry hook.
            switch (eventType)
            {
                case 10:
                    if(!httpTask.isRedirect())
                    {
                        HashMap<String,String> responseHeaders = (HashMap<String,String>)data;
                        String contentType = responseHeaders.get("content-type");
                        // A missing or non-video content type flags the stream and cancels the
                        // request, which makes read throw.
                        if(TextUtils.isEmpty(contentType)||!contentType.contains("video"))
                        {
                            invalidContentType = true;
                            httpTask.cancel();
                        }
                    }
                    break;
                case 0:
                    onFailure();
                    break;
                case 7:
                    onComplete();
                    break;
                case 8:
                    onRetry();
                    break;
            }
        }
    };
}
