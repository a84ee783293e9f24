/*
 * Action strings for the broadcasts the download service sends with a _DownloadInfo extra.
 */
package prirorex.download;

public class _NotifyConstants {
    public static final String PROGRESS = "progress_action";
    public static final String ERROR = "error_action";
    public static final String COMPLETE = "completed_action";
}
