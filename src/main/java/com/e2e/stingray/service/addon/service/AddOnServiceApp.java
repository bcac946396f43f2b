/*
 * Command-line installer for an add-on package. main checks for exactly two arguments and admin
 * rights, and, when a console is attached, asks the database topology questions and stores the
 * answers in static Settings fields. It then checks the base dir and package paths and builds the
 * app, whose constructor publishes both paths globally, and starts it. startApp validates again
 * through the injected service and the server properties file, then runs the install. Every usage
 * error ends the JVM through printMessageAndUsage.
 */
package com.e2e.stingray.service.addon.service;

import com.e2e.stingray.common.cdi.CdiApplication;
import com.e2e.stingray.installer.base.Installer;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.SystemUtil;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class AddOnServiceApp extends CdiApplication {
  private static final Logger logger = LoggerFactory.getLogger(AddOnServiceApp.class);

  @Inject
  private AddOnServiceImpl addOnService;

  /**
   * Both values are process-wide: stingray.home is read back by printMessageAndUsage and
   * Settings.archive by validate, so a later instance overwrites an earlier one's paths.
   */
  public AddOnServiceApp(String basedir, String packagePath) {
    System.setProperty("stingray.home", basedir);
    Settings.archive = packagePath;
  }

  /**
   * Any Throwable from validation or install is logged and printed instead of rethrown, and stop()
   * runs on success and failure alike.
   */
  public void startApp() {
    logger.info("AddOn Service started");
    try {
      validate();
      addOnService.install();
    } catch (final Throwable t) {
      logAndPrint("Install Error", t);
    } finally {
      stop();
    }
  }

  private void validate() throws IOException {
    // init gets an empty list; a false result prints the bare usage and exits.
    if (!addOnService.init(Collections.emptyList())) {
      printMessageAndUsage("");
    }
    final File serverPropertiesFile = Settings.getServerPropertiesFile();
    if (!serverPropertiesFile.isFile()) {
      printMessageAndUsage("Error: Base dir not found or is invalid");
    }
    if (Settings.archive == null || !FileUtil.file(Settings.archive).isFile()) {
      printMessageAndUsage("Error: Package not found or is invalid");
    }
  }

  /**
   * Always ends the JVM with System.exit(1), so no caller runs past this call.
   */
  private static void printMessageAndUsage(String message) throws IOException {
    // Falls back to a default path when stingray.home is unset; getCanonicalPath can throw
    // IOException, which is why callers declare it.
    final String dir = new File(MoreObjects.firstNonNull(System.getProperty("stingray.home"), "C:\\E2E\\IMS\\")).getCanonicalPath();
    System.out.println("Install a package");
    System.out.println("  usage: install <Path to base dir> <Path to package>");
    System.out.println("     ex: install " + dir + " C:\\Users\\Admin\\Downloads\\plugin-1.0.pak");
    System.out.println("     ex: install " + dir + " C:\\Users\\Admin\\Downloads\\pulsenet-5.x.x-update.pn");
    System.out.println();
    System.out.println(message);
    System.exit(1);
  }

  public void stopApp() {
    logger.info("AddOn Service stopped");
  }

  private static void logAndPrint(String message, Throwable t) {
    logger.error(message, t);
    System.out.println(message + ": " + t.getMessage() + ". See log for additional details.");
  }

  public static void main(String[] args) throws IOException {
    com.e2e.stingray.installer.base.Logger.setLogToSlf4j(true);
    final List<String> argList = Installer.processArgs(args);
    String line;

    // After Installer.processArgs there must be exactly two entries: the base dir first, then the
    // package path.
    if (argList.size() != 2) {
      printMessageAndUsage("");
    }
    if (!SystemUtil.isUserAdmin()) {
      printMessageAndUsage("Error: Please run as an Administrator");
    }
    // With no console, none of these prompts runs and the Settings fields keep whatever values
    // they already hold.
    if (System.console() != null) {
      System.out.println("* Services will restart during installation causing downtime");
      System.out.println("* Please validate there is sufficient disk space and consider performing a backup of the current installation directory");
      System.out.println("Are you sure you want to install (Case sensitive Y/[N])?");
      line = System.console().readLine();
      // Only an exact "Y" continues; "y", an empty line or end of input (null) aborts with exit
      // status 0.
      if (!"Y".equals(line)) {
        System.out.println("Aborted");
        System.exit(0);
      }
      System.out.println("How many DB servers are in this configuration?");
      line = System.console().readLine();
      // A non-numeric answer, or none when input ends, prints the usage.
      try {
        Settings.dbServers = Integer.valueOf(line);
      } catch (NumberFormatException e) {
        printMessageAndUsage("Error: Invalid number of DB servers");
      }
      // A count of 1 or less skips the HA questions; for example, 3 sets ha and then asks whether
      // this host is the first primary.
      if (Settings.dbServers > 1) {
        Settings.ha = true;
        System.out.println("Is this the first primary database server (Case sensitive Y/[N])?");
        line = System.console().readLine();
        if ("Y".equals(line)) {
          Settings.primaryDb = true;
        } else {
          // A host that is not the primary must supply the primary's address, stored trimmed; it
          // is then asked whether it is the arbiter, and any answer but "Y" leaves arbiter
          // unchanged.
          System.out.println("What is the IP address of the first primary database server?");
          line = System.console().readLine();
          if (line == null) {
            printMessageAndUsage("Error: No IP address of the first primary database server");
          }
          Settings.primaryHost = line.trim();
          System.out.println("Is this the arbiter database server (Case sensitive Y/[N])?");
          line = System.console().readLine();
          if ("Y".equals(line)) {
            Settings.arbiter = true;
          }
        }
      }
    }

    final String basedir = argList.get(0);
    final String packagePath = argList.get(1);

    // Checked with plain File before the app is built, so a bad path exits before any system
    // property or Settings field is set.
    if (!new File(basedir).isDirectory()) {
      printMessageAndUsage("Invalid base dir");
    }

    if (!new File(packagePath).isFile()) {
      printMessageAndUsage("Package '" + packagePath + "' not found");
    }

    final AddOnServiceApp addOnServiceApp = new AddOnServiceApp(basedir, packagePath);
    addOnServiceApp.start();
    // Read after start returns; a non-null error is logged and summarised on the console.
    final Throwable error = addOnServiceApp.getError();
    if (error != null) {
      logAndPrint("Installation failed, see log for additional details", error);
    }
  }
}
