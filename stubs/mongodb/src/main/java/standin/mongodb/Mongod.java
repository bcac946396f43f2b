/*
 * Parses its options, opens an H2 store file under --dbpath and serves it on the port, answering
 * the listed commands itself and passing the rest to mongo-java-server; --replSet is parsed but
 * never read, unlike mongod, where it names the set the instance belongs to.
 */
package standin.mongodb;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.h2.H2Backend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for MongoDB's mongod: serves the wire protocol with mongo-java-server, keeping the data
 * in a file under --dbpath. It adds what the installer and the mongo shell send and the stock server
 * lacks: shutdown, the replica set config commands, hello, users with SCRAM-SHA-256 logins,
 * grantRolesToUser, setDefaultRWConcern and setFeatureCompatibilityVersion. Options: --dbpath,
 * --logpath, --port, --bind_ip_all, --replSet.
 */
public class Mongod extends H2Backend {
  private static final String SCRAM = "SCRAM-SHA-256";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
  private MongoServer server;

  Mongod(String file) {
    super(file);
    version(new MongoVersion() {
      public List<Integer> getVersionArray() {
        return Arrays.asList(6, 0, 6);
      }

      public int getWireVersion() {
        return 17;
      }
    });
  }

  public static void main(String[] args) throws IOException {
    final Map<String, String> options = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "");
    }
    if (options.containsKey("--logpath")) {
      final PrintStream log = new PrintStream(new FileOutputStream(options.get("--logpath"), true), true);
      System.setOut(log);
      System.setErr(log);
    }
    new File(options.get("--dbpath")).mkdirs();
    final Mongod backend = new Mongod(new File(options.get("--dbpath"), "standin.mv").getPath());
    backend.server = new MongoServer(backend);
    final int port = Integer.parseInt(options.getOrDefault("--port", "27017"));
    backend.server.bind(options.containsKey("--bind_ip_all") ? new InetSocketAddress(port) : new InetSocketAddress("127.0.0.1", port));
    System.out.println("mongod stand-in listening on port " + port);
  }

  @Override
  public Document handleCommand(Channel channel, String database, String command, Document query) {
    switch (command) {
      case "shutdown":
        new Thread(() -> {
          server.shutdown();
          close();
          System.exit(0);
        }).start();
        return ok();
      case "hello":
      case "isMaster":
      case "ismaster":
        // Every instance answers as a writable primary whatever config it holds, and offers
        // SCRAM-SHA-256 for any user, unlike mongod, which reports each member's own role and the
        // user's own mechanisms.
        final Document hello = super.handleCommand(channel, database, "ismaster", query);
        hello.put("isWritablePrimary", true);
        if (query.containsKey("saslSupportedMechs")) {
          hello.put("saslSupportedMechs", List.of(SCRAM));
        }
        return hello;
      case "replSetInitiate":
      case "replSetReconfig":
        // The config replaces the stored one as given, with no checks or election, unlike mongod,
        // which validates the members before it accepts a config.
        final Document config = (Document) query.get(command);
        config.putIfAbsent("version", 1);
        replicaSetConfigs().deleteDocuments(new Document(), 0);
        replicaSetConfigs().addDocument(config);
        return ok();
      case "replSetGetConfig":
        for (Document stored : replicaSetConfigs().queryAll()) {
          return ok().append("config", stored);
        }
        throw new MongoServerError(94, "NotYetInitialized", "no replset config has been received");
      case "createUser":
        // Only SCRAM-SHA-256 credentials are stored, unlike mongod, which by default also keeps
        // SCRAM-SHA-1 ones.
        final Document user = new Document("_id", database + "." + query.get(command)).append("user", query.get(command))
            .append("db", database).append("credentials", new Document(SCRAM, credentials((String) query.get("pwd"))))
            .append("roles", query.get("roles"));
        users().addDocument(user);
        return ok();
      case "grantRolesToUser":
        final Document grantee = findUser((String) query.get(command), database);
        if (grantee == null) {
          throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + query.get(command) + "\" for db \"" + database + "\"");
        }
        final List<Object> roles = new ArrayList<>((List<?>) grantee.get("roles"));
        roles.addAll((List<?>) query.get("roles"));
        users().removeDocument(grantee);
        users().addDocument(grantee.append("roles", roles));
        return ok();
      case "setDefaultRWConcern":
      case "setFeatureCompatibilityVersion":
        // Both commands change nothing here, unlike mongod, which records the default read and
        // write concerns and the compatibility version.
        return ok();
      case "saslStart":
        return saslStart(channel, database, query);
      case "saslContinue":
        return saslContinue(channel, query);
      default:
        return super.handleCommand(channel, database, command, query);
    }
  }

  /**
   * The first SCRAM step: the user's salt and iteration count, with a nonce of our own added.
   */
  private Document saslStart(Channel channel, String database, Document query) {
    final String clientFirst = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    final String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
    final Map<String, String> fields = fields(clientFirstBare);
    final Document user = findUser(fields.get("n"), database);
    if (user == null || !SCRAM.equals(query.get("mechanism"))) {
      throw authenticationFailed();
    }
    final Document credentials = (Document) ((Document) user.get("credentials")).get(SCRAM);
    final String serverFirst = "r=" + fields.get("r") + base64(random(18)) + ",s=" + credentials.get("salt") + ",i=" + credentials.get("iterationCount");
    conversations.put(channel, new String[] {clientFirstBare, serverFirst, (String) credentials.get("storedKey"), (String) credentials.get("serverKey")});
    return ok().append("conversationId", 1).append("done", false).append("payload", new BinData(serverFirst.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The final SCRAM step: checks the client's proof against the stored key and signs for the
   * server.
   */
  private Document saslContinue(Channel channel, Document query) {
    final String[] conversation = conversations.remove(channel);
    final String clientFinal = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    if (conversation == null || !clientFinal.contains(",p=")) {
      throw authenticationFailed();
    }
    final String authMessage = conversation[0] + "," + conversation[1] + "," + clientFinal.substring(0, clientFinal.indexOf(",p="));
    final byte[] proof = Base64.getDecoder().decode(fields(clientFinal).get("p"));
    final byte[] storedKey = Base64.getDecoder().decode(conversation[2]);
    final byte[] clientKey = hmac(storedKey, authMessage);
    for (int i = 0; i < clientKey.length; i++) {
      clientKey[i] ^= proof[i];
    }
    if (!MessageDigest.isEqual(sha256(clientKey), storedKey)) {
      throw authenticationFailed();
    }
    final String serverFinal = "v=" + base64(hmac(Base64.getDecoder().decode(conversation[3]), authMessage));
    return ok().append("conversationId", 1).append("done", true).append("payload", new BinData(serverFinal.getBytes(StandardCharsets.UTF_8)));
  }

  private static Document credentials(String password) {
    final byte[] salt = random(28);
    final int iterations = 15000;
    try {
      final byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
      return new Document("iterationCount", iterations).append("salt", base64(salt))
          .append("storedKey", base64(sha256(hmac(saltedPassword, "Client Key"))))
          .append("serverKey", base64(hmac(saltedPassword, "Server Key")));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private Document findUser(String name, String database) {
    for (Document user : users().handleQuery(new Document("user", name).append("db", database))) {
      return user;
    }
    return null;
  }

  /**
   * Users and the replica set config live in system collections, which refuse the insert command,
   * so they are written through the backend.
   */
  private MongoCollection<?> users() {
    return systemCollection("admin", "system.users");
  }

  private MongoCollection<?> replicaSetConfigs() {
    return systemCollection("local", "system.replset");
  }

  private MongoCollection<?> systemCollection(String database, String name) {
    final MongoCollection<?> collection = resolveDatabase(database).resolveCollection(name, false);
    return collection != null ? collection : resolveDatabase(database).createCollectionOrThrowIfExists(name);
  }

  private static Map<String, String> fields(String message) {
    final Map<String, String> fields = new HashMap<>();
    for (String field : message.split(",")) {
      fields.put(field.substring(0, 1), field.substring(2));
    }
    return fields;
  }

  private static MongoServerError authenticationFailed() {
    return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
  }

  private static Document ok() {
    return new Document("ok", 1.0);
  }

  private static byte[] random(int length) {
    final byte[] bytes = new byte[length];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static byte[] hmac(byte[] key, String message) {
    try {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha256(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
