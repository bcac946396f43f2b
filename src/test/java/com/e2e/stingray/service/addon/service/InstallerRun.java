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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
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
    return output(new ProcessBuilder(javaCommand(jvmOptions, args)).directory(dir.toFile()), "");
  }

  /**
   * Runs the program in dir on a terminal of its own, as "script" gives, typing the answers;
   * returns what the terminal showed.
   */
  static String runWithConsole(Path dir, String answers, String... args) throws Exception {
    final String command = javaCommand(Collections.emptyList(), args).stream().map(a -> "'" + a + "'").collect(Collectors.joining(" "));
    return output(new ProcessBuilder("script", "-qec", command, "/dev/null").directory(dir.toFile()), answers).replace("\r", "");
  }

  private static List<String> javaCommand(List<String> jvmOptions, String... args) {
    final List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(jvmOptions);
    command.add(AddOnServiceApp.class.getName());
    command.addAll(Arrays.asList(args));
    return command;
  }

  private static String output(ProcessBuilder builder, String input) throws Exception {
    final Process process = withStandIns(builder).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream in = process.getOutputStream()) {
      in.write(input.getBytes(StandardCharsets.UTF_8));
    }
    final boolean ended = process.waitFor(5, TimeUnit.MINUTES);
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!ended) {
      process.destroyForcibly();
      throw new AssertionError("installer did not end: " + output);
    }
    return output;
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
    withDb(base, client -> {
      seed("localhost", PORT);
      work.run(client);
    });
  }

  /**
   * Runs the seed script of the stand-in DB and the given shell arguments on host:port.
   */
  static void seed(String host, String port, String... shellArgs) throws Exception {
    final List<String> command = new ArrayList<>(Arrays.asList(STUBS.resolve("installation/mongodb/bin/mongo").toString(), "--host", host,
        "--port", port, "stingray", STUBS.resolve("mongodb/seed.js").toString()));
    command.addAll(Arrays.asList(shellArgs));
    assertEquals(0, withStandIns(new ProcessBuilder(command)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
  }

  static void withDb(Path base, DbWork work) throws Exception {
    withDb(Collections.emptyList(), base.resolve("mongodb/data"), "localhost", PORT, work);
  }

  /**
   * Runs a stand-in mongod on the data folder, behind the command prefix (such as a network
   * namespace's), while the work runs with a client of host:port, then shuts it down.
   */
  static void withDb(List<String> prefix, Path data, String host, String port, DbWork work) throws Exception {
    final List<String> command = new ArrayList<>(prefix);
    command.addAll(Arrays.asList(STUBS.resolve("installation/mongodb/bin/mongod").toString(), "--dbpath", data.toString(),
        "--port", port, "--bind_ip_all", "--logpath", data + ".log"));
    final Process mongod = withStandIns(new ProcessBuilder(command)).start();
    try (MongoClient client = new MongoClient(host + ":" + port, MongoClientOptions.builder().serverSelectionTimeout(20000).build())) {
      try {
        work.run(client);
      } finally {
        client.getDatabase("admin").runCommand(new Document("shutdown", 1));
      }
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
