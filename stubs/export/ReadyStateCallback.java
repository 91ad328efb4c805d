// Replaces the IM client library: hears the connection's state.
package export;

public interface ReadyStateCallback {
  void onOpen();

  void onClose();

  void onError(String error);
}
