/*
 * Shares content from a page to WeChat. doWork reads shareType, msgType and msg, creates and
 * registers an IWXAPI, and dispatches on msgType to one sender. An unknown msgType or any
 * Throwable raised during dispatch returns failure; otherwise it returns success. Text is sent on
 * the calling thread. Picture, music, video, link and mini-program shares parse msg as JSON on a
 * new thread because they download an image, so their errors are only logged or printed, after the
 * page has already been told success. Each sender builds a WXMediaMessage, adds a thumbnail where
 * one is available, tags the request with a timestamped transaction and picks the scene from
 * shareType.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.ecpmobilecore.log.DefalutLogger;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 分享功能实现
 */
public class CMDshareToAPP extends BaseCMD {
    /**
     * Side length in pixels of every thumbnail. createScaledBitmap stretches the image to this
     * square whatever its aspect ratio, so a 300x200 picture becomes 150x150.
     */
    private int THUMB_SIZE = 150;

    public CMDshareToAPP(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject data) {
        System.out.println("receiveDispatchData:" + data.toString());

        // shareType only chooses the scene in each sender; msgType chooses the sender, and msg is
        // plain text for "text" and a JSON string for every other type.
        String shareType = data.optString("shareType");
        String msgType = data.optString("msgType");
        String msg = data.optString("msg");

        try {
            // The true argument asks the SDK to check the app signature. registerApp runs before
            // any sender so that the later sendReq calls go out under this app id.
            IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");

            // msgType values are compared exactly and case-sensitively; "voice" produces a music
            // share.
            if ("text".equals(msgType)) {// 文本
                sendText(msg, api, shareType);
            } else if ("picture".equals(msgType)) {// 图片
                sendPic(msg, api, shareType);
            } else if ("voice".equals(msgType)) {// 音乐
                sendVoice(msg, api, shareType);
            } else if ("video".equals(msgType)) {// 视屏
                sendVideo(msg, api, shareType);
            } else if ("url".equals(msgType)) {// url
                sendUrl(msg, api, shareType);
            } else if ("program".equals(msgType)) {// 小程序
                sendProgram(msg, api, shareType);
            } else {
                return mBridge.buildReturn(false, "");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            DefalutLogger.getInstance().OnError("share failed:" + e.getMessage());
            return mBridge.buildReturn(false, "");
        }

        return mBridge.buildReturn(true, "");
    }

    /**
     * msg must be a JSON string. pagePath and webUrl are read with getString, while title, content
     * and imageUrl are read with optString. Any exception in the outer try is logged through
     * DefalutLogger and nothing is sent.
     */
    private void sendProgram(String msg, IWXAPI api, String shareType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject programObj = new JSONObject(msg);
                    String title = programObj.optString("title");
                    String content = programObj.optString("content");
                    String imageUrl = programObj.optString("imageUrl");
                    String pagePath = programObj.getString("pagePath");
                    String webPageUrl = programObj.getString("webUrl");
                    // An image that is missing or cannot be decoded only leaves out the thumbnail.
                    Bitmap thumbBmp = null;
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        // createScaledBitmap can hand back the source object itself, so the
                        // full-size bitmap is recycled only when a separate scaled copy was made.
                        if (thumbBmp != bmp) {
                            bmp.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                    miniProgramObj.webpageUrl = webPageUrl; // 兼容低版本的网页链接
                    miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
                    miniProgramObj.userName = "YOUR_MINIPROGRAM_ORIGINAL_ID"; // 小程序原始ID
                    miniProgramObj.path = pagePath; // 小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
                    WXMediaMessage msgObj = new WXMediaMessage(miniProgramObj);
                    msgObj.title = title; // 小程序消息title
                    msgObj.description = content; // 小程序消息desc
                    // 小程序消息封面图片，小于128k
                    if (thumbBmp != null) {
                        // bmpToByteArray recycles thumbBmp, so the bitmap must not be used after
                        // this line.
                        msgObj.thumbData = bmpToByteArray(thumbBmp, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction is "webpage" followed by the current milliseconds. It only
                    // labels the request and does not set the message type, which comes from the
                    // media object.
                    req.transaction = buildTransaction("webpage");
                    req.message = msgObj;
                    // When shareType matches neither name, scene is not assigned and keeps the
                    // request object's default.
                    if ("WXSceneSession".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if ("WXSceneTimeline".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    api.sendReq(req);

                } catch (Exception e) {
                    DefalutLogger.getInstance().OnError("sendProgram():" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * msg must be JSON with pageUrl, read by getString, plus optional title, content and imageUrl.
     * It is sent as a webpage share from a new thread, and any failure in the outer try is logged
     * and the share is dropped.
     */
    private void sendUrl(String msgText, IWXAPI api, String shareType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject urlObj = new JSONObject(msgText);
                    String title = urlObj.optString("title");
                    String content = urlObj.optString("content");
                    String imageUrl = urlObj.optString("imageUrl");
                    String pageUrl = urlObj.getString("pageUrl");

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = pageUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = content;

                    // The thumbnail is fetched after the message is built; a download failure
                    // only leaves it out.
                    Bitmap thumbBmp = null;
                    // Same thumbnail handling as sendProgram: an empty or unreachable imageUrl, or
                    // data that cannot be decoded, is caught here and leaves thumbBmp null.
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        if (thumbBmp != bmp) {
                            bmp.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (thumbBmp != null) {
                        // Only a successfully scaled thumbnail is attached; it is recycled inside
                        // bmpToByteArray.
                        msg.thumbData = bmpToByteArray(thumbBmp, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Same transaction prefix as sendProgram; only the timestamp suffix tells the
                    // two apart.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    if ("WXSceneSession".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if ("WXSceneTimeline".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    api.sendReq(req);

                } catch (Exception e) {
                    DefalutLogger.getInstance().OnError("sendUrl():" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same flow as sendUrl for a WXVideoObject. Here videoUrl is required, and the thumbnail
     * address comes from the key "image" rather than "imageUrl".
     */
    private void sendVideo(String msgText, IWXAPI api, String shareType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject videoObj = new JSONObject(msgText);
                    String title = videoObj.optString("title");
                    String content = videoObj.optString("content");
                    String imageUrl = videoObj.optString("image");
                    String videoUrl = videoObj.getString("videoUrl");

                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = videoUrl;

                    // Title and content go into the message, not the video object; the video
                    // object carries only the address.
                    WXMediaMessage msg = new WXMediaMessage(video);
                    msg.title = title;
                    msg.description = content;

                    Bitmap thumbBmp = null;
                    // The thumbnail download runs on this background thread, after the message is
                    // built; a failure only leaves the thumbnail out.
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        if (thumbBmp != bmp) {
                            bmp.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (thumbBmp != null) {
                        msg.thumbData = bmpToByteArray(thumbBmp, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The "video" prefix labels the transaction with the share type, followed by
                    // the current milliseconds.
                    req.transaction = buildTransaction("video");
                    req.message = msg;
                    if ("WXSceneSession".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if ("WXSceneTimeline".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    api.sendReq(req);

                } catch (Exception e) {
                    DefalutLogger.getInstance().OnError("sendVoice():" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds a music share from the required musicUrl. As in sendVideo, the thumbnail address is
     * read from "image", and a failed download leaves the thumbnail out.
     */
    private void sendVoice(String msgText, IWXAPI api, String shareType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject voiceObj = new JSONObject(msgText);
                    String title = voiceObj.optString("title");
                    String content = voiceObj.optString("content");
                    String imageUrl = voiceObj.optString("image");
                    String musicUrl = voiceObj.getString("musicUrl");

                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = musicUrl;

                    // The media object is assigned through the field instead of the constructor;
                    // title and description are set the same way as in the other senders.
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = music;
                    msg.title = title;
                    msg.description = content;

                    Bitmap thumbBmp = null;
                    try (InputStream in = new URL(imageUrl).openStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                        if (thumbBmp != bmp) {
                            bmp.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (thumbBmp != null) {
                        msg.thumbData = bmpToByteArray(thumbBmp, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // "music" prefixes the transaction, matching the media object used.
                    req.transaction = buildTransaction("music");
                    req.message = msg;
                    if ("WXSceneSession".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if ("WXSceneTimeline".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    // Runs on the background thread; any exception from sendReq is caught below
                    // and only logged.
                    api.sendReq(req);

                } catch (Exception e) {
                    DefalutLogger.getInstance().OnError("sendVoice():" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * msg is JSON with content and image. The picture at that URL is downloaded and sent as the
     * image data and as the thumbnail, and a missing image makes new URL("") throw.
     */
    private void sendPic(String msgText, IWXAPI api, String shareType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // msg must be JSON. content becomes the description, and image is the address
                    // of the picture to share.
                    JSONObject picObj = new JSONObject(msgText);
                    String content = picObj.optString("content");
                    String imageUrl = picObj.optString("image");

                    // Unlike the other senders, the download sits in the outer try, so a failed
                    // download or decode aborts the whole share instead of only dropping a
                    // thumbnail.
                    InputStream in = new URL(imageUrl).openStream();
                    // A null result from undecodable data makes the code below throw at the latest
                    // in createScaledBitmap; the outer catch only prints the stack trace.
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // The messenger is handed the picture itself: it cannot load a web address.
                    WXImageObject imgObj = new WXImageObject(bmp);

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    msg.description = content;

                    // As in the other senders, the full-size bitmap is recycled only when scaling
                    // produced a separate object.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    if (thumbBmp != bmp) {
                        bmp.recycle();
                    }

                    // There is no null check here because execution only reaches this line after
                    // thumbBmp was created.
                    msg.thumbData = bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The "img" prefix marks the transaction, followed by the current
                    // milliseconds.
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    if ("WXSceneSession".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if ("WXSceneTimeline".equals(shareType)) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    api.sendReq(req);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread because nothing is downloaded. The same text fills the text
     * object and the description, and any exception goes to doWork's catch.
     */
    private void sendText(String text, IWXAPI api, String shareType) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        if ("WXSceneSession".equals(shareType)) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if ("WXSceneTimeline".equals(shareType)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // Called after registerApp in doWork, on the same thread.
        api.sendReq(req);
    }

    /**
     * Encodes the bitmap as PNG and returns the bytes. With needRecycle the bitmap is recycled
     * right after compress, so callers pass true only for bitmaps they no longer need.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before closing; closing a ByteArrayOutputStream does nothing,
        // so the catch below only satisfies the declared IOException.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String buildTransaction(final String type) {
        // Gives the type followed by the current milliseconds, or the bare milliseconds when type
        // is null. Two calls with the same type in the same millisecond give the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
