// Stand-in for Hub's client library: the one JSON-over-REST helper that every typed client uses.
package jetbrains.jetpass.client;

import com.google.gson.*;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import jetbrains.jetpass.api.event.AggregationChange;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiradetailsJSON;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.pojo.api.settings.LicenseSettingsImpl;
import jetbrains.jetpass.rest.dto.*;

public class RestClient {
  /** Subtypes sent and read with a "$type" member, by their simple class names. */
  private static final List<Class<?>> SUBTYPES = List.of(SmtpSettingsJSON.class, JabberSettingsJSON.class, PublicSettingsJSON.class,
      LicenseSettingsImpl.class, CoreauthmoduleJSON.class, LoginuserdetailsJSON.class, JiradetailsJSON.class, AggregationChange.class);
  public static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
      Class<?> raw = token.getRawType();
      if (raw == Object.class || SUBTYPES.stream().noneMatch(raw::isAssignableFrom)) return null;
      TypeAdapterFactory self = this;
      return new TypeAdapter<T>() {
        public void write(JsonWriter out, T value) throws java.io.IOException {
          if (value == null) { out.nullValue(); return; }
          @SuppressWarnings("unchecked") TypeAdapter<Object> d = (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
          JsonElement e = d.toJsonTree(value);
          for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) if (SUBTYPES.contains(c)) e.getAsJsonObject().addProperty("$type", c.getSimpleName());
          TypeAdapters.JSON_ELEMENT.write(out, e);
        }

        @SuppressWarnings("unchecked")
        public T read(JsonReader in) {
          JsonElement e = JsonParser.parseReader(in);
          if (e.isJsonNull()) return null;
          JsonElement t = e.getAsJsonObject().get("$type");
          Class<?> c = t == null ? raw : SUBTYPES.stream().filter(s -> s.getSimpleName().equals(t.getAsString())).findFirst().orElse(raw);
          return (T) gson.getDelegateAdapter(self, TypeToken.get(raw.isAssignableFrom(c) ? c : raw)).fromJsonTree(e);
        }
      };
    }
  }).create();

  final Client client;
  final String base, auth;

  public RestClient(Client client, String base, String auth) { this.client = client; this.base = base; this.auth = auth; }

  public static String basic(String id, String secret) {
    return "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
  }

  /** The same server with other credentials (an Authorization header value, or null). */
  public RestClient as(String auth) { return new RestClient(client, base, auth); }

  public String getBase() { return base; }

  /** A request to base + /api/rest/ + path; params are name, value pairs (null values are left out). */
  public Invocation.Builder request(String path, Object... params) {
    WebTarget t = client.target(base).path("api/rest/" + path);
    for (int i = 0; i < params.length; i += 2) {
      if (params[i + 1] != null) t = t.queryParam((String) params[i], URLEncoder.encode(params[i + 1].toString(), StandardCharsets.UTF_8).replace("+", "%20"));
    }
    Invocation.Builder b = t.request(MediaType.APPLICATION_JSON);
    return auth == null ? b : b.header("Authorization", auth);
  }

  /** Non-2xx answers throw the matching javax.ws.rs.WebApplicationException, with a readable body. */
  public <T> T call(String method, String path, Object body, Type type, Object... params) {
    Invocation.Builder b = request(path, params);
    String s = body == null ? b.method(method, String.class) : b.method(method, Entity.entity(GSON.toJson(body), MediaType.APPLICATION_JSON), String.class);
    return type == null || s == null || s.isEmpty() ? null : GSON.fromJson(s, type);
  }

  public <T> T find(String path, Type type, Partial<?> partial) {
    try { return call("GET", path, null, type, "fields", partial); } catch (NotFoundException e) { return null; }
  }

  public <P> P page(String path, BaseFilter<?> filter, Partial<?> partial, Type type) {
    Object[] f = filter == null ? new Object[0] : filter.params();
    Object[] params = java.util.Arrays.copyOf(f, f.length + 2);
    params[f.length] = "fields";
    params[f.length + 1] = partial;
    return call("GET", path, null, type, params);
  }

  /** Every item of a collection that matches the query. */
  public <T> List<T> items(String path, Class<T> type, String query) {
    Page<T> p = call("GET", path, null, TypeToken.getParameterized(Page.class, type).getType(), "query", query);
    return p.getItems();
  }

  public <T> T post(String path, Object body, Partial<?> partial, Type type) { return call("POST", path, body, type, "fields", partial); }

  public void update(String path, Object body) { call("POST", path, body, null); }

  public void delete(String path) { call("DELETE", path, null, null); }

  public static JsonObject ref(String id) {
    JsonObject o = new JsonObject();
    o.addProperty("id", id);
    return o;
  }
}
