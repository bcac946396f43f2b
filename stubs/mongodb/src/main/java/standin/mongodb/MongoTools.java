/*
 * Runs an import or export of one collection over the Java driver; any --mode but upsert inserts
 * each line here, unlike mongoimport, whose merge and delete modes change or remove matching
 * documents.
 */
package standin.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;

/**
 * Stand-in for MongoDB's mongoimport and mongoexport (first argument "import" or "export"), on the
 * Java driver. Options: --host host:port, --db, -u, -p, --authenticationDatabase, --collection,
 * --file (import, one JSON document a line), --mode upsert (replace by _id), --out (export).
 */
public class MongoTools {
  public static void main(String[] args) throws IOException {
    final Map<String, String> options = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
    }
    final ServerAddress address = new ServerAddress(options.getOrDefault("--host", "localhost:27017"));
    final MongoClientOptions clientOptions = MongoClientOptions.builder().serverSelectionTimeout(5000).build();
    try (MongoClient client = options.containsKey("-u")
        ? new MongoClient(address, MongoCredential.createCredential(options.get("-u"),
            options.getOrDefault("--authenticationDatabase", options.get("--db")), options.get("-p").toCharArray()), clientOptions)
        : new MongoClient(address, clientOptions)) {
      final MongoCollection<Document> collection = client.getDatabase(options.get("--db")).getCollection(options.get("--collection"));
      int count = 0;
      if ("export".equals(args[0])) {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(options.get("--out")), StandardCharsets.UTF_8))) {
          for (Document document : collection.find()) {
            out.println(document.toJson());
            count++;
          }
        }
        System.out.println("exported " + count + " records");
        return;
      }
      for (String line : Files.readAllLines(Paths.get(options.get("--file")), StandardCharsets.UTF_8)) {
        if (line.isBlank()) {
          continue;
        }
        final Document document = Document.parse(line);
        if ("upsert".equals(options.get("--mode"))) {
          collection.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
        } else {
          collection.insertOne(document);
        }
        count++;
      }
      System.out.println(count + " document(s) imported successfully");
    }
  }
}
