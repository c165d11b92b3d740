/*
 * Describes one web server: its port, RSA-style key pair, secured flag and the list of clients it
 * accepts. It can be loaded from and saved to JSON. For each request, getAuthentication reads the
 * HTTP Basic header, decrypts both credential halves with the server private key, and matches the
 * password against the configured clients. The matched client's replay check must pass, and the
 * result is an Authentication carrying that client's symmetric key. Later request and response
 * bodies go through that Authentication.
 */
package mpp.webserver;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

import mpp.library.HttpReceiver;
import mpp.library.Secrets;
import mpp.library.Util;

public class ServerDefinition {

  public static final int DEFAULT_PORT = 8080;

  public static enum JsonData {
    name,
    clients,
    secured,
    port,
    connected,
    publicKey,
    privateKey,
    servers,
    password
  }

  /**
   * Used to track client validation used to avoid replay and duplicate
   */
  private static class Validated {

    /**
     * Splits at the last '+', so "a+b+42" gives value "a+b" and validation 42. It returns null
     * when there is no '+' or the tail is not a number.
     */
    public static Validated validate(String value) {
      int index = value.lastIndexOf('+');
      if (index < 0)
        return null;
      try {
        return new Validated(
          value.substring(0, index),
          Long.parseLong(value.substring(index+1)));
      } catch (Throwable t) {
        return null;
      }
    }

    String value = null;

    long validation = 0;

    public Validated(String value, long validation) {
      this.validation = validation;
      this.value = value;
    }

    @Override
    public String toString() {
      return value + "/" + validation;
    }
  }

  /**
   * Stores all servers
   */
  private static List<ServerDefinition> definitions = null;

  /**
   * Returns null rather than throwing when the list is unset or the index is past its end.
   */
  public static ServerDefinition getDefinition(int index) {
    return definitions != null && definitions.size() > index ?
      definitions.get(index) : null;
  }

  /**
   * The port defaults to DEFAULT_PORT and secured defaults to true. A stored key pair is used only
   * when both halves are present; otherwise the constructor generates a new one.
   */
  public static ServerDefinition loadFrom(JsonObject json) throws Exception {
    int port = ServerDefinition.DEFAULT_PORT;
    if (json.has(JsonData.port.toString())) {
      port = json.get(JsonData.port.toString()).getAsInt();
    }
    KeyPair keyPair = null;
    if (json.has(JsonData.privateKey.toString()) &&
        json.has(JsonData.publicKey.toString())) {
      keyPair = new KeyPair(
        Secrets.getPublicKey(json.get(JsonData.publicKey.toString()).getAsString()),
        Secrets.getPrivateKey(json.get(JsonData.privateKey.toString()).getAsString()));
    }
    boolean secured = true;
    if (json.has(JsonData.secured.toString())) {
      secured = json.get(JsonData.secured.toString()).getAsBoolean();
    }
    ServerDefinition definition = new ServerDefinition(
      Util.get(json, JsonData.name.toString()),
      port, keyPair, secured);
    if (json.has(JsonData.clients.toString())) {
      JsonArray clients = json.get(JsonData.clients.toString()).getAsJsonArray();
      for (int c = 0; c < clients.size(); c++) {
        JsonObject client = clients.get(c).getAsJsonObject();
        definition.clients.add(ClientDefinition.loadFrom(client));
      }
    }
    return definition;
  }

  /**
   * Clients in insertion order. Lookups return the first match.
   */
  private List<ClientDefinition> clients = new ArrayList<ClientDefinition>();

  private int port;

  private KeyPair keyPair;

  private String name;

  private boolean secured = false;

  public ServerDefinition(String name, int port, boolean secured) {
    this(name, port, null, secured);
  }

  public ServerDefinition(String name, int port, KeyPair keyPair, boolean secured) {
    this.port = port;
    this.name = name;
    this.secured = secured;
    try {
      // If key generation fails, the error is only logged and keyPair stays null, so later key
      // accessors would fail.
      this.keyPair = keyPair == null ? Secrets.generateKeyPair() : keyPair;
    } catch (Exception exc) {
      Util.Log.wtf(Util.getLogClass(this), "Error generating keypair", exc);
    }
  }

