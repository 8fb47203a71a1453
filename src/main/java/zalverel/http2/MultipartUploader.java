/*
 * Uploads one file as a multipart/form-data POST whose whole body is built in memory: a part head,
 * file bytes read from a chunk offset, then the closing boundary. initUpload stores the target and
 * creates an HttpChannel with an event callback; send then builds the buffer and posts it. Every
 * channel event is forwarded to the EventSink listener, and on event 5 the source file may be
 * deleted first.
 */
package zalverel.http2;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;

public class MultipartUploader
{
    public HttpChannel channel;

    public String url;

    public String filePath;

    public String formFieldName;

    public boolean deleteAfterUpload;

    /**
     * Multiplier, in BUFFER_SIZE units, for the file offset; it is incremented after each
     * successful read.
     */
    public int chunkIndex;

    /**
     * Chooses the read size in prepareNextChunk; 0 reads firstChunkSize bytes.
     */
    public int stage;

    /**
     * Set by initUpload to the whole file length cast to int.
     */
    public int firstChunkSize;

    public int lastChunkSize;

    /**
     * Complete request body from the last prepareNextChunk call, or null when building it failed.
     */
    public byte[] buffer;

    public static final int BUFFER_SIZE = 1024;

    public static final String BOUNDARY = "---------------------------7dc3342271896";

    /**
     * The closing delimiter is a separate literal, so any change to BOUNDARY needs a matching
     * change here.
     */
    public static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";

    /**
     * Body layout is head bytes, then readSize file bytes, then the end bytes. Example: stage 0,
     * chunkIndex 0 and a 3000-byte file give a buffer of head length + 3000 +
     * BOUNDARY_END.length(), with the file copied in right after the head.
     */
    private void prepareNextChunk()
    {
        buffer = null;

        StringBuilder headStr = new StringBuilder();
        headStr.append("--").append(BOUNDARY).append("\r\n");
        headStr.append("Content-Disposition: form-data; name=\"" + formFieldName + "\"; filename=\"" + FILE.getName(filePath) + "\"\r\n");
        headStr.append("Content-Type: application/octet-stream\r\n");
        headStr.append("\r\n");
        byte[] headBytes;
        try
        {
            headBytes = headStr.toString().getBytes("UTF-8");
        }
        catch (Exception err)
        {
            LOG.E("Upload", "Encoding error 1");
            return;
        }
        // stage 0 sends the whole file, the last chunk uses lastChunkSize
        int readSize = 0;
        if (stage == 0)
        {
            readSize = firstChunkSize;
        }
        else if (stage == (chunkIndex + 1))
        {
            readSize = lastChunkSize;
        }
        else
        {
            readSize = BUFFER_SIZE;
        }
        // BOUNDARY_END is ASCII, so its char count equals its UTF-8 byte count and the array fits
        // the end bytes exactly.
        buffer = new byte[ headBytes.length + readSize + BOUNDARY_END.length() ];
        
        int offset = 0;
        System.arraycopy( headBytes, 0, buffer, 0, headBytes.length );
        offset = headBytes.length;
        
        // Reads from file offset chunkIndex * 1024; on failure buffer is reset to null, which send
        // treats as nothing to post.
        boolean ret = FILE.readData(filePath, chunkIndex * BUFFER_SIZE, readSize, buffer, offset);
        if (ret == false)
        {
            buffer = null;
            return;
        }
        
        offset += readSize;
        
        ++chunkIndex;

        byte[] endBytes = null;
        try
        {
            endBytes = BOUNDARY_END.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            buffer = null;
            LOG.E("Upload", "Encoding error 2");
            return;
        }
        
        System.arraycopy( endBytes, 0, buffer, offset, endBytes.length );
    }

    public void setListener(EventSink listener)
    {
        this.listener = listener;
    }

    public EventSink listener;

    /**
     * initUpload must run first, because it sets filePath and creates channel. A null buffer ends
     * the call without posting or notifying anyone.
     */
    public void send()
    {
        String realUrl = "";
        realUrl += URL.appendURLParam(url);

        prepareNextChunk();

        if (buffer == null)
        {
            return;
        }

        // The header's boundary must equal the one written into the body parts.
        channel.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

        channel.post(realUrl, buffer);
    }

    public void cancel()
    {
        channel.cancel();
    }

    public MultipartUploader()
    {

    }

    /**
     * chunkIndex and stage are not reset here, so values left from an earlier upload carry over.
     */
    public void initUpload(String filePath, String url, String formFieldName, boolean deleteAfterUpload)
    {
        this.url = url;
        this.filePath = filePath;
        this.formFieldName = formFieldName;
        this.deleteAfterUpload = deleteAfterUpload;

        long totalSize = FILE.getSize(filePath);
        firstChunkSize = (int) totalSize;

        channel = new HttpChannel();

        channel.setOnHttpEventListener(new HttpEventCallback()
        {
            @Override
            public void onHttpEvent(HttpRequest channel, int event, Object data)
            {
                // The file is deleted only on event 5 while stage is 0 or equals chunkIndex, and
                // this happens before the listener hears the event. The parameter named channel
                // shadows the field.
                if (event == 5)
                {
                    if (stage == 0 || stage == chunkIndex)
                    {
                        if (MultipartUploader.this.deleteAfterUpload)
                        {
                            FILE.delete(MultipartUploader.this.filePath);
                        }
                    }
                }

                if (listener != null)
                {
                    listener.onEvent(event, data);
                }
            }
        });
    }
}
