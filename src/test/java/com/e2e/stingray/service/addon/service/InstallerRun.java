package com.e2e.stingray.service.addon.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * Runs the installer as its own JVM, as "java -jar" does, on a copy of the stand-in installation.
 */
class InstallerRun {
  static final Path STUBS = Paths.get("stubs").toAbsolutePath();
  static final String PORT = "27217";
  static final Path EXAMPLE = Paths.get("example", "plugin-1.0").toAbsolutePath();

  static Path copyInstallation(Path dir, boolean withMongo) throws IOException {
    final Path base = dir.resolve("base");
    FileUtils.copyDirectory(STUBS.resolve("installation").toFile(), base.toFile());
    if (!withMongo) {
      FileUtils.deleteDirectory(base.resolve("mongodb").toFile());
    }
    return base;
  }

  static Path zip(Path folder, Path zip) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(folder)) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, out);
      }
    }
    return zip;
  }

  /**
   * Runs the program in dir with the JVM options and arguments; returns what it printed on stdout.
   */
  static String run(Path dir, List<String> jvmOptions, String... args) throws Exception {
    final List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(jvmOptions);
    command.add(AddOnServiceApp.class.getName());
    command.addAll(Arrays.asList(args));
    final Process process = withStandIns(new ProcessBuilder(command)).directory(dir.toFile())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream in = process.getOutputStream()) {
      final boolean ended = process.waitFor(5, TimeUnit.MINUTES);
      final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!ended) {
        process.destroyForcibly();
        throw new AssertionError("installer did not end: " + output);
      }
      return output;
    }
  }

  interface DbWork {
    void run(MongoClient client) throws Exception;
  }

  /**
   * Sets a key of the installation's server.properties.
   */
  static void setServerProperty(Path base, String key, String value) throws IOException {
    final Path file = base.resolve("config/server.properties");
    Files.writeString(file, read(file).replaceAll("(?m)^" + key + "=.*\n", "") + key + "=" + value + "\n");
  }

  /**
   * Points the installation at its own DB folder and creates the DB the stand-in seed describes,
   * then runs the work on it.
   */
  static void seedDb(Path base, DbWork work) throws Exception {
    setServerProperty(base, "mongo.db.datapath", base.resolve("mongodb/data").toString());
    withDb(base, db -> {
      final Process shell = withStandIns(new ProcessBuilder(base.resolve("mongodb/bin/mongo").toString(), "--port", PORT, "stingray",
          STUBS.resolve("mongodb/seed.js").toString())).inheritIO().start();
      assertEquals(0, shell.waitFor());
      work.run(db);
    });
  }

  /**
   * Runs the installation's stand-in mongod on its DB folder while the work runs on the product's
   * DB, then shuts it down.
   */
  static void withDb(Path base, DbWork work) throws Exception {
    final Process mongod = withStandIns(new ProcessBuilder(base.resolve("mongodb/bin/mongod").toString(),
        "--dbpath", base.resolve("mongodb/data").toString(), "--port", PORT, "--logpath", base.resolve("test-mongod.log").toString())).start();
    try (MongoClient client = new MongoClient("localhost:" + PORT, MongoClientOptions.builder().serverSelectionTimeout(20000).build())) {
      work.run(client);
      client.getDatabase("admin").runCommand(new Document("shutdown", 1));
    }
    assertTrue(mongod.waitFor(30, TimeUnit.SECONDS));
  }

  /**
   * Shuts down a mongod that an ended install left running.
   */
  static void stopStrayDb() {
    try (MongoClient client = new MongoClient("localhost:" + PORT, MongoClientOptions.builder().serverSelectionTimeout(1000).build())) {
      client.getDatabase("admin").runCommand(new Document("shutdown", 1));
    } catch (MongoException e) {
      // none was running
    }
  }

  private static ProcessBuilder withStandIns(ProcessBuilder builder) {
    builder.environment().put("MONGODB_STANDIN", STUBS.resolve("mongodb").toString());
    return builder;
  }

  static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
