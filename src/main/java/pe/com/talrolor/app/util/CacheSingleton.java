/*
 * Lazily builds one media3 SimpleCache and one OkHttpClient for the whole process and reuses each
 * afterwards. Both getters are synchronized so concurrent first calls cannot create two instances.
 * This matters for SimpleCache, because only one instance may use a cache directory at a time.
 */
package pe.com.talrolor.app.util;

import android.content.Context;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

import okhttp3.OkHttpClient;

@UnstableApi
public class CacheSingleton {
    private static SimpleCache simpleCache = null;
    private static OkHttpClient okHttpClient = null;

    public static synchronized SimpleCache getCacheInstance(Context context) {
        // Only the first caller's context decides the directory and the database provider;
        // contexts passed later are ignored.
        if (simpleCache == null) {
            File dir = new File(context.getCacheDir(), "media3_cache");
            // 200 * 1024 * 1024 = 209,715,200 bytes; above that, the least recently used content
            // is evicted.
            long maxByte = 200 * 1024 * 1024;
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxByte);
            StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
            simpleCache = new SimpleCache(dir, evictor, databaseProvider);
        }
        return simpleCache;
    }

    public static synchronized OkHttpClient getHttpClientInstance() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().build();
        }
        return okHttpClient;
    }
}
