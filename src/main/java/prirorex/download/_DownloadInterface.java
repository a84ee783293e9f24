/*
 * Retrofit API with one GET whose full URL is supplied per call. @Streaming lets the body be read
 * as a stream instead of being buffered whole in memory.
 */
package prirorex.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Interface: {@link _DownloadInterface}.
 *
 * Description: Progress package - Interface
 */
public interface _DownloadInterface {

    @GET
    @Streaming
    Call<ResponseBody> downloadWithDynamicUrl(@Url String fileUrl);
}
