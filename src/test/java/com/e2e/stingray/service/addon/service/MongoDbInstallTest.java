/*
 * Runs the installer without a console, through run, on the installation with its mongodb folder,
 * and checks its printed output and the DB it leaves. Most tests seed the DB with seedDb, which
 * starts and stops a mongod on PORT, then install, then reopen the DB with withDb to inspect it.
 * After each test, stopStrayDb shuts down any mongod still on PORT, so an install that ended early
 * can't hold the port for the next test. The licence tests install a package that holds only
 * install.properties, so the run reaches the installer's licence checks.
 */
package com.e2e.stingray.service.addon.service;

import static com.e2e.stingray.service.addon.service.InstallerRun.*;
import static org.junit.jupiter.api.Assertions.*;

import com.e2e.stingray.core.service.license.HardwareId;
import com.e2e.stingray.core.service.license.LicenseVersion;
import com.mongodb.client.MongoDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs on the primary DB machine, with the installation's mongodb/bin running the MongoDB
 * stand-ins.
 */
class MongoDbInstallTest {
  /**
   * The installer runs with no extra JVM options.
   */
  private static final List<String> NONE = Collections.emptyList();

  @TempDir
  Path dir;

  @AfterEach
  void stopDb() {
    stopStrayDb();
  }

  private String install(Path base, Path pkg) throws Exception {
    // Arguments are the installation, the package, then -DstopRetries=0 and -DmongoWaitTime=200 as
    // program arguments.
    return run(dir, NONE, base.toString(), pkg.toString(), "-DstopRetries=0", "-DmongoWaitTime=200");
  }

  /**
   * A second call overwrites both the properties file and the zip, so each package holds only the
   * latest properties.
   */
  private Path packageWith(String installProperties) throws Exception {
    final Path pkg = Files.createDirectories(dir.resolve("licensed"));
    Files.writeString(pkg.resolve("install.properties"), installProperties);
    return zip(pkg, dir.resolve("licensed.pak"));
  }

  /**
   * Expiry is stored as LocalDate.toString gives it, year-month-day; quantity 50 is the capacity
   * the warnings report.
   */
  private static Document license(String key, String productId, LocalDate expDate) {
    return new Document("_id", new ObjectId()).append("key", key).append("productId", productId).append("type", "SUBSCRIPTION")
        .append("expDate", expDate.toString()).append("quantity", 50);
  }

  @Test
  void installsOnThePrimaryDb() throws Exception {
    final Path base = copyInstallation(dir, true);
    seedDb(base, client -> {
      final MongoDatabase db = client.getDatabase("stingray");
      // Extras the install must back up or clear: a disabled setting, a local.me entry and a
      // config.transactions entry.
      db.getCollection("settings").insertOne(new Document("_id", "plugin.enabled").append("value", false));
      client.getDatabase("local").getCollection("me").insertOne(new Document("host", "old"));
      client.getDatabase("config").getCollection("transactions").insertOne(new Document("txn", 1));
    });
    final String output = install(base, zip(EXAMPLE, dir.resolve("plugin-1.0.pak")));
    // These steps must appear in this order, each on the line right after the last.
    assertTrue(output.contains("Performing DB changes\nRunning 'run.pre' DB scripts.\nImporting JSON files\nInstalling files"), output);
    assertTrue(output.endsWith("Installation completed successfully\n"), output);
    // The old settings value is backed up under the package's folder before the import sets it to
    // true.
    assertTrue(read(base.resolve("state/updates/plugin-1.0/backup/mongo/settings.json")).contains("\"value\": false"));

    withDb(base, client -> {
      final MongoDatabase db = client.getDatabase("stingray");
      assertEquals("127.0.0.1", db.getCollection("installedServices").find(new Document("_id", "activemq-1")).first().getString("ipAddress"));
      assertEquals(2, db.getCollection("serviceLocks").countDocuments());
      assertEquals(true, db.getCollection("plugins").find().first().getBoolean("installed"));
      assertEquals(true, db.getCollection("settings").find().first().getBoolean("value"));
      assertEquals(0, client.getDatabase("local").getCollection("me").countDocuments());
      assertEquals(0, client.getDatabase("config").getCollection("transactions").countDocuments());
      final Document config = (Document) client.getDatabase("admin").runCommand(new Document("replSetGetConfig", 1)).get("config");
      assertEquals("rs0", config.getString("_id"));
      // The install initiates rs0 with this machine's mongod, localhost:27217, as its first
      // member.
      assertEquals("localhost:27217", ((List<Document>) config.get("members")).get(0).getString("host"));
    });
  }

