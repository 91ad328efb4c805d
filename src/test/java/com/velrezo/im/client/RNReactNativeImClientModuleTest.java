/*
 * Tests the native module end to end against an ImServer started on loopback before each test, so
 * every test begins connected. load builds the module through the package with the given lambda as
 * its event emitter, and here events land in a queue as "name data" strings. call turns a Promise
 * callback into the settled value as a string, and send wraps operator and params in a bridge map
 * before going through call.
 */
package com.velrezo.im.client;

import static org.junit.Assert.*;

import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import export.ImServer;

import java.util.concurrent.*;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RNReactNativeImClientModuleTest {
  private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
  private RNReactNativeImClientModule module;

  @Before
  public void loadAndConnect() throws Exception {
    module = load((name, data) -> events.add(name + " " + data));
    assertEquals("RNReactNativeImClient", module.getName());
    // ServerSocket port 0 takes any free port; connect wants the port as a string.
    String port = "" + new ImServer(0).socket.getLocalPort();
    assertEquals("open", call(promise -> module.connect("127.0.0.1", port, promise)));
  }

  @Test
  public void connectPingsAndRejectsAPortThatIsNotANumberOrRefused() throws Exception {
    assertEquals("1", module.getReadyState());
    // Connecting is expected to start a ping reported as start, success and end; each poll waits
    // five seconds and gives null if nothing came.
    assertEquals("ping {status=start}", events.poll(5, TimeUnit.SECONDS));
    assertEquals("ping {status=success}", events.poll(5, TimeUnit.SECONDS));
    assertEquals("ping {status=end}", events.poll(5, TimeUnit.SECONDS));
    assertEquals("rejected: port should be number string For input string: \"x\"",
        call(promise -> module.connect("127.0.0.1", "x", promise)));
    assertEquals("rejected: Connection refused connect error!",
        call(promise -> load(null).connect("127.0.0.1", "1", promise)));
  }

  @Test
  public void asyncSendResolvesParamsAsTextAndTheMessageArrives() throws Exception {
    module.setRequestProperty("sid", "alice");
    assertEquals("alice", module.getRequestProperty("sid"));
    assertEquals("{params={text=hi, n=1}, operator=, status=success}",
        send(module::asyncSend, "chat", "{\"text\":\"hi\",\"n\":1}"));
    assertEquals("{status=success}", send(module::asyncSend, "chat", "hi")); // after the first's push
    // The pushed event keeps params as the raw JSON text, while the resolved value above shows
    // them parsed into a map.
    assertTrue(events.contains("onMessage {params={\"text\":\"hi\",\"n\":1}, operator=chat}"));
  }

  @Test
  public void syncSendResolvesTheReplyAndSendsWithoutSidReject() throws Exception {
    // ImServer answers any non-ping request without a sid header with code 401 and message "no
    // sid".
    assertEquals("rejected: 401 no sid", send(module::syncSend, "a", "b"));
    assertEquals("rejected: 401 no sid", send(module::asyncSend, "a", "b"));
    module.setRequestProperty("sid", "alice");
    assertEquals("{params=hey, operator=chat, status=success}",
        send(module::syncSend, "chat", "hey"));
  }

  @Test
  public void removedListenerHearsNothingAndResponsePropertiesAreKept() throws Exception {
    module.setRequestProperty("sid", "alice");
    // ImServer pushes only on this path, so removing its listener should leave no onMessage event.
    module.removeMessageListener("/v1/message/listener");
    send(module::asyncSend, "chat", "one"); // its push comes before the next reply
    send(module::asyncSend, "chat", "two");
    assertFalse(events.toString().contains("onMessage"));
    module.setResponseProperty("lang", "en");
    assertEquals("en", module.getResponseProperty("lang"));
  }

  static RNReactNativeImClientModule load(RCTDeviceEventEmitter emitter) {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The emitter goes in as the JS module, so emits through the context reach the lambda.
    context.setJSModule(RCTDeviceEventEmitter.class, emitter);
    return (RNReactNativeImClientModule) new RNReactNativeImClientPackage().createNativeModules(context).get(0);
  }

  /** What the promise settles with, as JavaScript gets it at that moment. */
  static String call(Consumer<Promise> method) throws Exception {
    // Whichever of resolve or reject comes first completes the future and a later one is ignored;
    // get throws TimeoutException if neither comes within five seconds.
    CompletableFuture<String> settled = new CompletableFuture<>();
    method.accept(new Promise() {
      public void resolve(Object value) {
        settled.complete(String.valueOf(value));
      }

      public void reject(String code, String message) {
        settled.complete("rejected: " + code + " " + message);
      }
    });
    return settled.get(5, TimeUnit.SECONDS);
  }

  static String send(BiConsumer<ReadableMap, Promise> method, String operator, String params)
      throws Exception {
    // Both values go in as strings, so JSON params reach the module as text.
    WritableMap payload = Arguments.createMap();
    payload.putString("operator", operator);
    payload.putString("params", params);
    return call(promise -> method.accept(payload, promise));
  }
}
