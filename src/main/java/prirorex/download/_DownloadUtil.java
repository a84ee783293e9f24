package prirorex.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Downloads one URL into a file with Retrofit and _DownloadInterface. Progress comes from
 * _DownloadBody; the body is written on OkHttp's thread, and every listener call runs on the main
 * thread.
 */
public class _DownloadUtil {

    private static _DownloadUtil instance;
    private final Executor mainThread = new Handler(Looper.getMainLooper())::post;
    // Each download adds its own progress interceptor; all share this client's pool and threads.
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized _DownloadUtil getInstance() {
        if (instance == null) {
            instance = new _DownloadUtil();
        }
        return instance;
    }

    public void downloadFile(String baseUrl, String url, String desPath, _DownloadListener listener) {
        OkHttpClient downloadClient = client.newBuilder()
                .addInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new _DownloadBody(response.body(), mainThread, listener))
                            .build();
                })
                .build();
        // Retrofit's base URL must end in "/": keep only the scheme, host and port of baseUrl.
        _DownloadInterface api = new Retrofit.Builder()
                .baseUrl(HttpUrl.get(baseUrl).resolve("/"))
                .client(downloadClient)
                .callbackExecutor(Runnable::run)
                .build()
                .create(_DownloadInterface.class);
        api.downloadWithDynamicUrl(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    failed(listener, "HTTP " + response.code());
                    return;
                }
                File file = new File(desPath);
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    sink.writeAll(response.body().source());
                } catch (Exception e) {
                    file.delete();
                    failed(listener, String.valueOf(e.getMessage()));
                    return;
                }
                mainThread.execute(() -> listener.onFinish(file));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                failed(listener, String.valueOf(t.getMessage()));
            }
        });
    }

    private void failed(_DownloadListener listener, String message) {
        mainThread.execute(() -> listener.onFailed(message));
    }
}
