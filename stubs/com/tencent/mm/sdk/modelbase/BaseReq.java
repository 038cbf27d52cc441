// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {
    public String transaction;
}
