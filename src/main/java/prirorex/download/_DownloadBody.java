/*
 * Wraps an OkHttp ResponseBody so that reading it reports percent complete to a _DownloadListener.
 * Length and type are passed straight through from the wrapped body. source() lazily wraps the
 * inner source in a ForwardingSource that counts bytes on each read. Progress is posted through
 * the executor when one is given, and otherwise sent on the thread doing the read.
 */
package prirorex.download;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * ResponseBody
 *
 * Description : DownloadBody
 */

public class _DownloadBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final _DownloadListener downloadListener;
    /**
     * Built on first call and cached, so repeated source() calls share one buffer and one byte
     * count.
     */
    private BufferedSource bufferedSource;
    private final Executor executor;

    public _DownloadBody(ResponseBody responseBody, Executor executor, _DownloadListener downloadListener) {
        this.responseBody = responseBody;
        this.downloadListener = downloadListener;
        this.executor = executor;
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {

            // Running total for this wrapper; it is never reset, so the body should be read only
            // once.
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                // A body of unknown (-1) or zero length reports no percent.
                if (downloadListener != null && responseBody.contentLength() > 0) {
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Multiplying before dividing keeps integer precision: 500 of 2000 bytes gives
                    // 50000 / 2000 = 25. At end of stream nothing is added, so the last percent is
                    // reported again.
                    int progress = (int) ((totalBytesRead * 100) / responseBody.contentLength());
                    if (executor != null) {
                        // progress is a new local on each read, so each queued task reports the
                        // value from its own read.
                        executor.execute(() -> downloadListener.onProgress(progress));
                    } else {
                        downloadListener.onProgress(progress);
                    }
                }
                return bytesRead;
            }

        };
    }
}
