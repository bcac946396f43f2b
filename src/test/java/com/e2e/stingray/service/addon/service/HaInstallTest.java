/*
 * End-to-end tests of the installer's high-availability paths. Each test starts the installer JVM
 * through runWithConsole, types the console answers and checks what the terminal showed, along
 * with the DB state on a mongod it starts with withDb. Every test copies the installation into a
 * fresh TempDir, with or without its mongodb folder, and zips the example plugin there. withDb
 * shuts its mongod down when its lambda ends, so every check on the primary runs inside that
 * lambda. The answers follow the prompts in order: confirm, number of DB servers, an N, the host
 * the primary listens on, and a last Y or N.
 */
package com.e2e.stingray.service.addon.service;

import static com.e2e.stingray.service.addon.service.InstallerRun.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.MongoClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console questions and the HA installs they choose. The primary DB is a stand-in mongod that
 * the test starts on this machine.
 */
class HaInstallTest {
  /**
   * Passed after the package as a program argument, not as a JVM option, in the tests whose
   * install waits on a mongod.
   */
  private static final String MONGO_WAIT = "-DmongoWaitTime=200";

  @TempDir
  Path dir;

  /**
   * Each call rewrites the same plugin-1.0.pak in the TempDir from the example folder.
   */
  private Path pak() throws Exception {
    return zip(EXAMPLE, dir.resolve("plugin-1.0.pak"));
  }

  private static List<Document> members(MongoClient primary) {
    // The config sits under "config" in the reply; its members list keeps the primary at index 0,
    // so index 1 is the member the install adds.
    final Document config = (Document) primary.getDatabase("admin").runCommand(new Document("replSetGetConfig", 1)).get("config");
    return config.getList("members", Document.class);
  }

  /**
   * Counts stingray.serviceLocks on the given server; the tests use it to see which DB the install
   * put its locks in.
   */
  private static long serviceLocks(MongoClient client) {
    return client.getDatabase("stingray").getCollection("serviceLocks").countDocuments();
  }

  @Test
  void consoleAnswersAbortOrFailBeforeTheInstall() throws Exception {
    final Path base = copyInstallation(dir, false);
    // Without a mongodb folder, a first answer of N ends the run with Aborted.
    assertTrue(runWithConsole(dir, "N\n", base.toString(), pak().toString()).endsWith("Aborted\n"));
    // Y, then a server count that is not a number: the run fails after the count prompt.
    final String output = runWithConsole(dir, "Y\ntwo\n", base.toString(), pak().toString());
    assertTrue(output.contains("How many DB servers are in this configuration?\nInstall a package\n"), output);
    assertTrue(output.endsWith("Error: Invalid number of DB servers\n"), output);
    // Neither failed run reached the step that writes server-state.log.
    assertFalse(Files.exists(base.resolve("server-state.log")));
  }

  @Test
  void haMachineWithoutMongoLocksTheServicesThroughThePrimary() throws Exception {
    final Path base = copyInstallation(dir, false);
    // The primary here has no replica set config, and the installation has no mongodb folder of
    // its own.
    withDb(Collections.emptyList(), dir.resolve("primary"), "127.0.0.1", PORT, primary -> {
      seed("127.0.0.1", PORT);
      final String output = runWithConsole(dir, "Y\n2\nN\n127.0.0.1\nN\n", base.toString(), pak().toString(), "-DstopRetries=0");
      assertTrue(output.contains("Skipping DB changes, no mongo on this machine"), output);
      assertTrue(output.contains("Installation completed successfully\n"), output);
      // Both locks are on the primary, since this machine has no DB.
      assertEquals(2, serviceLocks(primary));
    });
  }

