// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public static final int WXSceneFavorite = 2;

        public int scene;
        public WXMediaMessage message;
    }
}