  @Test
  void missingOrExpiredLicensesStopTheInstall() throws Exception {
    final Path base = copyInstallation(dir, true);
    // With backups off, the failed install must also leave no mongo backup folder.
    setServerProperty(base, "mongo.backup", "false");
    seedDb(base, client -> {
      final MongoDatabase db = client.getDatabase("stingray");
      db.getCollection("products").insertOne(new Document("_id", "prod-a").append("name", "Product A").append("method", "SERVER"));
      // The licence expired yesterday, so prod-a has no valid licence.
      db.getCollection("licenses").insertOne(license("V04-00:1A:2B:3C:4D:5E-1", "prod-a", LocalDate.now().minusDays(1)));
    });
    // licenses.any lists alternatives; unknown-id has no products entry, so it is named by id, and
    // prod-a by its product name.
    assertTrue(install(base, packageWith("licenses.any=unknown-id,prod-a\n"))
        .contains("Install Error: Error running command init primary db: A valid license for unknown-id or Product A is required"));
    assertFalse(Files.exists(base.resolve("state/updates/licensed/backup/mongo")));
    // licenses.require lists needed products; the error shows them in brackets.
    assertTrue(install(base, packageWith("licenses.require=prod-a\n"))
        .contains("Install Error: Error running command init primary db: A valid license for [Product A] is required"));
    // Neither failed install took service locks.
    withDb(base, client -> assertEquals(0, client.getDatabase("stingray").getCollection("serviceLocks").countDocuments()));
  }

  @Test
  void earlierLicensesWarnAndStopWithoutAConsole() throws Exception {
    final Path base = copyInstallation(dir, true);
    seedDb(base, client -> {
      final MongoDatabase db = client.getDatabase("stingray");
      db.getCollection("products").insertOne(new Document("_id", "dev-prod").append("name", "Device Product").append("method", "DEVICE"));
      db.getCollection("products").insertOne(new Document("_id", "srv-prod").append("name", "Server Product").append("method", "SERVER"));
      // Two licensedObjects point at this V03 licence, so the warning asks for a capacity of 2;
      // the dev-prod licence keyed V04 does not stop the warning.
      final Document deviceLicense = license("V03-00:1A:2B:3C:4D:5E-7", "dev-prod", LocalDate.now().plusDays(30));
      db.getCollection("licenses").insertOne(deviceLicense);
      db.getCollection("licenses").insertOne(license("V02-00:1A:2B:3C:4D:5F-8", "srv-prod", LocalDate.now().plusDays(30)));
      db.getCollection("licenses").insertOne(license("V04-00:1A:2B:3C:4D:5E-9", "dev-prod", LocalDate.now().plusDays(30)));
      for (int i = 0; i < 2; i++) {
        db.getCollection("licensedObjects").insertOne(new Document("licenseId", deviceLicense.getObjectId("_id").toHexString()));
      }
    });
    final String output = install(base, packageWith("files.ignore=\n"));

    assertTrue(output.contains("* WARNING: AN UPGRADE TO 6.x LICENSES IS REQUIRED"), output);
    // The expected hardwareId is rebuilt for V04 from the product id and the part of the old key
    // between the version prefix and the last dash: V03-00:1A:2B:3C:4D:5E-7 gives
    // 00:1A:2B:3C:4D:5E.
    assertTrue(output.contains(" - Found \"Device Product\" 5.x licenses with 2 licensed devices (capacity of 50). Please request a 6.x \"Device Product\" license"
        + " with a minimum device capacity of \"2\" and a hardwareId of \""
        + HardwareId.newInstance(LicenseVersion.V04, "dev-prod", "00:1A:2B:3C:4D:5E").getHardwareId() + "\""), output);
    assertTrue(output.contains(" - Found \"Server Product\" 5.x license. Please request a 6.x \"Server Product\" license with a hardwareId of \""
        + HardwareId.newInstance(LicenseVersion.V04, "srv-prod", "00:1A:2B:3C:4D:5F").getHardwareId() + "\""), output);
    // With no console to answer on, the install stops after the warning instead of asking.
    assertTrue(output.contains("Please re-run when you have the 6.x licenses available to install\n"), output);
  }

  @Test
  void aMongodThatDoesNotStartStopsTheInstallNamingItsLog() throws Exception {
    final Path base = copyInstallation(dir, true);
    setServerProperty(base, "mongo.db.datapath", base.resolve("mongodb/data").toString());
    // This mongod script exits 1 at once, so mongo never starts.
    Files.writeString(base.resolve("mongodb/bin/mongod"), "#!/bin/sh\nexit 1\n");
    final String output = install(base, zip(EXAMPLE, dir.resolve("plugin-1.0.pak")));

    // The error names the mongod_update log under the data folder.
    assertTrue(output.contains("Install Error: Error running command init primary db: Error starting mongo: Could not start mongo; please see log "
        + base.resolve("mongodb/data/log/mongod_update")), output);
    // The server was stopped before the DB step and started again after the failure, once each.
    assertEquals("stop\nstart\n", read(base.resolve("server-state.log")));
  }
}
