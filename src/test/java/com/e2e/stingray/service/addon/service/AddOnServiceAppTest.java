/*
 * Drives the add-on installer through the statically imported run, zip, copyInstallation and read
 * helpers, working in a temporary folder. It checks what the installer prints and what it leaves
 * on disk. The cases are command-line errors, an install without MongoDB, a non-root install with
 * a new JRE, and a failing script step.
 */
package com.e2e.stingray.service.addon.service;

import static com.e2e.stingray.service.addon.service.InstallerRun.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddOnServiceAppTest {
  /**
   * An empty option list for runs that need no extra flags, unlike the -Duser.name option of the
   * non-root test.
   */
  private static final List<String> NONE = Collections.emptyList();

  @TempDir
  Path dir;

  @Test
  void commandLineErrorsPrintTheUsage() throws Exception {
    final Path pak = zip(EXAMPLE, dir.resolve("plugin-1.0.pak"));
    // One argument is too few, so the usage line is expected.
    assertTrue(run(dir, NONE, "only-one").contains("usage: install <Path to base dir> <Path to package>"));
    assertTrue(run(dir, NONE, "missing", pak.toString()).endsWith("Invalid base dir\n"));
    assertTrue(run(dir, NONE, dir.toString(), "missing.pak").endsWith("Package 'missing.pak' not found\n"));
    // Both paths exist, but the temp folder is not an installation, so the base dir check fails.
    assertTrue(run(dir, NONE, dir.toString(), pak.toString()).contains("Error: Base dir not found or is invalid"));
  }

  @Test
  void installsThePackageWithoutMongo() throws Exception {
    final Path base = copyInstallation(dir, false);
    final Path pak = zip(EXAMPLE, dir.resolve("plugin-1.0.pak"));
    // The trailing -DstopRetries=0 is given as a program argument in -Dname=value form, not as a
    // positional one.
    final String output = run(dir, NONE, base.toString(), pak.toString(), "-DstopRetries=0");

    assertTrue(output.contains("pre: installing into " + base + " for devices at https://localhost:8443"), output);
    assertTrue(output.contains("Skipping DB changes, no mongo on this machine"), output);
    assertTrue(output.endsWith("Installation completed successfully\n"), output);
    // One line is written per event: the server is stopped before the install and started again
    // after it.
    assertEquals("stop\nstart\n", read(base.resolve("server-state.log")));
    assertEquals("pre.groovy localhost 8443 true\n", read(base.resolve("snmp-service/lib/installed.txt")));

    final Path work = base.resolve("state/updates/plugin-1.0");
    assertTrue(Files.exists(work.resolve("done")));
    // After success the copied install.properties is readable by its owner only and writable by
    // nobody. Compare the failure test, where it stays writable.
    assertEquals(PosixFilePermissions.fromString("r--------"), Files.getPosixFilePermissions(work.resolve("install.properties")));
    assertTrue(Files.exists(work.resolve("backup/obsoleted/snmp-service/lib/snmp-1.0.jar")));
    assertFalse(Files.exists(base.resolve("snmp-service/lib/snmp-1.0.jar")));
    assertEquals("snmp settings for linux\n", read(base.resolve("snmp-service/lib/snmp.conf")));
    // The replaced file is kept under backup/replaced with its old content.
    assertEquals("stand-in for the snmp-service settings\n", read(work.resolve("backup/replaced/snmp-service/lib/snmp.conf")));
    // The name after the snmp-dupl- prefix is not fixed, so the folder is listed and matched by
    // prefix. The listing stream is closed by try-with-resources.
    try (var dupl = Files.list(work.resolve("backup/replaced/snmp-service/lib"))) {
      assertEquals("snmp settings from root\n", read(dupl.filter(p -> p.getFileName().toString().startsWith("snmp-dupl-")).findFirst().get()));
    }
    assertTrue(Files.exists(base.resolve("snmp-service/lib/snmp-2.0.jar")));
    assertFalse(Files.exists(base.resolve("snmp-service/lib/NOTES.md")));
    assertFalse(Files.exists(base.resolve("dlink-service")));
    assertTrue(Files.isExecutable(base.resolve("snmp-service/bin/snmp.sh")));

    final String log = read(dir.resolve("addon-service.log"));
    // Both lines must appear in the log: the Camel context is started and stopped within one run.
    assertTrue(log.contains("Camel context camel-1 started") && log.contains("Camel context camel-1 stopped"), log);

    // Running the same package a second time must be refused as already installed.
    assertTrue(run(dir, NONE, base.toString(), pak.toString()).contains("Install Error: Patch already installed."));
  }

  @Test
  void nonRootRunWithNewJrePrintsTheManualStepsAndLeavesTheServerStopped() throws Exception {
    final Path base = copyInstallation(dir, false);
    Files.createDirectory(base.resolve("jre_new"));
    // The trailing slash on the base path and the .pn extension show that both forms are accepted.
    // user.name is overridden so the run counts as non-root.
    final String output = run(dir, List.of("-Duser.name=svcuser"), base + "/", zip(EXAMPLE, dir.resolve("plugin.pn")).toString(), "-DstopRetries=0");

    // Without root the server is not started again, so only the stop is recorded.
    assertEquals("stop\n", read(base.resolve("server-state.log")));
    assertTrue(output.contains("sudo chown root:root " + base + "/snmp-service/bin/start.sh"), output);
    assertTrue(output.contains("svcuser ALL=(root) NOPASSWD: " + base + "/icmp-service/bin/stop.sh"), output);
  }

  @Test
  void aFailingStepStopsTheInstallAndLogsTheError() throws Exception {
    final Path base = copyInstallation(dir, false);
    final Path pkg = Files.createDirectory(dir.resolve("broken"));
    // The package names a pre-step script that the archive does not contain.
    Files.writeString(pkg.resolve("install.properties"), "run.pre=missing.groovy\n");
    final String output = run(dir, NONE, base.toString(), zip(pkg, dir.resolve("broken.pak")).toString(), "-DstopRetries=0");

    assertTrue(output.contains("Install Error: Error in missing.groovy: Script not found missing.groovy. See log for additional details."), output);
    // The server is started again even after the failure.
    assertEquals("stop\nstart\n", read(base.resolve("server-state.log")));
    assertFalse(Files.exists(base.resolve("state/updates/broken/done")));
    // the work dir stays writable, so the same archive can be installed again
    assertTrue(Files.getPosixFilePermissions(base.resolve("state/updates/broken/install.properties")).contains(PosixFilePermission.OWNER_WRITE));
    // The full exception goes to the service log, not only the short message shown on the console.
    assertTrue(read(dir.resolve("addon-service.log")).contains("java.lang.IllegalArgumentException: Script not found missing.groovy"));
  }
}
