// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
    public byte[] imageData;
}
