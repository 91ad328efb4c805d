/*
 * Bridges a native messaging `Client` to React Native JavaScript as the module
 * `RNReactNativeImClient`. `connect` builds the single shared `client` field, or reuses one that
 * is already open, and settles its promise from the client's ready-state callbacks. Every other
 * bridge method works on that field, so each one depends on `connect` having set it first.
 * `setRequestProperty` also subscribes to incoming messages, and `sendEvent` forwards them and
 * ping progress to JavaScript as device events. `syncSend` and `asyncSend` pass an operator and
 * params to the client and resolve with its reply.
 */
package com.velrezo.im.client;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import export.Client;
import export.Handler;
import export.ReadyStateCallback;
import export.RequestStatusCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class RNReactNativeImClientModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;
  /**
   * Null until `connect` runs, and replaced there whenever the current client's ready state is not
   * 1.
   */
  private Client client;
  /**
   * Path under which `setRequestProperty` registers the incoming-message handler, and a key that
   * can be passed to `removeMessageListener`.
   */
  private final String listener = "/v1/message/listener";
  /**
   * Event names that JavaScript listens for: incoming messages arrive as `onMessage` and ping
   * progress arrives as `ping`.
   */
  private final String eventListener = "onMessage";
  private final String eventPing = "ping";

  public RNReactNativeImClientModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNReactNativeImClient";
  }

  @ReactMethod
  public void setRequestProperty(String k, String v) {
    // Every call also registers a fresh handler under `listener` on the current client, in
    // addition to setting the property.
    Log.i("sessionId:::", v);
    client.setRequestProperty(k, v);
    client.addMessageListener(listener, new Handler() {
      // Null operator or params bytes become placeholder text, and non-null bytes are decoded with
      // the platform default charset before being emitted as `onMessage`.
      public void handle(byte[] op, byte[] params) {
        String operator = "no operator";
        if (op != null) {
          operator = new String(op);
        }
        String param = "no params";
        if (params != null) {
          param = new String(params);
        }
        Log.i("receive msg::", param);
        try {
          WritableMap data = Arguments.createMap();
          data.putString("operator", operator);
          data.putString("params", param);
          sendEvent(eventListener, data);
        } catch (Exception e) {
          Log.e("error message receive:", operator + param);
        }
      }
    });
  }

  /**
   * Runs synchronously, so the value returns straight to the blocked JavaScript caller instead of
   * through a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getRequestProperty(String k) {
    return client.getRequestProperty(k);
  }

  @ReactMethod
  public void setResponseProperty(String k, String v) {
    client.setResponseProperty(k, v);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getResponseProperty(String k) {
    return client.getResponseProperty(k);
  }

  @ReactMethod
  public void removeMessageListener(String k) {
    client.removeMessageListener(k);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getReadyState() {
    // The numeric state is returned as text, so an open client yields "1".
    return String.valueOf(client.getReadyState());
  }

  @ReactMethod
  public synchronized void connect(String h, String p, final Promise promise) {
    try {
      // For example, "8080" becomes 8080, while "abc" throws and goes to the catch below.
      long port = Long.parseLong(p);
      // Only keep the existing client while it is in the open state (1)
      if (client == null || client.getReadyState() != 1) {
        // The promise is settled by whichever callback fires: open and close resolve it, and an
        // error rejects it with the client's message as the code.
        client = new Client(h, port, new ReadyStateCallback() {
          @Override
          public void onClose() {
            promise.resolve("close");
          }

          @Override
          public void onError(String e) {
            promise.reject(e, "connect error!");
          }

          @Override
          public void onOpen() {
            // Waits for connect, which holds this lock, to make client the new client.
            synchronized (RNReactNativeImClientModule.this) {}
            promise.resolve("open");
            // `run()` is called directly, so the ping is issued on the thread delivering `onOpen`
            // and not on a new thread.
            new Runnable() {
              private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              @Override
              public void run() {
                try {
                  // Each ping stage is logged with a timestamp and emitted as a `ping` event whose
                  // `status` is start, end, error or success.
                  client.ping(3, null, new RequestStatusCallback() {
                    @Override
                    public void onEnd() {
                      Log.i("ping end !", sdf.format(new Date()));
                      WritableMap wm = Arguments.createMap();
                      wm.putString("status", "end");
                      sendEvent(eventPing, wm);
                    }

                    @Override
                    public void onError(long code, String err) {
                      Log.i("ping error !", sdf.format(new Date()));
                      WritableMap wm = Arguments.createMap();
                      wm.putString("status", "error");
                      sendEvent(eventPing, wm);

                    }

                    @Override
                    public void onStart() {
                      Log.i("ping start !", sdf.format(new Date()));
                      WritableMap wm = Arguments.createMap();
                      wm.putString("status", "start");
                      sendEvent(eventPing, wm);

                    }

                    @Override
                    public void onSuccess(byte[] r, byte[] header) {
                      Log.i("ping success !", sdf.format(new Date()));
                      WritableMap wm = Arguments.createMap();
                      wm.putString("status", "success");
                      sendEvent(eventPing, wm);
                    }
                  });
                } catch (Exception e) {
                  Log.e("im client ping error!", e.getMessage());
                }

              }
            }.run();
          }
        });
      } else {
        // A client that is already open is kept, and the promise resolves at once.
        promise.resolve("open");
      }
      Log.i("open", "11111");
      // Applied to both new and reused clients.
      client.setRetryInterval(3000);
    } catch (Exception e) {
      // A non-numeric port makes Long.parseLong throw and lands here, as does any other failure
      // while building the client.
      promise.reject("port should be number string", e.getMessage());
    }

  }

  @ReactMethod
  public void syncSend(ReadableMap payload, final Promise promise) {
    String operator = payload.getString("operator");
    String params = payload.getString("params");
    Log.i("async send :", operator + " " + params);
    try {
      // Params are encoded with the platform default charset.
      client.syncSend(operator, params.getBytes(), new RequestStatusCallback() {
        WritableMap resp = Arguments.createMap();

        @Override
        public void onEnd() {
          resp.putString("status", "end");
        }

        @Override
        public void onError(long code, String err) {
          promise.reject(String.valueOf(code), err);
        }

        @Override
        public void onStart() {
          resp.putString("status", "start");
        }

        @Override
        public void onSuccess(byte[] op, byte[] p) {
          resp.putString("operator", new String(op));
          resp.putString("params", new String(p));
          resp.putString("status", "success");
          promise.resolve(resp);
        }
      });
    } catch (Exception e) {
      promise.reject("send error:", e.getMessage());
    }
  }

  @ReactMethod
  public void asyncSend(ReadableMap payload, final Promise promise) {
    // The session id is read only for logging.
    String sid = client.getRequestProperty("sid");
    Log.i("sid:\uff1a\uff1a\uff1a", sid);
    String operator = payload.getString("operator");
    String params = payload.getString("params");
    Log.i("async send :", operator + " " + params);
    try {
      Log.i("connection status :", String.valueOf(client.getReadyState()));
      client.asyncSend(operator, params.getBytes(), new RequestStatusCallback() {
        WritableMap resp = Arguments.createMap();

        @Override
        public void onEnd() {
          Log.i("send", "end");
        }

        @Override
        public void onError(long code, String err) {
          promise.reject(String.valueOf(code), err);
        }

        @Override
        public void onStart() {
          Log.i("send", "start");
        }

        // Parses the reply as a JSON object and flattens its top-level keys into string values, so
        // `{"n":1,"o":{"a":2}}` becomes params `n` = "1" and `o` = "{\"a\":2}", while `operator`
        // is always empty.
        @Override
        public void onSuccess(byte[] op, byte[] p) {
          try {
            String res = new String(p);
            JSONObject jobject = new JSONObject(res);
            WritableMap paramsMap = Arguments.createMap();
            Iterator<String> iter = jobject.keys();
            while (iter.hasNext()) {
              String k = iter.next();
              paramsMap.putString(k, jobject.getString(k));
            }
            Log.i("send result:", res);
            resp.putString("operator", "");
            resp.putMap("params", paramsMap);
            Log.i("resp:::", resp.toString());
          } catch (Exception e) {
            // A response that is not a JSON object resolves with the status only
          }
          // Set after the parse attempt, so success is reported whether or not the reply was JSON.
          resp.putString("status", "success");
          promise.resolve(resp);
        }
      });
    } catch (Exception e) {
      Log.i("send", "error");
      Log.e("error", e.getMessage());
      promise.reject("send error:", e.getMessage());
    }
  }

  /**
   * Emits through `RCTDeviceEventEmitter`, so JavaScript receives these events by subscribing to
   * the event name.
   */
  void sendEvent(String eventName, @Nullable WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

}
