// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.modelmsg;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {
    /** What a message carries: a web page, an image or a text. */
    public interface IMediaObject extends Serializable {
    }

    public final IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
