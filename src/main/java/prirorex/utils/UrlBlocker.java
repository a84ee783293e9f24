package prirorex.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import prirorex.R;

/**
 * Ad and tracker blocker. A URL is blocked when its host, or a domain it lies under, is listed in
 * res/raw/ad_hosts (one host a line). The list is read once and shared, so making one is cheap.
 */
public class UrlBlocker {

    private static Set<String> hosts;

    public UrlBlocker(Context context) {
        synchronized (UrlBlocker.class) {
            if (hosts == null) {
                hosts = readHosts(context);
            }
        }
    }

    private static Set<String> readHosts(Context context) {
        Set<String> set = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.ad_hosts)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    set.add(line.trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException ignored) {
        }
        return set;
    }

    public boolean isBlocked(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        while (!hosts.contains(host)) {
            int dot = host.indexOf('.');
            if (dot < 0) {
                return false;
            }
            host = host.substring(dot + 1);
        }
        return true;
    }
}
