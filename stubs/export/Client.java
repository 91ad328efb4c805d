// Replaces the IM client library (package export): a small TCP client for ImServer.
// A frame is its text fields joined by NUL and written as one UTF string: its kind, a request's id
// or a push's path, operator, params, then a request's headers.
package export;

import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Client {
  private final Map<String, String> requestProperties = new ConcurrentHashMap<>();
  private final Map<String, String> responseProperties = new ConcurrentHashMap<>();
  private final Map<String, Handler> listeners = new ConcurrentHashMap<>();
  private final Map<String, RequestStatusCallback> pending = new ConcurrentHashMap<>();
  private volatile long readyState;
  private volatile long retryInterval;
  private volatile DataOutputStream out;

  public Client(String host, long port, ReadyStateCallback callback) {
    daemon(() -> {
      do {
        readyState = 0;
        try (Socket socket = new Socket(host, (int) port)) {
          DataInputStream in = new DataInputStream(socket.getInputStream());
          out = new DataOutputStream(socket.getOutputStream());
          readyState = 1;
          callback.onOpen();
          while (true) {
            receive(in.readUTF().split("\0", -1));
          }
        } catch (IOException e) {
          readyState = 3;
          pending.keySet().forEach(id -> fail(id, "connection closed"));
          if (e instanceof EOFException) {
            callback.onClose();
          } else {
            callback.onError(String.valueOf(e.getMessage()));
          }
        }
      } while (retryInterval > 0 && pause(retryInterval));
    });
  }

  public long getReadyState() {
    return readyState;
  }

  public void setRetryInterval(long milliseconds) {
    retryInterval = milliseconds;
  }

  public void setRequestProperty(String k, String v) {
    requestProperties.put(k, v);
  }

  public String getRequestProperty(String k) {
    return requestProperties.getOrDefault(k, "");
  }

  public void setResponseProperty(String k, String v) {
    responseProperties.put(k, v);
  }

  public String getResponseProperty(String k) {
    return responseProperties.getOrDefault(k, "");
  }

  public void addMessageListener(String path, Handler handler) {
    listeners.put(path, handler);
  }

  public void removeMessageListener(String path) {
    listeners.remove(path);
  }

  public void asyncSend(String operator, byte[] params, RequestStatusCallback callback) {
    send("req", operator, params, callback);
  }

  public void syncSend(String operator, byte[] params, RequestStatusCallback callback)
      throws InterruptedException {
    synchronized (callback) {
      String id = send("req", operator, params, callback);
      while (pending.containsKey(id)) {
        callback.wait();
      }
    }
  }

  public void ping(long timeout, byte[] payload, RequestStatusCallback callback) {
    String id = send("ping", "", payload, callback);
    daemon(() -> {
      pause(timeout * 1000);
      fail(id, "ping timed out");
    });
  }

  private String send(String kind, String op, byte[] params, RequestStatusCallback callback) {
    String id = UUID.randomUUID().toString();
    List<String> frame = new ArrayList<>(List.of(kind, id, op, params == null ? "" : new String(params)));
    requestProperties.forEach((k, v) -> Collections.addAll(frame, k, v));
    pending.put(id, callback);
    callback.onStart();
    try {
      if (readyState != 1) {
        throw new IOException("not connected");
      }
      out.writeUTF(String.join("\0", frame));
    } catch (IOException e) {
      fail(id, e.getMessage());
    }
    return id;
  }

  private void receive(String[] frame) {
    if (frame[0].equals("push")) {
      Handler handler = listeners.get(frame[1]);
      if (handler != null) {
        handler.handle(frame[2].isEmpty() ? null : frame[2].getBytes(),
            frame[3].isEmpty() ? null : frame[3].getBytes());
      }
      return;
    }
    RequestStatusCallback callback = pending.get(frame[1]);
    if (callback == null) {
      return;
    }
    synchronized (callback) {
      if (pending.remove(frame[1]) != null) {
        if (frame[0].equals("ok")) {
          callback.onSuccess(frame[2].getBytes(), frame[3].getBytes());
        } else {
          callback.onError(Long.parseLong(frame[2]), frame[3]);
        }
        callback.onEnd();
      }
      callback.notifyAll();
    }
  }

  private void fail(String id, String message) {
    receive(new String[] {"err", id, "-1", String.valueOf(message)});
  }

  private static boolean pause(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
      return true;
    } catch (InterruptedException e) {
      return false;
    }
  }

  static void daemon(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }
}