  public void addClient(ClientDefinition client) {
    clients.add(client);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o != null && o instanceof ServerDefinition) {
      ServerDefinition other = (ServerDefinition) o;
      if (super.equals(other) && port == other.port && Secrets.getKeyString(keyPair.getPrivate())
        .equals(Secrets.getKeyString(other.keyPair.getPrivate()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Authentication uses standard HTTP basic authentication
   * @param receiver source of authentication information
   * @param realm realm announced to the client when credentials are missing
   * @return Authentication, or null if a response has already been sent
   * @throws IOException if not authenticated and no response was sent
   */
  public Authentication getAuthentication(HttpReceiver receiver, String realm) throws IOException {
    boolean responded = false;
    Authentication result = null;
    try {
      // credentials are encrypted with the server public key
      String authorization = receiver.getRequestHeader(HttpReceiver.Headers.Authorization);
      // With no header, it sends a 401 with a WWW-Authenticate-style challenge naming the realm,
      // prompting the client to supply credentials.
      if (authorization == null) {
        receiver.sendResponse(HttpReceiver.Headers.Authenticate, "Basic realm=\"" + realm + "\"",
          401, "Client Authentication Required");
        responded = true;
      } else {
        // Flag 0 is Base64.DEFAULT. After decoding, the text must split on ':' into exactly two
        // parts, or no client is matched.
        authorization = new String(Base64.decode(authorization.replace("Basic ", ""), 0));
        String[] credentials = authorization.split(":");
        if (credentials.length == 2) {
          // encrypted initial request is
          //   Encrypted(clientKey+nonce)
          Validated client = Validated.validate(
            Secrets.decrypt(credentials[0], getPrivateKey()));
          // Each half decrypts to "value+validation". A half that fails to parse yields null, and
          // the dereference below then lands in the catch block, which answers 401.
          Validated password = Validated.validate(
            Secrets.decrypt(credentials[1], getPrivateKey()));
          // Both halves must carry the same validation value, which ties the name to the password
          // in a single request. For example, "alice+5000" and "<hexkey>+5000" pass, while
          // "<hexkey>+5001" does not.
          if (client.validation == password.validation) {
            // is this a client we have configured?
            for (ClientDefinition check : clients) {
              // The client's replay check runs only after its key matches, so an unmatched key
              // never changes any client's replay state.
              if (check.getHexKey().equals(password.value)
                  && check.validateRequest(client.validation)) {
                // The name in the result comes from the decrypted request, not from the stored
                // ClientDefinition.
                result = new Authentication(client.value, Secrets.getSecretKey(password.value));
                break;
              }
            }
          }
        }
        if (result == null) {
          receiver.sendResponse(401, "Client not authorized");
          responded = true;
        }
      }
    } catch (Throwable thr) {
      Util.Log.wtf(Util.getLogClass(this), "Exception checking clients", thr);
      receiver.sendResponse(401, "Server authorization error "+ thr.toString());
      responded = true;
    }
    // Throws only when no Authentication was produced and none of the branches above sent a
    // response.
    if (result == null && !responded) {
      throw new IOException("Invalid authorization");
    }
    return result;
  }

  /**
   * Derives a SecretKey from every stored hex key until one matches, so a malformed stored key
   * makes the whole lookup throw.
   */
  public ClientDefinition getClient(SecretKey clientKey) throws Exception {
    for (ClientDefinition check : clients) {
      if (check.getKey().equals(clientKey))
        return check;
    }
    return null;
  }

  public ClientDefinition getClient(String clientHexKey) {
    for (ClientDefinition check : clients) {
      if (check.getHexKey().equals(clientHexKey))
        return check;
    }
    return null;
  }

  public ClientDefinition getClientByName(String name) {
    for (ClientDefinition check : clients) {
      if (check.getName().equals(name))
        return check;
    }
    return null;
  }

  /**
   * Returns a fresh array, so callers can iterate it while clients are added or removed.
   */
  public ClientDefinition[] getClients() {
    return clients.toArray(new ClientDefinition[clients.size()]);
  }

  /**
   * Exposes only the public key, in the same string form that toJson writes and loadFrom reads.
   */
  public JsonObject getJsonKey() {
    JsonObject result = new JsonObject();
    result.addProperty(
      JsonData.publicKey.toString(),
      Secrets.getKeyString(getPublicKey()));
    return result;
  }

  public String getName() {
    return name;
  }

  public int getPort() {
    return port;
  }

  public PrivateKey getPrivateKey() {
    return keyPair.getPrivate();
  }

  public PublicKey getPublicKey() {
    return keyPair.getPublic();
  }

  public boolean isSecured() {
    return secured;
  }

  public void removeClient(ClientDefinition client) {
    clients.remove(client);
  }

  /**
   * The replacement is appended at the end, so the client's position in the list and the lookup
   * order change.
   */
  public void replaceClient(ClientDefinition oldClient, ClientDefinition newClient) {
    clients.remove(oldClient);
    clients.add(newClient);
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setSecured(boolean secured) {
    this.secured = secured;
  }

  /**
   * Writes the private key as well as the public key, so that loadFrom can restore the same key
   * pair.
   */
  public JsonObject toJson() {
    JsonObject result = new JsonObject();
    result.addProperty(JsonData.name.toString(), getName());
    result.addProperty(JsonData.port.toString(), getPort());
    result.addProperty(JsonData.publicKey.toString(), Secrets.getKeyString(keyPair.getPublic()));
    result.addProperty(JsonData.privateKey.toString(), Secrets.getKeyString(keyPair.getPrivate()));
    result.addProperty(JsonData.secured.toString(), secured);
    JsonArray clients = new JsonArray();
    for (ClientDefinition client : getClients()) {
      clients.add(client.toJson());
    }
    result.add(JsonData.clients.toString(), clients);
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " - " + getName() + ":" + port;
  }

}
