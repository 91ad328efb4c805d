// Replaces the IM client library: takes pushed messages.
package export;

public interface Handler {
  void handle(byte[] op, byte[] params);
}
