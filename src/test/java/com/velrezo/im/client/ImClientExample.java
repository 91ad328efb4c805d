/*
 * Drives the native module by hand against a server already listening and prints what comes back:
 * each emitted event, the connect result, the ready state and each send's outcome. Host, port,
 * sid, messages and the final wait in seconds come from system properties.
 */
package com.velrezo.im.client;

import static com.velrezo.im.client.RNReactNativeImClientModuleTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Does React Native's part for one app; start the stub IM server first (README). */
@RunWith(RobolectricTestRunner.class)
public class ImClientExample {
  @Test
  public void run() throws Exception {
    RNReactNativeImClientModule module = load((name, data) -> System.out.println(name + " " + data));
    System.out.println("connect: " + call(promise -> module.connect(
        System.getProperty("host", "127.0.0.1"), System.getProperty("port", "9000"), promise)));
    System.out.println("getReadyState: " + module.getReadyState());
    module.setRequestProperty("sid", System.getProperty("sid", "example"));
    for (String each : System.getProperty("messages", "chat:hello").split(";")) {
      // A limit of 2 splits only at the first colon, so "chat:a:b" sends operator chat with params
      // "a:b".
      String[] sent = each.split(":", 2);
      System.out.println("asyncSend " + each + ": " + send(module::asyncSend, sent[0], sent[1]));
    }
    Thread.sleep(1000 * Long.getLong("wait", 10));
  }
}
