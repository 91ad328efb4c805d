// Replaces the IM server: a small server on loopback. A ping gets its payload back; any other
// request needs a "sid" header, gets its operator and params back, and they are pushed on
// "/v1/message/listener" to every client. It prints each request.
package export;

import java.io.*;
import java.net.*;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
  private final Set<DataOutputStream> clients = ConcurrentHashMap.newKeySet();
  public final ServerSocket socket;

  public ImServer(int port) throws IOException {
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Client.daemon(this::serve);
  }

  public static void main(String[] args) throws Exception {
    new ImServer(Integer.parseInt(args[0]));
    System.out.println("listening on port " + args[0]);
    Thread.currentThread().join();
  }

  /** Serves one connection, once it has started a thread for the next. */
  private void serve() {
    try (Socket connection = socket.accept()) {
      Client.daemon(this::serve);
      DataInputStream in = new DataInputStream(connection.getInputStream());
      DataOutputStream out = new DataOutputStream(connection.getOutputStream());
      clients.add(out);
      try {
        while (true) {
          handle(out, in.readUTF().split("\0", -1));
        }
      } finally {
        clients.remove(out);
      }
    } catch (IOException e) {
      System.out.println(e);
    }
  }

  private void handle(DataOutputStream out, String[] frame) throws IOException {
    System.out.println(String.join(" ", frame));
    String sid = "";
    for (int i = 4; i + 1 < frame.length; i += 2) {
      sid = frame[i].equals("sid") ? frame[i + 1] : sid;
    }
    boolean ping = frame[0].equals("ping");
    if (!ping && sid.isEmpty()) {
      out.writeUTF(String.join("\0", "err", frame[1], "401", "no sid"));
      return;
    }
    out.writeUTF(String.join("\0", "ok", frame[1], frame[2], frame[3]));
    if (ping) {
      return;
    }
    for (DataOutputStream client : clients) {
      try {
        client.writeUTF(String.join("\0", "push", "/v1/message/listener", frame[2], frame[3]));
      } catch (IOException e) {
        clients.remove(client);
      }
    }
  }
}
