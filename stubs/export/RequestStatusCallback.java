// Replaces the IM client library: hears a request's progress.
package export;

public interface RequestStatusCallback {
  void onStart();

  void onSuccess(byte[] op, byte[] params);

  void onError(long code, String err);

  void onEnd();
}
