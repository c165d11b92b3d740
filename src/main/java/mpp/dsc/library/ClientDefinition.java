/*
 * Holds one registered client's id, key, display name and registration time, and converts them to
 * and from Gson objects whose property names are the Data constant names. Definitions keeps an
 * ordered list of clients with unique ids and moves the whole list to and from a JSON array, so
 * text written from toJson can be read back by Definitions.fromJson.
 */
package mpp.dsc.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import mpp.library.Util;

public class ClientDefinition
  {
  /**
   * The constant names are the JSON property names, so renaming one changes the stored format and
   * JSON written before the rename would no longer load in fromJson.
   */
  public enum Data {
    ID,
    KEY,
    NAME,
    REGISTERED,
    REGISTERED_CLIENTS,
    LEGACY_CONVERTED,
    }

  /**List of client definitions, unique by id.*/
  public static class Definitions
    {
    /**
     * @return an empty instance if definitions is <code>null</code>.
     */
    public static Definitions fromJson(String definitions) {
      Definitions clients = new Definitions();
      if (definitions != null) {
        // The text must parse as a JSON array whose elements are objects, or Gson's getAsJsonArray
        // or the cast throws.
        JsonArray array = new JsonParser().parse(definitions).getAsJsonArray();
        for (int i = 0; i < array.size(); i++)
          clients.addClient(ClientDefinition.fromJson((JsonObject)array.get(i)));}
      return clients;}

    private ArrayList<ClientDefinition> clients = new ArrayList<>();

    /**Add the client, replacing any client with the same id.*/
    public void addClient(ClientDefinition client) {
      // A replaced client is removed and the new one appended, so replacing moves that id to the
      // end and shifts the positions seen by getClient(int).
      ClientDefinition c = getClient(client.getId());
      if (c != null)
        clients.remove(c);
      clients.add(client);}

    public ClientDefinition getClient(int position) {return clients.get(position);}

    public ClientDefinition getClient(String id) {
      for (ClientDefinition c: clients)
        if (c.id.equals(id))
          return c;
      return null;}

    public ClientDefinition[] getClients() {
      return clients.toArray(new ClientDefinition[0]);}

    public boolean removeClient(String id) {
      // Returning straight after the removal ends the loop before the changed list is iterated
      // again.
      for (ClientDefinition c: clients)
        if (c.id.equals(id))
          return clients.remove(c);
      return false;}

    public int size() {return clients.size();}

    public JsonArray toJson() {
      JsonArray result = new JsonArray();
      for (ClientDefinition c: clients)
        result.add(c.toJson());
      return result;}}

  /**Create a client definition from its JSON object.*/
  private static ClientDefinition fromJson(JsonObject client) {
    // All four properties must be present, since JsonObject.get returns null for a missing one and
    // the getAs call would then throw.
    return new ClientDefinition
      (
        client.get(Data.ID.name()).getAsString(),
        client.get(Data.KEY.name()).getAsString(),
        client.get(Data.NAME.name()).getAsString(),
        client.get(Data.REGISTERED.name()).getAsLong()
      );}

  private String name;
  private String key;
  private String id;
  private long registered;

  public ClientDefinition(String identity, String encryptionKey, String clientName) {
    id = identity;
    key = encryptionKey;
    name = clientName;
    registered = System.currentTimeMillis();}

  public ClientDefinition(String identity, String encryptionKey, String clientName, long registration) {
    id = identity;
    key = encryptionKey;
    name = clientName;
    registered = registration;}

  public String getId() {return id;}
  public String getKey() {return key;}
  public String getName() {return name;}
  public long getRegistered() {return registered;}

  public void setName(String clientName) {name = clientName;}

  private JsonObject toJson() {
    JsonObject result = new JsonObject();
    result.addProperty(Data.ID.name(), id);
    result.addProperty(Data.KEY.name(), key);
    result.addProperty(Data.NAME.name(), name);
    result.addProperty(Data.REGISTERED.name(), registered);
    return result;}

  @Override
  public String toString() {
    // The id is shown only when it differs from the name, e.g. name "Phone" and id "a1" give
    // "Phone - a1 - " followed by the formatted registration time.
    return name + (name.equals(id) ? "" : " - " + id) + " - " + Util.formatDateTime(registered);}}
