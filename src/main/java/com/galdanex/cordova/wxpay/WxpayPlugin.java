/*
 * Bridges Cordova JavaScript calls to the WeChat SDK for app payment and web-page sharing. execute
 * routes each action name to pay, share or coolMethod. pay and share create the shared IWXAPI only
 * on their first call, from that request's "appid", and register it. Later calls reuse that
 * instance. Both hand a request to api.sendReq and report a failed send to the callback at once.
 * On paths that finish without an exception, the callback is also stored in the static
 * currentCallbackContext, where response-handling code can deliver the final result. imageByte
 * strips any data-URL prefix before Base64-decoding thumbnails.
 */
package com.galdanex.cordova.wxpay;

import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxpayPlugin extends CordovaPlugin {
  /**
   * Set by the first pay or share call and never reset, so a later call carrying a different
   * "appid" still uses the first registration.
   */
  private IWXAPI api = null;
  /**
   * Static, so other classes can read the id that the API was registered with.
   */
  public static String app_id = null;
   public static final String NO_RESULT = "NO_RESULT";
    public static final String ERR_USER_CANCEL = "ERR_USER_CANCEL";
    public static final String ERR_AUTH_DENIED = "ERR_AUTH_DENIED";
    public static final String ERR_SENT_FAILED = "ERR_SENT_FAILED";
    public static final String ERR_UNSUPPORT = "ERR_UNSUPPORT";
    public static final String ERR_COMM = "ERR_COMM";
    public static final String ERR_UNSUPPORTED_MEDIA_TYPE = "ERR_UNSUPPORTED_MEDIA_TYPE";
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String ERR_WECHAT_NOT_INSTALLED = "ERR_WECHAT_NOT_INSTALLED";
    public static final String ERR_UNKNOWN = "ERR_UNKNOWN";

    public static final int SCENE_CHOSEN_BY_USER = 0;
    public static final int SCENE_SESSION = 1;
    public static final int SCENE_TIMELINE = 2;

    public static final int SHARE_TYPE_APP = 1;
    public static final int SHARE_TYPE_EMOTION = 2;
    public static final int SHARE_TYPE_FILE = 3;

    public static final int SHARE_TYPE_IMAGE = 4;
    public static final int SHARE_TYPE_MUSIC = 5;
    public static final int SHARE_TYPE_VIDEO = 6;
    public static final int SHARE_TYPE_WEBPAGE = 7;

    /**
     * Holds the callback of the latest pay or share call; each new call overwrites it, so only the
     * most recent request can receive an asynchronous answer.
     */
    public static CallbackContext currentCallbackContext;
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Returning false tells Cordova the action is unknown, and Cordova reports that to
        // JavaScript as an invalid action.
        boolean status = true;
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
        } 
        //调起支付
        else if (action.equals("pay")) {
            this.pay(args, callbackContext);
        }else if (action.equals("share")) {
            this.share(args, callbackContext);
        }
        
        else {
            status = false;
        }
        return status;
  }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Both null and "" take the error branch, so only a non-empty first argument is echoed
        // back.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
      * 调起支付
      * @param args 传入的json数据，类似：
        {
          "appid" : "13413474456",
          "partnerid" : "143143443",
          "prepayid" : "asfegsnfgsfasdf",
          "noncestr" : "afsgrdfhserfsvd",
          "timestamp" : "1434353",
          "package" : "erfgszerfwerfwef",
          "sign" : "dfasgdffsergfw4efden",
          "retmsg" : "erfesg",
          "retcode": "err"
        }
     *
     */
    private void pay(JSONArray args, CallbackContext callbackContext) {
        try{
            // isNull(0) is true both for an empty array and for a JSON null first element.
            if (!args.isNull(0)) {

                final  JSONObject json = args.optJSONObject(0);
                if(api == null ){
                     app_id = json.optString("appid");
                     api = WXAPIFactory.createWXAPI(cordova.getActivity(), app_id);
                    api.registerApp(app_id);
                }
           

           
                // A "retcode" key marks an error response: "retmsg" is logged, shown as a toast
                // and returned as the error. If "retmsg" is absent, getString throws and the catch
                // below answers instead.
                if(json==null || json.has("retcode") ){
                    Log.d("PAY_GET", "返回错误" + json.getString("retmsg"));
                    Toast.makeText(cordova.getActivity(), "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
                    callbackContext.error("返回错误" + json.getString("retmsg"));
               
                }else{
                    // sendReq runs on Cordova's thread pool instead of the WebView thread. The
                    // JSON object is final so the anonymous Runnable can capture it.
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            PayReq req = new PayReq();
                            req.appId = json.optString("appid");
                            req.partnerId = json.optString("partnerid");
                            req.prepayId = json.optString("prepayid");
                            req.nonceStr = json.optString("noncestr");
                            req.timeStamp = json.optString("timestamp");
                            req.packageValue = json.optString("package");
                            req.sign = json.optString("sign");
                            // Every payment request carries this fixed extData string.
                            req.extData = "app data";
                            // Only a failed dispatch is reported here; the payment outcome itself
                            // arrives later through currentCallbackContext.
                            if (!api.sendReq(req)) {
                                callbackContext.error("支付失败！");
                            }
                        }
                    });
                    // NO_RESULT with keepCallback keeps the JavaScript callback open, so the error
                    // in the task or a later result can still reach it. This is sent right after
                    // scheduling, usually before the task runs.
                    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                    
                    
                }
             
            } else {
               callbackContext.error("Expected one non-empty string argument.");
            }
              // Reached after either branch unless an exception was thrown, so even a rejected
              // request replaces the stored callback.
              currentCallbackContext = callbackContext;
        }catch(Exception e){
             // Any exception becomes the same generic payment-failure message, with no detail.
             callbackContext.error("支付失败！");
        }

        
    }

    /**
     * Builds a Timeline or chat message from "scene", "type", "url", "data", "title" and
     * "description", then sends it. Validation failures return an error code constant; on a
     * successful send, the callback is stored for the response.
     */
    private void share3(JSONArray args, CallbackContext callbackContext) throws JSONException, NullPointerException {
        JSONObject params = args.getJSONObject(0);
        if(api == null){
            app_id = params.optString("appid");
            api = WXAPIFactory.createWXAPI(cordova.getActivity(), app_id);
            api.registerApp(app_id);
        }
        if (params == null) {
            callbackContext.error(ERR_INVALID_OPTIONS);
            return;
        }

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = String.valueOf(System.currentTimeMillis());

        // getInt throws JSONException when "scene" is missing. Only SCENE_SESSION (1) selects
        // chat; 0, 2 and any other value go to Timeline.
        int paramScene = params.getInt("scene");
        switch (paramScene) {
            case SCENE_SESSION:
                request.scene = SendMessageToWX.Req.WXSceneSession;
                break;
            default:
                request.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
        }

        WXMediaMessage message = null;
        String text = null;
        if (!params.isNull("text")) {
            text = params.getString("text");
        }

        if (params != null) {
            String url = null;
            String data = null;
            if (!params.isNull("url")) {
                url = params.getString("url");
            }
            if (!params.isNull("data")) {
                data = params.getString("data");
            }

            // A missing "type" means web page. For example, type 4 with "url" sets imagePath, and
            // type 4 with only "data" decodes it as image bytes.
            int type = SHARE_TYPE_WEBPAGE;
            if (!params.isNull("type")) {
                type = params.getInt("type");
            }

            switch (type) {
                // These types leave message null, which produces ERR_UNSUPPORTED_MEDIA_TYPE below.
                case SHARE_TYPE_APP:
                case SHARE_TYPE_EMOTION:
                case SHARE_TYPE_FILE:
                case SHARE_TYPE_MUSIC:
                case SHARE_TYPE_VIDEO:
                    break;
                case SHARE_TYPE_IMAGE:
                    WXImageObject imageObject = new WXImageObject();
                    if (url != null) {
                        imageObject.imagePath = url;
                    } else if (data != null) {
                        imageObject.imageData = Base64.decode(data, Base64.DEFAULT);
                    } else {
                        callbackContext.error(ERR_INVALID_OPTIONS);
                        return;
                    }
                    message = new WXMediaMessage(imageObject);
                    break;
                default:
                    WXWebpageObject webpageObject = new WXWebpageObject();
                    // Without a "url" key, webpageUrl stays null.
                    webpageObject.webpageUrl = url;
                    message = new WXMediaMessage(webpageObject);
                    break;
            }

            if (message == null) {
                callbackContext.error(ERR_UNSUPPORTED_MEDIA_TYPE);
                return;
            }

            if (!params.isNull("title")) {
                message.title = params.getString("title");
            }
            if (!params.isNull("description")) {
                message.description = params.getString("description");
            }
            // 设置缩略图
            if (!params.isNull("data")) {
                String thumbData = params.getString("data");
                message.thumbData = Base64.decode(thumbData, Base64.DEFAULT);
            }
        } else if (text != null) {
            WXTextObject textObject = new WXTextObject();
            textObject.text = text;
            message = new WXMediaMessage(textObject);
            message.description = text;
        } else {
            callbackContext.error(ERR_INVALID_OPTIONS);
            return;
        }

        request.message = message;
        // A false return maps to ERR_UNKNOWN; a thrown exception passes its own message to
        // JavaScript.
        try {
            boolean success = api.sendReq(request);
            if (!success) {
                callbackContext.error(ERR_UNKNOWN);
                return;
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return;
        }
        // Reached only after sendReq returned true.
        currentCallbackContext = callbackContext;
    }

 
    /**
     * 分享 
     * @param args
     *
     微信朋友圈分享例子：
     {
     "appid":"YOUR_WECHAT_APP_ID",
     "webpageUrl":"http://www.share.example",
     "image": "data:image/png;base64,/9j/4AAQSkZJ",
     "title": "微信",
     "description": "我才4岁",
     "scene" : "WXSceneSession"
     }
     * @param callbackContext
     */
     private void share(JSONArray args, CallbackContext callbackContext) {
       // Any exception ends in the same share-failed error. That includes the NullPointerException
       // raised when the first element is not a JSON object and optJSONObject returns null.
       try{
            if (!args.isNull(0)) {

                JSONObject json = args.optJSONObject(0);
                if(api == null){
                     app_id = json.optString("appid");
                     api = WXAPIFactory.createWXAPI(cordova.getActivity(), app_id);
                    api.registerApp(app_id);
                }
               
                WXWebpageObject webPage = new WXWebpageObject();
                // optString gives "" for a missing key, so absent fields are sent as empty
                // strings, not null.
                webPage.webpageUrl = json.optString("webpageUrl");
                
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = json.optString("title");
                msg.description = json.optString("description");
              
              
              // When decoding fails, imageByte returns null and the message goes out without a
              // thumbnail.
              msg.thumbData =this.imageByte(json.optString("image"));// 设置缩略图
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                // Only "WXSceneFavorite" and "WXSceneTimeline" are matched exactly. Any other
                // value, including a missing key, goes to chat; the documented "WXSceneSession"
                // lands there too.
                String scene = json.optString("scene");
                if ("WXSceneFavorite".equals(scene)) {
                    req.scene = SendMessageToWX.Req.WXSceneFavorite;
                } else if ("WXSceneTimeline".equals(scene)) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                req.message = msg;
  
               boolean  succ = api.sendReq(req);
                 Log.d("share succ=", "返回" + succ);
                // Unlike pay, no keep-callback result is sent, so a successful send gives
                // JavaScript no immediate reply.
                if (!succ) {
                    callbackContext.error("分享失败！");
                }
            } else {
               callbackContext.error("Expected one non-empty string argument.");
            }
              // Runs on both branches when nothing threw, so even the argument error replaces the
              // stored callback.
              currentCallbackContext = callbackContext;
        }catch(Exception e){
             callbackContext.error("分享失败！");
        }

     }
    
    

  /**
   * 解码base64图片数据，解码失败时返回null
   * @param image  随意一个都行：data:image/png;base64,/9j/4AAQ
   * @return 解码后的字节，失败时为null
   */
    protected byte[] imageByte(String image) {
        byte[] data =null;
            try {

                  // Keeps everything after the first comma. Without a comma, indexOf gives -1 and
                  // +1 makes it 0, so the whole string is kept. For example,
                  // "data:image/png;base64,AAAA" becomes "AAAA".
                  String   imageDataBytes = image.substring(image.indexOf(",")+1);
             // Base64.decode throws IllegalArgumentException on malformed input. The catch
             // swallows it, leaving data null.
             data = Base64.decode(imageDataBytes.getBytes(), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
    }
   
  }
