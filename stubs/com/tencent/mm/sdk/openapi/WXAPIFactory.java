// Stand-in for the WeChat SDK, which is not to be had here: only what WxpayPlugin uses.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class WXAPIFactory {
    /** WeChat's package: it counts as installed when the PackageManager knows it. */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return isWeChatInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The request is never checked here, unlike the SDK, whose sendReq returns false
                // when checkArgs fails.
                if (!isWeChatInstalled()) {
                    return false;
                }
                context.startActivity(new Intent().setPackage(WECHAT_PACKAGE).putExtra("req", req));
                return true;
            }

            private boolean isWeChatInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
