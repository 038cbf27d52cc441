// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Registers the app with WeChat; false when WeChat is not installed. */
    boolean registerApp(String appId);

    /** Hands the request to WeChat; false when WeChat is not installed. */
    boolean sendReq(BaseReq req);
}
