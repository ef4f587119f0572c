/*
 * Answers WebView resource requests from local files. getStreamByFile uses a file URL's own path,
 * and getStreamByUrlText maps an http URL to urlcache/host/path under the app cache directory.
 * Both pass through fromFile, which returns null when no regular file exists. It picks the MIME
 * type from the extension. The cache root is worked out again from EnvironmentHelper's Context on
 * every call.
 */
package com.symetor.ecpmobile.ecp.utils;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.symetor.ecpmobilecore.util.EnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 页面资源的本地缓存：file:// 资源从本地文件读出；
 * 可缓存的 http 资源从缓存目录 cache/urlcache/主机/路径 读出。没有本地副本时返回null，由WebView自行加载。
 */
public class CCBUrlCache {

    private static CCBUrlCache instance;
    /**
     * Maps lower-case extensions to MIME types. Any extension not listed is served as
     * application/octet-stream.
     */
    private static final Map<String, String> MIME = new HashMap<String, String>();

    static {
        MIME.put("html", "text/html");
        MIME.put("css", "text/css");
        MIME.put("js", "application/javascript");
        MIME.put("png", "image/png");
        MIME.put("jpg", "image/jpeg");
        MIME.put("jpeg", "image/jpeg");
        MIME.put("ico", "image/x-icon");
        MIME.put("gif", "image/gif");
        MIME.put("doc", "application/msword");
        MIME.put("bmp", "image/bmp");
        MIME.put("svg", "image/svg+xml");
        MIME.put("txt", "text/plain");
        MIME.put("woff", "font/woff");
        MIME.put("ttf", "font/ttf");
        MIME.put("eot", "application/vnd.ms-fontobject");
        MIME.put("zip", "application/zip");
    }

    /**
     * Created on the first call. synchronized makes concurrent first calls share one instance.
     */
    public static synchronized CCBUrlCache getInstance() {
        if (instance == null)
            instance = new CCBUrlCache();
        return instance;
    }

    /**
     * 缓存目录
     */
    private File getCacheDir() {
        return new File(EnvironmentHelper.getContext().getCacheDir(), "urlcache");
    }

    /**
     * @summary http 资源的缓存副本，没有时返回null
     */
    public WebResourceResponse getStreamByUrlText(String url) {
        Uri uri = Uri.parse(url);
        // For host h and path /a/b.css, the lookup is urlcache/h/a/b.css, served as text/css.
        return fromFile(new File(new File(getCacheDir(), uri.getHost()), uri.getPath()), uri.getPath());
    }

    /**
     * @summary file:// 资源，文件不存在时返回null
     */
    public WebResourceResponse getStreamByFile(String url) {
        String path = Uri.parse(url).getPath();
        return fromFile(new File(path), path);
    }

    private WebResourceResponse fromFile(File file, String path) {
        // A directory or missing path gives null, leaving the WebView to load the resource itself.
        if (!file.isFile())
            return null;
        try {
            // Every file is labelled utf-8, images included. The opened stream is handed to the
            // WebView in the response.
            return new WebResourceResponse(mimeType(path), "utf-8", new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private String mimeType(String path) {
        // Takes the text after the last dot, so "x.min.JS" gives "js". With no dot, lastIndexOf
        // gives -1 and the whole lowercased path is used as the key. That usually falls through to
        // octet-stream.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = MIME.get(ext);
        return type == null ? "application/octet-stream" : type;
    }
}
