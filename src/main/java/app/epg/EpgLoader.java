/*
 * A suspending task that refreshes the program guide. It reads the configured guide URL and
 * snapshots the active channel names. It then either parses a fresh cache file, or downloads the
 * guide, saves it and parses the saved copy. Downloads follow redirects by hand and undo gzip
 * before writing the cache, and built-in sources are tried before the configured one, stopping at
 * the first that both downloads and parses. Results land in EpgManager state, and every path that
 * completes returns Unit. invoke and create give each run its own instance bound to the same
 * context.
 */
package app.epg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.text.StringsKt;

import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public final class EpgLoader extends SuspendLambda implements Function2<Object, Object, Object> {

    /** 程序上下文环境 */
    public final Context context;

    public EpgLoader(Context context, Continuation completion) {
        super(2, completion);
        this.context = context;
    }

    @Override // Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance for the given continuation and runs its body at once,
        // with Unit as the resumed value.
        return new EpgLoader(this.context, (Continuation) obj2).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * 下载并解析 EPG; 一天内且足够大的缓存文件直接解析, 否则依次尝试各个地址
     */
    @Override // SuspendLambda
    public final Object invokeSuspend(Object obj) {
        // A failure carried in by the continuation is rethrown before any work starts.
        ResultKt.throwOnFailure(obj);

        String epgUrlStr = AppSettings.getActiveEpgUrl();

        Log.d("EpgManager", "loadEpg called, url=".concat(epgUrlStr));
        if (epgUrlStr.length() == 0) {
            Log.d("EpgManager", "EPG url is empty, skipping");
            return Unit.INSTANCE;
        }

        Set<String> channelNames = EpgManager.channelNames;
        Set activeNames;
        // The shared name set is copied under its own monitor, and parsing uses the copy rather
        // than the live set.
        synchronized (channelNames) {
            activeNames = CollectionsKt.toSet(channelNames);
        }
        Log.d("EpgManager", "Active channel count: " + activeNames.size());

        // The cache file is keyed by the URL's hash, so switching URLs selects another file; a
        // hash of -42 gives epg_cache_-42.xml.
        String cacheName = "epg_cache_" + epgUrlStr.hashCode() + ".xml";
        File file = new File(this.context.getCacheDir(), cacheName);

        boolean exists = file.exists();
        long length = file.exists() ? file.length() : 0L;
        Log.d("EpgManager", "Cache file: " + file.getAbsolutePath() + ", exists=" + exists + ", size=" + length);

        File[] listFiles = this.context.getCacheDir().listFiles();
        if (listFiles != null) {
            // Every other file whose name starts with epg_cache is removed, so at most the current
            // URL's cache remains.
            for (File oldFile : listFiles) {
                String oldName = oldFile.getName();
                if (StringsKt.startsWith(oldName, "epg_cache", false) && !Intrinsics.areEqual(oldName, cacheName)) {
                    Log.d("EpgManager", "Deleting old cache: " + oldName);
                    oldFile.delete();
                }
            }
        }

        // The cache is reused only if it exceeds 1000 bytes and was modified less than 86400000 ms
        // (24 hours) ago. A 500-byte file or a two-day-old file falls through to download.
        if (file.exists() && file.length() > 1000 && System.currentTimeMillis() - file.lastModified() < 86400000) {
            Log.d("EpgManager", "Using cached EPG file (" + file.length() + " bytes)");
            try {
                EpgManager.parseXml(new FileInputStream(file), activeNames);
                Log.d("EpgManager", "Parsed from cache, programs map size: " + EpgManager.programsByChannel.size());
                return Unit.INSTANCE;
            } catch (Exception e) {
                Log.e("EpgManager", "Failed to parse cached EPG, deleting cache", e);
                // A cache that fails to parse is deleted, and execution falls through to the
                // download path instead of returning.
                file.delete();
            }
        }

        // Built-in EPG URLs are tried first, the configured one last
        Iterable defaultEpgs = CollectionsKt.listOf(new String[]{
                "https://epg.cdn.loc.cc/xml",
                "http://epg.112114.xyz/pp.xml",
                "https://epg.v1.mk/fy.xml"
        });
        List m3uHeaderEpgs = CollectionsKt.listOf(epgUrlStr);

        List fallbackUrlsTemp = new ArrayList();
        for (Object candidate : defaultEpgs) {
            // The configured URL is dropped from the defaults and appended at the end, so it is
            // tried exactly once. If it equals the second default, the order becomes first
            // default, third default, configured URL.
            if (!Intrinsics.areEqual(candidate, epgUrlStr)) {
                fallbackUrlsTemp.add(candidate);
            }
        }
        List<String> fallbackUrls = CollectionsKt.plus(fallbackUrlsTemp, m3uHeaderEpgs);
        Iterator it = fallbackUrls.iterator();
        boolean success = false;

        while (it.hasNext()) {
            // success is checked before the next URL is taken, so the loop ends after the first
            // source that downloads and parses.
            if (success) break;
            String urlStr = (String) it.next();

            Log.d("EpgManager", "Trying EPG URL: " + urlStr);
            try {
                URL currentUrl = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) currentUrl.openConnection();
                
                int redirects = 0;
                while (true) {
                    // Timeouts, agent and redirect mode are set on every pass because each
                    // redirect opens a new connection with default settings.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(90000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
                    // Automatic redirects are off so the loop can follow them itself, including
                    // ones that switch between http and https, which HttpURLConnection does not
                    // follow on its own.
                    conn.setInstanceFollowRedirects(false);
                    
                    int status = conn.getResponseCode();
                    Log.d("EpgManager", "HTTP status: " + status + " for " + currentUrl);
                    
                    if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                        String location = conn.getHeaderField("Location");
                        Log.d("EpgManager", "Redirect to: " + location);
                        // Following stops on a missing Location or after six redirects, once the
                        // counter exceeds 5. The last redirect status then fails the 200 check
                        // below, and the next URL is tried.
                        if (location == null || redirects > 5) {
                            break;
                        }
                        // Resolving against the current URL lets relative Location values such as
                        // /guide.xml work.
                        currentUrl = new URL(currentUrl, location);
                        conn = (HttpURLConnection) currentUrl.openConnection();
                        redirects++;
                    } else {
                        break;
                    }
                }

                // Only a final 200 response is saved; any other status moves on to the next URL.
                int finalStatus = conn.getResponseCode();
                if (finalStatus == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    
                    BufferedInputStream processedStream;
                    if (inputStream instanceof BufferedInputStream) {
                        processedStream = (BufferedInputStream) inputStream;
                    } else {
                        processedStream = new BufferedInputStream(inputStream, 8192);
                    }
                    
                    InputStream finalStream = processedStream;
                    String contentEncoding = conn.getHeaderField("Content-Encoding");
                    
                    // 先读出开头几个字节用于识别 gzip 魔数, 再退回
                    processedStream.mark(4);
                    byte[] magic = new byte[4];
                    // read may return fewer than four bytes; unread slots stay zero, which cannot
                    // match the gzip header test below.
                    finalStream.read(magic);
                    processedStream.reset();
                    
                    boolean gzip = false;
                    if (contentEncoding != null) {
                        String lowerCase = contentEncoding.toLowerCase(Locale.ENGLISH);
                        gzip = StringsKt.contains(lowerCase, "gzip", false);
                    }
                    if (!gzip) {
                        String finalUrl = currentUrl.toString();
                        // When the header does not announce gzip, the code checks for a
                        // case-insensitive .gz suffix on the final URL or the gzip header bytes
                        // 0x1F 0x8B, which are 31 and -117 as signed bytes.
                        gzip = StringsKt.endsWith(finalUrl, ".gz", true) || magic[0] == 31 && magic[1] == -117;
                    }
                    
                    if (gzip) {
                        Log.d("EpgManager", "Decompressing gzip stream for " + urlStr);
                        // The decompressing wrapper sits over the buffered stream, so the cache
                        // file always receives plain XML.
                        finalStream = new GZIPInputStream(finalStream);
                    }
                    
                    Log.d("EpgManager", "Saving EPG to cache: " + file.getAbsolutePath());
                    
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        try {
                            // Both streams are closed whether the copy succeeds or throws: the
                            // inner closeFinally closes the input and the outer one closes the
                            // file output.
                            ByteStreamsKt.copyTo(finalStream, fileOutputStream, 8192);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(finalStream, t);
                            throw t;
                        }
                        CloseableKt.closeFinally(finalStream, null);
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(fileOutputStream, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                    // success is set before parsing, so a parse failure below can reset it and let
                    // the loop try the next source.
                    success = true;
                    Log.d("EpgManager", "Saved " + file.length() + " bytes to cache (plain XML), now parsing...");
                    try {
                        EpgManager.fixXmlEntities(file);
                        EpgManager.parseXml(new FileInputStream(file), activeNames);
                        Log.d("EpgManager", "Parsing done! Programs map size: " + EpgManager.programsByChannel.size());
                    } catch (Exception e) {
                        Log.e("EpgManager", "XML parse failed for " + urlStr + ": " + e.getClass().getName() + ": " + e.getMessage(), e);
                        // A saved file that fails to parse is deleted, so a later run cannot
                        // mistake it for a valid cache.
                        file.delete();
                        success = false;
                    }
                } else {
                    Log.e("EpgManager", "EPG download failed with HTTP " + finalStatus + " for " + urlStr + ", trying next...");
                }
            } catch (Exception e) {
                // Any error for one URL, from a malformed address to a timeout, is logged and the
                // loop moves on to the next; it does not abort the task.
                Log.e("EpgManager", "EPG download error for " + urlStr + ": " + e.getClass().getName() + ": " + e.getMessage());
            }
        }

        if (!success) {
            Log.e("EpgManager", "All EPG URLs failed to download");
        }

        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        // This is the coroutine factory: it binds a new instance to the given completion with the
        // same context.
        return new EpgLoader(this.context, completion);
    }
}