  @Test
  void haArbiterJoinsThroughThePrimaryAndDropsItsData() throws Exception {
    final Path base = copyInstallation(dir, true);
    // The arbiter install must remove mongod-bin; the data folder is checked after the primary
    // stops.
    final Path data = Files.createDirectories(base.resolve("mongodb/data/db"));
    Files.createDirectories(base.resolve("mongodb/mongod-bin"));
    setServerProperty(base, "mongo.db.datapath", data.toString());
    setServerProperty(base, "mongo.server.addresses", "127.0.0.2:27017,127.0.0.1:27017");
    // The primary uses 27017 rather than PORT because that is the port written in
    // mongo.server.addresses.
    withDb(Collections.emptyList(), dir.resolve("primary"), "127.0.0.1", "27017", primary -> {
      // Initiates rs0 with the primary alone as member 0, so the install has a set to add the
      // arbiter to.
      seed("127.0.0.1", "27017", "--eval", "rs.initiate({_id: 'rs0', members: [{_id: 0, host: '127.0.0.1:27017'}]})");
      final String output = runWithConsole(dir, "Y\n3\nN\n127.0.0.1\nY\n", base.toString(), pak().toString(), "-DstopRetries=0", MONGO_WAIT);
      assertFalse(output.contains("Performing DB changes"), output);
      assertTrue(output.contains("Upgrading mongo DB for arbiter"), output);
      assertTrue(output.contains("Installation completed successfully\n"), output);
      // Document equality compares the whole key set, so an extra field on member 1 fails this.
      assertEquals(new Document("_id", 1).append("host", "127.0.0.2:27017").append("arbiterOnly", true), members(primary).get(1));
      assertEquals(2, serviceLocks(primary));
    });
    assertFalse(Files.exists(base.resolve("mongodb/mongod-bin")));
    try (var left = Files.list(data)) {
      // Only the log folder is left of the data; the list stream is closed by the try.
      assertEquals(List.of(data.resolve("log")), left.toList());
    }
  }

  /**
   * The secondary serves the same port as the primary, so the primary runs in a network namespace
   * of the test's own, at 10.231.0.2, reached from this machine's end of the link, 10.231.0.1.
   */
  @Test
  void haSecondaryJoinsTheReplicaSetAndLocksItsOwnDb() throws Exception {
    // Both names carry the pid so parallel runs don't clash; the link keeps pid mod 100000, so pid
    // 1234567 gives addon34567a, within Linux's 15-character interface name limit.
    final String ns = "addon-primary-" + ProcessHandle.current().pid();
    final String link = "addon" + ProcessHandle.current().pid() % 100000;
    try {
      sh("ip netns add " + ns + " && ip link add " + link + "a type veth peer name " + link + "b"
          + " && ip link set " + link + "b netns " + ns + " && ip addr add 10.231.0.1/24 dev " + link + "a && ip link set " + link + "a up"
          + " && ip netns exec " + ns + " sh -c 'ip addr add 10.231.0.2/24 dev " + link + "b && ip link set " + link + "b up && ip link set lo up'");
      final Path base = copyInstallation(dir, true);
      setServerProperty(base, "mongo.server.addresses", "10.231.0.2:" + PORT + ",10.231.0.1:" + PORT);
      // seedDb starts this machine's own mongod on PORT, seeds it and adds a local.me entry, then
      // shuts it down; the install must clear that entry.
      seedDb(base, local -> local.getDatabase("local").getCollection("me").insertOne(new Document("host", "old")));
      // The prefix runs the primary inside the namespace, so it can bind PORT on all addresses
      // without clashing with this machine's mongod on the same port.
      withDb(List.of("ip", "netns", "exec", ns), dir.resolve("primary"), "10.231.0.2", PORT, primary -> {
        seed("10.231.0.2", PORT, "--eval", "rs.initiate({_id: 'rs0', members: [{_id: 0, host: '10.231.0.2:" + PORT + "'}]})");
        final String output = runWithConsole(dir, "Y\n2\nN\n10.231.0.2\nN\n", base.toString(), pak().toString(), "-DstopRetries=0", MONGO_WAIT);
        assertTrue(output.contains("Performing DB changes\nInstalling files"), output);
        assertTrue(output.contains("Installation completed successfully\n"), output);
        // The secondary joins as member 1 under this machine's end of the link.
        assertEquals("10.231.0.1:" + PORT, members(primary).get(1).getString("host"));
        // No locks on the primary: the secondary takes them in its own DB, checked below once the
        // primary is down.
        assertEquals(0, serviceLocks(primary));
      });
      withDb(base, local -> {
        assertEquals(2, serviceLocks(local));
        assertEquals(0, local.getDatabase("local").getCollection("me").countDocuments());
        assertEquals(0, local.getDatabase("stingray").getCollection("settings").countDocuments());
      });
    } finally {
      // Deleting the namespace removes its veth end; the separate link delete and the trailing
      // true keep cleanup at exit 0 when setup stopped partway.
      sh("ip netns del " + ns + "; ip link del " + link + "a 2>/dev/null; true");
    }
  }

  private static void sh(String command) throws Exception {
    // Output is discarded; the test fails with the command as its message unless sh exits 0.
    assertEquals(0, new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(), command);
  }
}
