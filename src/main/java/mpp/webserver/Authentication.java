/*
 * Holds one authenticated client's name and symmetric key, and uses that key with Secrets to
 * decrypt request bodies and encrypt outgoing text. The one-argument constructor leaves the key
 * null.
 */
package mpp.webserver;

import java.io.IOException;

import javax.crypto.SecretKey;

import mpp.library.HttpReceiver;
import mpp.library.Secrets;
import mpp.library.Util;

public class Authentication {

  private final String clientName;

  private final SecretKey clientKey;

  public Authentication(String clientName) {
    this(clientName, null);
  }

  public Authentication(String clientName, SecretKey clientKey) {
    this.clientName = clientName;
    this.clientKey = clientKey;
  }

  public String getBody(HttpReceiver receiver) throws Exception {
    return Secrets.decrypt(receiver.getBody(), clientKey);
  }

  public SecretKey getClientKey() {
    return clientKey;
  }

  public String getClientName() {
    return clientName;
  }

  /**
   * Sends the response encrypted with the client key. If encryption throws, it logs and sends a
   * 500 carrying the exception text, so the caller still gets a reply.
   */
  public void sendResponse(HttpReceiver receiver, String response) throws IOException {
    try {
      receiver.sendResponse(Secrets.encrypt(response, clientKey));
    } catch (Exception exc) {
      Util.Log.w(Util.getLogClass(WebServer.class), "Error creating response" + response, exc);
      receiver.sendResponse(500, "Encryption Error " + exc);
    }
  }

  public String getEncrypted(String result) throws Exception {
    return Secrets.encrypt(result, clientKey);
  }

}
