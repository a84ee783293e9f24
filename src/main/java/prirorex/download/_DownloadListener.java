package prirorex.download;

import java.io.File;

/**
 * Interface: {@link _DownloadListener}.
 *
 * Description: Progress package - Interface
 */
public interface _DownloadListener {

    /**
     * Percentage values. The service finishes its progress bar when this reaches 100.
     */
    void onProgress(int progress);

    void onFinish(File file);

    void onFailed(String errorInfo);
}
