/*
 * Installs an add-on package into an existing installation. It extracts the package into a
 * per-archive work directory under state/updates and reads install.properties merged with the
 * server properties. It then stops the server, optionally changes the database through a temporary
 * mongod, swaps files into the target tree with backups, runs Groovy scripts and restarts the
 * server. Database work is packaged either as DbCommand subclasses, whose run() starts a mongod,
 * calls runCommand and stops it, or as Callables handed to runDbCommands. The Settings flags ha,
 * primaryDb and arbiter decide which database steps this node runs. groovyBindings must be filled
 * before any script runs, because every script shares it.
 */
package com.e2e.stingray.service.addon.service;

import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.core.data.model.license.License;
import com.e2e.stingray.core.data.model.license.LicenseMethod;
import com.e2e.stingray.core.data.model.product.Product;
import com.e2e.stingray.core.service.license.HardwareId;
import com.e2e.stingray.core.service.license.LicenseKey;
import com.e2e.stingray.core.service.license.LicenseVersion;
import com.e2e.stingray.installer.base.CommandLineInstallerBase;
import com.e2e.stingray.installer.base.DbJsonImport;
import com.e2e.stingray.installer.base.Installer;
import com.e2e.stingray.installer.base.ServiceHelper;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.e2e.stingray.installer.base.util.DbUtils;
import com.e2e.stingray.installer.base.util.FileUtil;
import com.e2e.stingray.installer.base.util.JarUtil;
import com.e2e.stingray.installer.base.util.MessageProvider;
import com.e2e.stingray.installer.base.util.RunUtil;
import com.e2e.stingray.installer.base.util.SystemUtil;
import com.e2e.stingray.service.addon.service.db.LicenseUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.enterprise.context.ApplicationScoped;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The sole purpose of this generic service is to provide a custom package installer.
 *
 * Tasks:
 *
 * 1. Stop the server
 * 2. Run any scripts listed in 'run.pre'
 * 3. Import json files found in the extracted archive
 * 4. Move away files listed in 'files.obsolete' (except those in 'files.except')
 * 5. Copy all files from the extracted archive to the target location excluding those listed in 'files.ignore'.
 * 6. Set executable any files listed in 'files.executable'
 * 7. Run any scripts listed in 'run.prestart'
 * 8. Start the server
 */
@ApplicationScoped
public class AddOnServiceImpl extends CommandLineInstallerBase {
    private static final Logger logger = LoggerFactory.getLogger(AddOnServiceImpl.class);

    /**
     * Read from the mongoWaitTime system property, default 10000. It is passed to
     * SleepUtils.sleepQuietly after each mongod start in startMongo and after every DbCommand.
     */
    public static final int MONGO_WAIT_TIME = Integer.getInteger("mongoWaitTime", 10000);
    /**
     * Read from the stopRetries system property, default 10. It is the number of one-second pauses
     * stopServer makes after calling the stop script.
     */
    private static final int STOP_RETRIES = Integer.getInteger("stopRetries", 10);

    /**
     * Used as is by validateAnyLicense and negated by validateRequiredLicenses, so one lookup
     * serves both the "is licensed" and the "is missing" searches.
     */
    private final BiPredicate<DbConnectionData, String> IS_PRODUCT_LICENSED = LicenseUtils::isProductLicensed;
    /**
     * Module names already reported as absent by copyRootFiles. Set.add returns false on a repeat,
     * so each missing module is logged only once per instance, across both the root and the
     * OS-specific copy passes.
     */
    private final Set<String> INVALID_MODULES = new HashSet<>();
    /**
     * One binding shared by every Groovy script run through runGroovy. It holds serviceDir,
     * targetDir and workDir, plus the services.xml values when that file parses.
     */
    private final Binding groovyBindings = new Binding();

    public AddOnServiceImpl() {
        // Messages come from the installer resource bundle. The empty list is handed to the base
        // installer unchanged.
        super(new MessageProvider("com.e2e.stingray.installer.installerBundle"), Collections.emptyList());
    }

    /**
     * Arguments are not inspected, so the base installer always proceeds past this step.
     */
    @Override
    protected boolean parseCommandLine(List<String> args) { return true; }

    /**
     * No user check is made here; every user is accepted.
     */
    @Override
    protected boolean isUserValid() { return true; }

    /**
     * Runs the whole package installation in a fixed order, with the server restarted in the
     * finally block whether or not a step failed.
     */
    @Override
    protected void install() throws Exception {
        String target = FileUtil.path(targetFolder);
        // The length check keeps a bare root "/" intact. For example "/opt/app/" becomes
        // "/opt/app", while "/" stays "/".
        if( target.length() > 1 && target.endsWith("/") ) {
            target = target.substring(0, target.length() - 1);  // strip '/' form end of path
        }

        // The work directory is named after the archive file without its extension. An archive
        // named addon-7.zip, for example, is extracted to <target>/state/updates/addon-7.
        String workDir = FileUtil.path(target, "state", "updates", FileUtil.getNameWithoutExtension(FileUtil.file(Settings.archive).getName()));
        // The "done" marker from an earlier complete run blocks a second installation of the same
        // archive name.
        if( new File(workDir, "done").exists() ) {
            throw new IllegalStateException("Patch already installed");
        }
        // Bindings only need paths and services.xml, so they can be set before extraction. They
        // must be set before the first runScripts call.
        populateGroovyBindings(workDir);

        JarUtil.extractDir("", workDir);

        // putAll copies the server properties over the package properties, so a key present in
        // both takes the server's value.
        Properties props = Settings.getProperties(FileUtil.file(workDir, "install.properties"));
        props.putAll(Settings.getServerProperties());

        try {
            // The server is stopped before any database or file change. From here on, the finally
            // block restarts it.
            stopServer();

            File mongoBin = getMongoBin();
            // The database counts as present on this machine only if <db location>/bin is a
            // directory. Every Mongo step below depends on this flag.
            boolean isMongo = mongoBin.isDirectory();
            File mongoBackupDir = isMongo ? getMongoBackupDir(workDir, props) : null;

            // With a local database, the context comes from the properties. Without one but in HA
            // mode, it points at Settings.primaryHost. Otherwise dbCtx stays null and dbLocation
            // is null in every case without a local database.
            DbCtx dbCtx = null;
            String dbLocation = null;
            if (isMongo) {
                dbCtx = new DbCtx(props);
                dbLocation = Settings.getDbLocation();
            } else if( Settings.ha ) {
                dbCtx = new DbCtx(props, Settings.primaryHost);
            }
            // True when there is a local database and the node is either standalone or flagged as
            // the HA primary. A secondary or arbiter gets false.
            boolean isPrimaryDb = isMongo && (!Settings.ha || Settings.primaryDb);
            if( isPrimaryDb ) {
                // InitPrimaryDb validates licenses, may exit on user refusal, updates the ActiveMQ
                // address and adds service locks. A failure here throws before any file is
                // touched.
                new InitPrimaryDb(dbCtx, dbLocation, props).run();
            }

            // Only .groovy entries of run.pre run here. The .js entries of the same list are run
            // later by runDbScripts inside JsonImporter.
            runScripts(workDir, props, "run.pre");

            boolean upgradeMongo = false;
            if (isMongo) {
                // Arbiter nodes skip all data changes, because their data directory is deleted
                // further down.
                if ( !Settings.arbiter ) {
                    logAndPrint("Performing DB changes");
                    // This is decided before RemoveReplicaSet and the import, because each of
                    // those restarts mongod from the current bin directory.
                    upgradeMongo = needsMongoDbUpgrade(dbCtx, dbLocation);

                    // Drops the local database and empties config.transactions. MongoDB keeps
                    // replica set configuration in the local database, so later starts run
                    // standalone until initReplicaSet re-creates the set.
                    new RemoveReplicaSet(dbCtx, dbLocation).run();

                    // --legacy is passed only on Windows when no upgrade is pending. Linux always
                    // gets no extra argument, and so does Windows when an upgrade will follow.
                    String[] mongoArg = upgradeMongo || !SystemUtil.isWin() ? new String[0] : new String[] {"--legacy"};

                    // runDbCommands starts a mongod on the data path and lets DbUtils.initializeDB
                    // call JsonImporter while it runs.
                    runDbCommands(mongoBin, dbCtx, new JsonImporter(dbCtx, mongoBin, workDir, props, mongoBackupDir, isPrimaryDb, mongoArg));
                }
            } else {
                logAndPrint("Skipping DB changes, no mongo on this machine");
            }

            logAndPrint("Installing files");

            // Anything under state/updates is skipped by the scan, so work directories and their
            // backups are never treated as obsolete files.
            String updatesDir = FileUtil.path(target, "state", "updates");
            // Matched files are moved to <workDir>/backup/obsoleted/<relative path>. A file
            // matching files.except is kept even if it also matches files.obsolete.
            removeFilesObsoletedByPackage(workDir, updatesDir, getProps(props, "files.obsolete"), getProps(props, "files.except"), Settings.targetDir);

            File root = new File(workDir, "root");
            // The common root tree is copied first and the OS-specific tree second. A file present
            // in both ends up as the OS version, and the root copy goes to backup/replaced.
            copyRootFiles(workDir, root, getProps(props, "files.ignore"));

            File osRoot = new File(workDir, SystemUtil.isWin() ? "win" : "linux");
            copyRootFiles(workDir, osRoot, getProps(props, "files.ignore"));

            // Runs after both copy passes, so newly copied files can be flagged. The whole target
            // tree is scanned, not just the copied files.
            setExecutable(getProps(props, "files.executable"), Settings.targetDir);

            // The upgrade path runs after the file copy. It steps the feature compatibility
            // version through 4.0 to 5.0 with binaries under mongod-bin, re-creates the replica
            // set with the bin mongod, then deletes mongod-bin.
            if( upgradeMongo ) {
                logAndPrint("Upgrading Mongo DB");
                upgradeMongoDb(dbCtx, dbLocation);
                initReplicaSet(dbCtx, dbLocation);
                removeMongoUpgradeBin(dbLocation);
            } else if( isMongo ) {
                // Without an upgrade, the replica set removed earlier is still re-created for
                // every node with a local database.
                initReplicaSet(dbCtx, dbLocation);
            }

            // An arbiter keeps no data. Its mongod-bin and data directory are deleted, and an
            // empty log folder is recreated inside the data path.
            if( Settings.arbiter ) {
                logAndPrint("Upgrading mongo DB for arbiter");
                removeMongoUpgradeBin(dbLocation);
                removeDbData(dbCtx.dbPath);
            }

            // run.prestart scripts see the newly copied files but run while the server is still
            // stopped.
            runScripts(workDir, props, "run.prestart");

            // Non-primary HA nodes add service locks. An arbiter connects to the primary host
            // directly, a secondary does it through a locally started mongod, and a node without
            // Mongo uses the primary-host context built above.
            if( Settings.ha && !Settings.primaryDb ) {
                if( isMongo ) {
                    if( Settings.arbiter ) {
                        dbCtx = new DbCtx(props, Settings.primaryHost);
                        DbUtils.addServiceLocks(dbCtx);
                    } else {
                        runDbCommands(mongoBin, dbCtx, new HaDbUpdater(dbCtx));
                    }
                } else {
                    DbUtils.addServiceLocks(dbCtx);
                }
            }

            // The "done" marker is written, and the work dir made read-only, only after every step
            // succeeded. A failed run can therefore be repeated with the same archive, while a
            // completed one is refused at the check above.
            FileUtil.file(workDir, "done").createNewFile();
            FileUtil.setUserReadOnly(new File(workDir));
        } finally {
            // The restart is skipped while a jre_new directory exists in the target. Otherwise it
            // runs after success and after failure alike.
            File newJreDir = new File(Settings.targetDir, "jre_new");
            if (!newJreDir.exists()) {
                startServer();
            }
        }

        // On Linux without root, the service scripts cannot be handed to root by this process, so
        // the required commands are printed instead.
        if (!SystemUtil.isWin() && !SystemUtil.isRootUser()) {
            printUpdateCommands();
        }

        logAndPrint("Installation completed successfully");
    }

    /**
     * Work done while runDbCommands keeps a temporary mongod up. Only the primary database node
     * changes anything; every other node returns null without acting.
     */
    private class JsonImporter implements Callable {
        final DbCtx dbCtx;
        final File mongoBin;
        final String workDir;
        final Properties props;
        final File mongoBackupDir;
        final boolean isPrimaryDb;
        final String[] mongoArgs;

        public JsonImporter(DbCtx dbCtx, File mongoBin, String workDir, Properties props, File mongoBackupDir, boolean isPrimaryDb, String... mongoArgs) {
            this.dbCtx = dbCtx;
            this.mongoBin = mongoBin;
            this.workDir = workDir;
            this.props = props;
            this.mongoBackupDir = mongoBackupDir;
            this.isPrimaryDb = isPrimaryDb;
            this.mongoArgs = mongoArgs;
        }

        @Override
        public Object call() throws Exception {
            // Grants the configured user the clusterManager and clusterMonitor roles from admin.
            // The user name is spliced into the shell expression as is.
            String command = "db.grantRolesToUser('" + dbCtx.getUsername() + "', [{role:'clusterManager', db:'admin'},{role:'clusterMonitor', db:'admin'}])";
            if (isPrimaryDb) {
                RunUtil.runProcess(false, null,
                        FileUtil.path(mongoBin, "mongo"), "--port", dbCtx.port, "--eval", command, dbCtx.getDatabase());

                // The .js half of run.pre, run through the mongo shell with the user's
                // credentials, before the JSON files are imported.
                runDbScripts(workDir, "run.pre", mongoBin, props, dbCtx);

                logAndPrint("Importing JSON files");
                // mongoBackupDir is null when mongo.backup disables backups. mongoArgs carries the
                // optional --legacy flag chosen in install.
                DbJsonImport.processAndImportJson(workDir, Settings.getDbLocation(), dbCtx.getHost(),
                        dbCtx.getDatabase(), null, null, true, mongoBackupDir, mongoArgs);
            }
            return null;
        }
    }

    /**
     * Prints manual follow-up steps for installs done without root. It covers chown/chmod lines
     * for three fixed services and the matching sudoers entries.
     */
    private void printUpdateCommands() {
        List<String> messages = new ArrayList<>();
        messages.add("You will need to manually start the services");
        messages.add("");
        messages.add("If this system was installed with non admin privileges the steps below MUST be completed");
        messages.add("");

        addUpdateCommand("snmp-service", messages);
        addUpdateCommand("dlink-service", messages);
        addUpdateCommand("icmp-service", messages);

        messages.add("");
        messages.add("Edit:");
        messages.add("sudo visudo -f /etc/sudoers");
        messages.add("");
        messages.add("Add the text below to the end of the sudoers file.");
        messages.add("");

        addSudoers("snmp-service", messages);
        addSudoers("dlink-service", messages);
        addSudoers("icmp-service", messages);

        messages.forEach(this::logAndPrint);
    }

    private void addUpdateCommand(String service, List<String> messages) {
        // Paths are built by plain string concatenation, so targetFolder must end with a
        // separator. For example, "/opt/app/" gives "/opt/app/snmp-service/bin/start.sh".
        String serviceDir = service + "/bin/";
        messages.add("sudo chown root:root " + targetFolder + serviceDir + "start.sh " + targetFolder + serviceDir + "stop.sh ");
        messages.add("sudo chmod 744 " + targetFolder + serviceDir + "start.sh " + targetFolder + serviceDir + "stop.sh ");
    }

    private void addSudoers(String service, List<String> messages) {
        // Lets the account svcuser run each service's start and stop script as root without a
        // password.
        messages.add("svcuser ALL=(root) NOPASSWD: " + targetFolder + service + "/bin/start.sh");
        messages.add("svcuser ALL=(root) NOPASSWD: " + targetFolder + service + "/bin/stop.sh");
    }

    /**
     * Checks for unexpired licenses that are not of version V04 (5.x) and, if found, warns the user
     * and interactively asks to confirm before proceeding.
     */
    void validateAndExpirePrevLicenses(DbConnectionData dbConnectionData) {
        // Kept licenses have no expiry date or expire after today, and have a key whose version is
        // not V04.
        List<License> prevUsedDeviceLicenses = getPrevUsedDeviceLicenses(dbConnectionData);
        if (!prevUsedDeviceLicenses.isEmpty()) {
            logAndPrint("");
            logAndPrint("* WARNING: AN UPGRADE TO 6.x LICENSES IS REQUIRED; 5.x LICENSES ARE NO LONGER SUPPORTED AND WILL BE MARKED AS EXPIRED after a week.");
            logAndPrint("* Please ensure you have requested and currently have sufficient 6.x licenses available before continuing.");
            logAndPrint("* You will need to install the 6.x licenses after upgrade and migrate any devices from 5.x licenses. Please contact support for assistance.");
            logAndPrint("* To generate a hardware ID before upgrading to a 6.x license, please visit https://downloads.example/hardware-id-tool.aspx to download the generate hardware ID tool. Once the 6.x hardware ID is obtained, please contact techsupport@vendor.example");
            logAndPrint("");

            // One entry per product id, with capacity and usage summed over all of that product's
            // old licenses.
            Map<String, LicenseUsage> prevProductsWithUsage = getPrevProductsWithUsage(dbConnectionData, prevUsedDeviceLicenses);
            for (Map.Entry<String, LicenseUsage> productUsage : prevProductsWithUsage.entrySet()) {
                String productId = productUsage.getKey();
                LicenseUsage licenseUsage = productUsage.getValue();
                Product product = LicenseUtils.getProduct(dbConnectionData, productId);
                // The hardware ID is computed for version V04 from the MAC address of the license
                // key stored for the product. That key comes from the last license the collector
                // saw for the product.
                String hardwareId = HardwareId.newInstance(LicenseVersion.V04, productId, licenseUsage.licenseKey.getMacAddress()).getHardwareId();
                // Only device-licensed products report usage and capacity; other products get the
                // shorter message.
                if (product.getMethod() == LicenseMethod.DEVICE) {
                    warnUserForLicenseUsage(product.getName(), licenseUsage.usage, licenseUsage.capacity, hardwareId);
                } else {
                    warnUserForLicense(product.getName(), hardwareId);
                }
            }
            // Asked once after all products are listed. A refusal ends the JVM before any file is
            // changed.
            askUserToConfirmLicense();
        }
    }

    void askUserToConfirmLicense() {
        logAndPrint("Are you sure you want to continue (Case sensitive Y/[N])?");
        // Without a console, for example when input is piped, line is null and the installer
        // exits. Only an exact "Y" continues; "y" or "yes" also exit with status 0.
        String line = System.console() != null ? System.console().readLine() : null;
        if (!"Y".equals(line)) {
            logAndPrint("Please re-run when you have the 6.x licenses available to install");
            System.exit(0);
        }
    }

    private List<License> getPrevUsedDeviceLicenses(DbConnectionData dbConnectionData) {
        return LicenseUtils.getLicenses(dbConnectionData, new Document()).stream()
                .filter(l -> l.getExpDate() == null || l.getExpDate().isAfter(LocalDate.now()))
                .filter(l -> !isVersion(l.getKey(), LicenseVersion.V04))
                .collect(Collectors.toList());
    }

    /**
     * Groups licenses by product with a custom collector. The accumulator adds each license's
     * quantity to capacity and its licensed object count to usage, and keeps the last key seen.
     * Example: quantities 10 and 5 with 3 and 4 licensed objects give capacity 15 and usage 7. The
     * combiner sums the two fields and keeps the first key.
     */
    private Map<String, LicenseUsage> getPrevProductsWithUsage(DbConnectionData dbConnectionData, List<License> prevLicenses) {
        return prevLicenses.stream()
                .collect(Collectors.groupingBy(License::getProductId, Collector.of(LicenseUsage::new, (licenseUsage, l) -> {
                    licenseUsage.licenseKey = LicenseKey.newInstance(l.getKey());
                    licenseUsage.capacity += l.getQuantity().intValue();
                    licenseUsage.usage += LicenseUtils.getLicensedObjectCount(dbConnectionData, l.getId());
                }, (l1, l2) -> {
                    l1.capacity = l1.capacity + l2.capacity;
                    l1.usage = l1.usage + l2.usage;
                    return l1;
                })));
    }

    public static boolean isVersion(String key, LicenseVersion version) {
        // Calling equals on the expected version means a key that parses to a null version gives
        // false rather than an exception.
        return version.equals(LicenseKey.newInstance(key).getVersion());
    }

    /**
     * Zero usage drops the minimum-capacity request. For example, usage 0 and capacity 25 produce
     * only the capacity figure and the hardware ID.
     */
    void warnUserForLicenseUsage(String productName, int usage, int capacity, String hardwareId) {
        if (usage > 0) {
            logAndPrint(" - Found \"" + productName + "\" 5.x licenses with " + usage + " licensed devices (capacity of " + capacity + "). "
                    + "Please request a 6.x \"" + productName + "\" license with a minimum device capacity of \"" + usage + "\" and a hardwareId of \"" + hardwareId + "\"");
        } else {
            logAndPrint(" - Found \"" + productName + "\" 5.x licenses with a capacity of " + capacity + " devices). "
                    + "Please request a 6.x \"" + productName + "\" license with a hardwareId of \"" + hardwareId + "\"");
        }
    }

    void warnUserForLicense(String productName, String hardwareId) {
        logAndPrint(" - Found \"" + productName + "\" 5.x license. "
                + "Please request a 6.x \"" + productName + "\" license with a hardwareId of \"" + hardwareId + "\"");
    }

    /**
     * Walks the full tree under rootDir and flags every file whose path matches any pattern, using
     * the same rules as matches. It returns the flagged files.
     */
    List<File> setExecutable(List<String> props, File rootDir) throws IOException {
        List<File> executables = new ArrayList<>();
        // "noignore" is used as the ignore prefix. Canonical paths are absolute, so no directory
        // starts with it and none is skipped.
        List<File> files = getFiles("noignore", new ArrayList<>(), rootDir);
        for (File file : files) {
            String relativePath = getRelativePath(file, rootDir);

            if (matches(props, file, relativePath)) {
                setExecutable(file);
                executables.add(file);
            }
        }
        if (!executables.isEmpty()) {
            logger.info("Set executable: {}", executables);
        }
        return executables;
    }

    /**
     * Single-file hook for the list version above. It delegates to FileUtil.
     */
    void setExecutable(File file) {
        FileUtil.setExecutable(file);
    }

    /**
     * Fills the shared Groovy binding. Path values use forward slashes, so scripts see one
     * separator on both Windows and Linux.
     */
    private void populateGroovyBindings(String workDir) {
        String serviceHome = System.getProperty("service.home");
        // serviceDir is bound to null when the service.home system property is unset.
        groovyBindings.setVariable("serviceDir", serviceHome != null ? serviceHome.replace("\\", "/") : null);
        groovyBindings.setVariable("targetDir", targetFolder.replace("\\", "/"));
        groovyBindings.setVariable("workDir", workDir.replace("\\", "/"));

        File servicesXml = new File(targetFolder, "services.xml");
        if (servicesXml.isFile()) {
            try {
                // External general and parameter entities and external DTD loading are switched
                // off before parsing.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc = db.parse(servicesXml);
                // Only the first server element is read. DOM getAttribute returns an empty string
                // for an absent attribute, so a missing secureOnly makes ssl false.
                Element server = (Element) doc.getElementsByTagName("server").item(0);

                boolean isSsl = Boolean.parseBoolean(server.getAttribute("secureOnly"));
                String host = server.getAttribute("name");
                String port = server.getAttribute("port");

                groovyBindings.setVariable("hostname", host);
                groovyBindings.setVariable("ipaddress", server.getAttribute("ip"));
                groovyBindings.setVariable("port", port);
                groovyBindings.setVariable("ssl", isSsl);
                groovyBindings.setVariable("deviceUrl", ServiceHelper.buildDeviceUrl(isSsl, host, port));
            } catch (Throwable e) {
                logger.error("Error parsing services.xml", e);
            }
        } else {
            logger.warn("services.xml does not exist, not able to load some properties");
        }
        logger.info("Set groovy bindings: " + groovyBindings.getVariables());
    }

    /**
     * Copies the host configured in the ActiveMQ jetty.xml into the installedServices document
     * whose _id is the ActiveMQ service id. Nothing is written when either value cannot be found
     * or the host is blank.
     */
    private void updateActiveMqIp(DbConnectionData dbConnectionData) {
        String activeMq = getActiveMqService();
        if (activeMq == null) {
            logger.info("activeMq service not found... IP address not updated");
            return;
        }
        String activeMqIp = getActiveMqIp();
        logger.info("activeMqIp={}", activeMqIp);
        if (StringUtils.isNotBlank(activeMqIp)) {
            DbUtils.updateIntoCollection(Filters.eq("_id", activeMq), "installedServices", Updates.set("ipAddress", activeMqIp), Collections.singletonList(dbConnectionData));
        }
    }

    private String getActiveMqService() {
        try {
            // The id is read from activemq/config/server.properties. A missing file or any read
            // error gives null, and the caller then skips the update.
            File serverProperties = new File(targetFolder, "activemq/config/server.properties");
            if (!serverProperties.isFile()) return null;
            return Settings.getProperties(serverProperties).getProperty("id");
        } catch (Throwable e) {
            logger.error("Error getting activeMq service", e);
            return null;
        }
    }

    @CheckForNull
    private String getActiveMqIp() {
        File activeMqJettyXml = new File(targetFolder, "activemq/conf/jetty.xml");
        if (activeMqJettyXml.isFile()) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc = db.parse(activeMqJettyXml);

                XPath xPath = XPathFactory.newInstance().newXPath();
                String expression = "/beans/bean[@id='jettyPort']/property[@name='host']/@value";
                return xPath.evaluate(expression, doc);
            } catch (Throwable e) {
                logger.error("Error parsing jetty.xml", e);
                return null;
            }
        } else {
            logger.warn("jetty.xml does not exist");
            return null;
        }
    }

    /**
     * Runs the .groovy entries of one script list from <path>/scripts in listed order; other
     * entries are silently skipped. Entries are not trimmed, so the list must hold no spaces
     * around commas. A missing or failing script throws a RuntimeException naming it, which aborts
     * the install.
     */
    private void runScripts(String path, Properties props, String state) {
        List<String> scripts = getProps(props, state);
        if (!scripts.isEmpty()) {
            logAndPrint("Running '" + state + "' scripts.");
            for (String script : scripts) {
                if (script.endsWith(".groovy")) {
                    try {
                        File file = FileUtil.file(path, "scripts", script);
                        if( !file.isFile() ) {
                            throw new IllegalArgumentException("Script not found " + script);
                        }
                        logger.info("Running script {}", script);

                        runGroovy(file);

                        logger.info("Ran script {}", script);
                    } catch (Throwable e) {
                        throw new RuntimeException("Error in " + script + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Same loop as runScripts for .js entries. Each script goes to the mongo shell at
     * host/database with the configured user and password.
     */
    private void runDbScripts(String path, String state, File mongoBin, Properties props, DbCtx dbCtx) {
        List<String> scripts = getProps(props, state);
        if (!scripts.isEmpty()) {
            logAndPrint("Running '" + state + "' DB scripts.");
            for (String script : scripts) {
                if (script.endsWith(".js")) {
                    try {
                        File file = FileUtil.file(path, "scripts", script);
                        if( !file.isFile() ) {
                            throw new IllegalArgumentException("Script not found " + script);
                        }
                        logger.info("Running db script {}", script);

                        DbJsonImport.runDbCommand(Arrays.asList(FileUtil.path(mongoBin, "mongo"), dbCtx.getHost() + "/" + dbCtx.getDatabase()),
                                Collections.singletonList(file.getCanonicalPath()), dbCtx.getUsername(), dbCtx.getPassword(), false);

                        logger.info("Ran script {}", script);
                    } catch (Throwable e) {
                        throw new RuntimeException("Error in " + script + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private File getMongoBin() {
        // The directory whose existence decides whether install treats this machine as having a
        // database.
        return FileUtil.file(Settings.getDbLocation(), "bin");
    }

    private void runGroovy(File script) throws IOException {
        // Each script gets a fresh shell over the shared binding. Variables a script assigns
        // without declaring land in the binding and are visible to later scripts.
        GroovyShell shell = new GroovyShell(groovyBindings);
        logger.info("Executing upgrade script {}", script);
        shell.evaluate(script);
    }

    private void startServer() throws IOException, InterruptedException {
        logAndPrint("Starting server");
        // Starts the server with start.bat or start.sh from the installation root, depending on
        // the OS.
        RunUtil.runIgnoreOutput(Settings.getRootPath(SystemUtil.isWin() ? "start.bat" : "start.sh"));
    }

    private void stopServer() throws IOException, InterruptedException {
        boolean isWin = SystemUtil.isWin();
        String msg = isWin
                ? "Stopping server (monitor 'prunsrv.exe' processes in Task Manager and kill them manually if they do not stop within 30s)"
                : "Stopping server (monitor 'jsvc' processes using 'ps -ef' and kill them manually if they do not stop within 30s)";
        logAndPrint(msg);

        // After the stop script returns, the method waits a fixed STOP_RETRIES seconds, printing
        // one dot per second. It never checks whether the server processes have actually ended.
        RunUtil.runProcess(Settings.getRootPath( isWin ? "stop.bat" : "stop.sh") );

        for( int i=0; i<STOP_RETRIES; i++ ) {
            System.out.print(".");
            Thread.sleep(1000);
        }
        System.out.println();
    }

    private void validateLicenses(DbConnectionData dbConnectionData, Properties props) {
        // The any-of check runs first, so a missing alternative is reported before a missing
        // required product.
        validateAnyLicense(dbConnectionData, props);
        validateRequiredLicenses(dbConnectionData, props);
    }

    void validateAnyLicense(DbConnectionData dbConnectionData, Properties props) {
        // Passes when at least one listed product is licensed. Otherwise it throws with all names
        // joined by " or ", for example "A or B".
        List<String> anyLicense = getProps(props, "licenses.any");
        if( !anyLicense.isEmpty() ) {
            String matchingAnyLicense = validateLicenses(dbConnectionData, anyLicense, IS_PRODUCT_LICENSED);
            if( matchingAnyLicense == null ) {
                throw new IllegalStateException(messageProvider.getMessage("installer.license.invalid", String.join(" or ", getProductNames(dbConnectionData, anyLicense))));
            }
        }
    }

    void validateRequiredLicenses(DbConnectionData dbConnectionData, Properties props) {
        // The negated predicate finds the first product that is not licensed. With
        // licenses.require=A,B where only A is licensed, B is returned and reported.
        List<String> requiredLicenses = getProps(props, "licenses.require");
        if( !requiredLicenses.isEmpty() ) {
            String missingRequiredLicense = validateLicenses(dbConnectionData, requiredLicenses, IS_PRODUCT_LICENSED.negate());
            if( missingRequiredLicense != null ) {
                throw new IllegalStateException(messageProvider.getMessage("installer.license.invalid", getProductNames(dbConnectionData, Collections.singletonList(missingRequiredLicense))));
            }
        }
    }

    /**
     * Returns the first of the supplied product ids for which the predicate holds, or null if there is none.
     */
    private String validateLicenses(DbConnectionData dbConnectionData, List<String> licenses, BiPredicate<DbConnectionData, String> isLicensed) {
        // Logs the product names of every id checked. It returns at the first id for which the
        // predicate holds and null for an empty list.
        logAndPrint("Validating required licenses: " + getProductNames(dbConnectionData, licenses));
        for(String license : licenses) {
            if(isLicensed.test(dbConnectionData, license)) {
                return license;
            }
        }
        return null;
    }

    private List<String> getProductNames(DbConnectionData dbConnectionData, List<String> licenses) {
        return licenses.stream()
                .map(l -> getProductName(dbConnectionData, l))
                .collect(Collectors.toList());
    }

    private String getProductName(DbConnectionData dbConnectionData, String license) {
        // Falls back to the raw id when no product record is found, so messages still name
        // something.
        Product product = LicenseUtils.getProduct(dbConnectionData, license);
        return Optional.ofNullable(product).map(Product::getName).orElse(license);
    }

    /**
     * Scans the tree under rootDir, skipping directories under ignorePath, and moves obsolete
     * files to <path>/backup/obsoleted/<relative path>. Returns only the files actually moved.
     */
    List<File> removeFilesObsoletedByPackage(String path, String ignorePath, List<String> obsoletes, List<String> except, File rootDir) throws IOException {
        List<File> files = getFiles(ignorePath, new ArrayList<>(), rootDir);

        List<File> obsoleted = new ArrayList<>();
        for (File file : files) {
            String relativePath = getRelativePath(file, rootDir);

            // The exception check comes first, so a file matching both lists always stays.
            boolean isExcluded = matches(except, file, relativePath);
            if( isExcluded ) {
                logger.info("Skipping excluded file " + file.getName());
                continue;
            }

            boolean isObsolete = matches(obsoletes, file, relativePath);
            if ( isObsolete ) {
                if( moveFile(file, FileUtil.file(path, "backup", "obsoleted", relativePath)) ) {
                    obsoleted.add(file);
                }
            }
        }
        if( !obsoleted.isEmpty() ) {
            logger.info("Removed obsolete files: {}", obsoleted);
        }
        return obsoleted;
    }

    String getRelativePath(File file, File rootDir) {
        // Forward slashes make patterns portable between OSes. Root /opt/app and file
        // /opt/app/web/lib/a.jar give web/lib/a.jar.
        return rootDir.toPath().relativize(file.toPath()).toFile().getPath().replace("\\", "/");
    }

    boolean matches(List<String> patterns, File file, String relativePath) throws IOException {
        for (String pattern : patterns) {
            // A doubled backslash in a pattern is reduced to a single one before matching.
            if( fileMatches(file, relativePath, pattern.replace("\\\\", "\\")) ) {
                return true;
            }
        }
        return false;
    }

    private boolean fileMatches(File file, String relativePath, String pattern) throws IOException {
        // A file matches on any of five tests: a wildcard against the absolute canonical path, a
        // wildcard against the relative path, a regex against the relative path, a regex against
        // the file name, or a prefix of the relative path. For example, "web/lib/" matches
        // web/lib/a.jar through the prefix test.
        return FilenameUtils.wildcardMatch(file.getCanonicalPath(), pattern) ||
                FilenameUtils.wildcardMatch(relativePath, pattern) ||
                relativePath.matches(pattern) ||
                file.getName().matches(pattern) ||
                relativePath.startsWith(pattern);
    }

    /**
     * Copies every file under path to the same relative place in the target. Files of modules
     * absent from the target and files matching the ignore list are skipped, and each file it
     * overwrites is first moved to <rootPath>/backup/replaced.
     */
    private void copyRootFiles(String rootPath, File path, List<String> ignored) throws IOException {
        List<File> files = getFiles("noignore", new ArrayList<>(), path);
        List<String> copied = new ArrayList<>();

        for( File file : files ) {
            // The +1 drops the separator after the source root. For example, <root>/web/lib/a.jar
            // becomes web/lib/a.jar, whose first segment "web" is the module checked below.
            String targetPath = file.getCanonicalPath().substring(path.getCanonicalPath().length() + 1);
            String moduleName = targetPath.split(Pattern.quote(File.separator))[0];
            if( FileUtil.file(Settings.targetDir, moduleName).exists() ) {
                String relativePath = getRelativePath(file, path);
                boolean isIgnored = matches(ignored, file, relativePath);
                if( isIgnored ) {
                    logger.info("Skipping ignored file " + file.getName());
                    continue;
                }
                File target = FileUtil.file(Settings.targetDir, targetPath);
                if( target.exists() ) {
                    File backupFile = FileUtil.file(rootPath, "backup", "replaced", targetPath);
                    // A backup already exists when the root pass replaced the same file. The new
                    // backup then gets a temp name built from the base name, "-dupl-" and the
                    // original extension, so the oldest backup is never overwritten.
                    if( backupFile.exists() ) {
                        backupFile = FileUtil.file(backupFile.getParent(),
                                FileUtil.getTempFile(backupFile.getParentFile(), FileUtil.getNameWithoutExtension(backupFile.getName()) + "-dupl-", "." + FileUtil.getExtension(backupFile.getName())).getName());
                    }
                    moveFile(target, backupFile);
                }
                logger.info("Copying " + file.getCanonicalPath() + " to " + target.getCanonicalPath());
                FileUtil.copy(file, target);
                copied.add(target.getCanonicalPath());
            } else {
                if (INVALID_MODULES.add(moduleName)) {
                    logger.info("Skipping files for module {} which does not exist on this machine", moduleName);
                }
            }

        }
        if( !copied.isEmpty() ) {
            logger.info("Copied files: {}", copied);
        }
    }

    /**
     * Returns false, moving nothing, when the source does not exist. The destination is replaced
     * if present.
     */
    boolean moveFile(File from, File to) throws IOException {
        if( from.exists() ) {
            move(from, to, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } else {
            return false;
        }
    }

    private static void move(File from, File to, CopyOption ... options) throws IOException {
        logger.info("Moving " + from.getCanonicalPath() + " to " + to.getCanonicalPath());
        // Parent folders of the destination are created first. Afterwards the source's own folder
        // is deleted if the move left it empty; only that one level is removed.
        FileUtil.mkdirs(to.getParentFile());
        Files.move(from.toPath(), to.toPath(), options);

        File parentDir = from.getParentFile();
        File[] files = parentDir.isDirectory() ? parentDir.listFiles() : null;
        if( files != null && files.length == 0 ) {
            parentDir.delete();
        }
    }

    @Nonnull
    List<File> getFiles(String ignorePath, List<File> files, File root) throws IOException {
        File[] pathFiles = root.listFiles();
        if (pathFiles != null) {
            for (File pathFile : pathFiles) {
                if (pathFile.isFile()) {
                    files.add(pathFile);
                }
                if (pathFile.isDirectory() && !pathFile.getCanonicalPath().startsWith(ignorePath)) {
                    getFiles(ignorePath, files, pathFile);
                }
            }
        }
        return files;
    }

    @Override
    protected void setTargetDirectory(String noop) throws IOException {
        targetFolder = System.getProperty("stingray.home");
        Settings.targetDir = FileUtil.file(targetFolder);
        Installer.configureTargetDir();
    }

    private File getMongoBackupDir( String rootPath, Properties props) {
        String isMongoBackup = props.getProperty("mongo.backup");
        // Backups are on when mongo.backup is absent or exactly "true"; any other value, such as
        // "TRUE" or "false", returns null and turns them off. When on, <rootPath>/backup/mongo is
        // created.
        if( isMongoBackup != null && !"true".equals(isMongoBackup)) {
            return null;
        }
        File mongoBackupDir = FileUtil.file(rootPath, "backup", "mongo");
        FileUtil.mkdirs(mongoBackupDir);
        return mongoBackupDir;
    }

    private static void runDbCommands( File mongoBin, DbCtx dbCtx, Callable callable ) throws Exception {
        logger.info("Using {}", dbCtx);
        // Each run gets a fresh log file under <dbPath>/log. The mongod started below listens on
        // all interfaces at the context's port.
        File importLog = FileUtil.getTempFile(new File(dbCtx.dbPath, "log"), "mongod_update", ".log");
        DbUtils.initializeDB(dbCtx.port, dbCtx.getDatabase(), mongoBin, importLog, callable,
                RunUtil.runBackgroundProcess(FileUtil.path(mongoBin, "mongod"), "--dbpath", dbCtx.dbPath, "--logpath",  importLog.getCanonicalPath(), "--port", dbCtx.port, "--bind_ip_all"));
    }

    private boolean needsMongoDbUpgrade( DbCtx dbCtx,  String dbLocation) {
        // Linux never upgrades. On Windows a temporary mongod reports its version; an empty result
        // or exactly "6.0.6" means no upgrade, and any other version means one is needed.
        if( !SystemUtil.isWin() ) {
            return false;
        }
        String version = (String) new GetMongoVersion(dbCtx, dbLocation).run();
        return StringUtils.isNotEmpty(version) && !"6.0.6".equals(version);
    }

    private boolean upgradeMongoDb(DbCtx dbCtx, String dbLocation) {
        // Each step starts mongod-<version> from mongod-bin and raises the feature compatibility
        // version to its major.minor. MongoDB upgrades go one release at a time with the
        // compatibility version set, so the order matters. Always returns true.
        new UpgradeMongo(dbCtx, dbLocation, "4.0.28", "4.0").run();
        new UpgradeMongo(dbCtx, dbLocation, "4.2.24", "4.2").run();
        new UpgradeMongo(dbCtx, dbLocation, "4.4.22", "4.4").run();
        new UpgradeMongo(dbCtx, dbLocation, "5.0.18", "5.0").run();
        return true;
    }

    private void initReplicaSet(DbCtx dbCtx, String dbLocation) {
        // HA non-primary nodes join the primary's set as arbiter or secondary. Standalone and
        // primary nodes initiate rs0 themselves.
        if( Settings.ha && !Settings.primaryDb ) {
            if( Settings.arbiter ) {
                new InitReplicaSetArbiter(dbCtx, dbLocation).run();
            } else {
                new InitReplicaSetSecondary(dbCtx, dbLocation).run();
            }
        } else {
            new InitReplicaSetPrimary(dbCtx, dbLocation).run();
        }
    }

    private Process startMongo(DbCtx dbCtx, String dbLocation, String binLocation, String mongod, String ... mongoArgs) throws Exception {
        logger.info( "start mongo");
        File logFile = FileUtil.getTempFile(new File(dbCtx.dbPath, "log"), "mongod_update", ".log");
        Process dbProcess = null;
        try {
            File mongoBin = FileUtil.file(dbLocation, binLocation);

            // Extra arguments such as "--replSet rs0" are appended after the fixed ones. The
            // process is polled with DbUtils.waitForMongo only after the fixed MONGO_WAIT_TIME
            // pause.
            String[] args = { FileUtil.path(mongoBin, mongod), "--dbpath", dbCtx.dbPath, "--logpath",  logFile.getCanonicalPath(), "--port", dbCtx.port, "--bind_ip_all" };

            dbProcess = RunUtil.runBackgroundProcess(ArrayUtils.addAll(args, mongoArgs));

            logger.info("waiting for mongo to start...");

            SleepUtils.sleepQuietly(MONGO_WAIT_TIME);

            boolean running = DbUtils.waitForMongo(dbCtx);
            if( running ) {
                logger.info("mongo is running");
            } else {
                throw new RuntimeException("Could not start mongo");
            }
            return dbProcess;
        } catch (Throwable e) {
            // Any failure, including a failed readiness check above, ends the started mongod and is
            // rewrapped with the path of the mongod log.
            if( dbProcess != null ) {
                dbProcess.destroy();
            }
            throw new RuntimeException("Error starting mongo: " + e.getMessage() + "; please see log " + logFile.getCanonicalPath(), e);
        }
    }

    private void removeDbData(String dbPath) throws Exception {
        // Deletes the whole data directory, then recreates <dbPath>/log, the folder where
        // runDbCommands and startMongo create their log files.
        logger.info("remove dbData folder");
        File dbData = new File(dbPath);
        FileUtils.deleteDirectory(dbData);
        File log = new File(dbPath, "log");
        FileUtils.forceMkdir(log);
    }

    private void removeMongoUpgradeBin(String dbLocation) throws Exception {
        logger.info("remove mongod-bin folder");
        // Removes the upgrade binaries once the final replica set initiation has run, and for
        // arbiters.
        File mongodBin = FileUtil.file(dbLocation, "mongod-bin");
        FileUtils.deleteDirectory(mongodBin);
    }

    @Nonnull
    private static List<String> getProps(Properties props, String prop) {
        String value = props.getProperty(prop);
        // Null or whitespace-only values give an empty list. Otherwise the value is split on
        // commas without trimming, so "a,,b" gives "a", "" and "b". The fixed-size list cannot be
        // added to.
        return (value == null || value.trim().isEmpty()) ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    /**
     * Every user-facing message goes to both the log and standard output.
     */
    private void logAndPrint(String string) {
        logger.info(string);
        System.out.println(string);
    }

    /**
     * Per-product totals built by getPrevProductsWithUsage. capacity sums license quantities,
     * usage sums licensed object counts.
     */
    private static class LicenseUsage {
        private LicenseKey licenseKey;
        private int capacity = 0;
        private int usage = 0;
    }

    /**
     * Runs on the primary database node with the regular bin mongod up. License checks, then the
     * ActiveMQ address update, then service locks.
     */
    private class InitPrimaryDb extends DbCommand {
        final Properties props;

        InitPrimaryDb(DbCtx dbCtx, String dbLocation, Properties props) {
            super(dbCtx, dbLocation, "bin", "mongod", "init primary db");
            this.props = props;
        }

        Object runCommand() {
            // Validation throws on a missing license. The upgrade prompt may exit the JVM, in
            // which case nothing after it runs.
            validateLicenses(dbCtx, props);
            validateAndExpirePrevLicenses(dbCtx);
            updateActiveMqIp(dbCtx);
            DbUtils.addServiceLocks(dbCtx);
            return null;
        }
    }

    /**
     * Starts the current bin mongod and reads the version field of the buildinfo command from the
     * configured database.
     */
    private class GetMongoVersion extends DbCommand {

        GetMongoVersion(DbCtx dbCtx, String dbLocation) {
            super(dbCtx, dbLocation, "bin", "mongod", "get mongo version");
        }

        Object runCommand() {
            try (MongoClient mongoClient = DbUtils.getMongoClient(dbCtx)) {
                MongoDatabase stingDb = mongoClient.getDatabase(dbCtx.getDatabase());
                Document res = stingDb.runCommand(new Document("buildinfo", 1));
                logger.info("mongo version: {}", res.getString("version"));
                return res.getString("version");
            } catch (Throwable e) {
                throw new RuntimeException("Could not get mongo version: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Starts the bin mongod without --replSet, drops the local database and deletes every document
     * in config.transactions.
     */
    private class RemoveReplicaSet extends DbCommand {

        RemoveReplicaSet(DbCtx dbCtx, String dbLocation) {
            super(dbCtx, dbLocation, "bin", "mongod", "remove replica set");
        }

        Object runCommand() {
            removeReplicaSet(dbCtx);
            removeTransactions(dbCtx);
            return null;
        }

        private void removeReplicaSet(DbCtx dbCtx) {
            try (MongoClient mongoClient = DbUtils.getMongoClient(dbCtx)) {
                MongoDatabase localDb = mongoClient.getDatabase("local");
                localDb.drop();
            } catch (Throwable e) {
                throw new RuntimeException("Could not remove replica set: " + e.getMessage(), e);
            }
        }

        private void removeTransactions(DbCtx dbCtx) {
            try (MongoClient mongoClient = DbUtils.getMongoClient(dbCtx)) {
                MongoDatabase configDb = mongoClient.getDatabase("config");
                MongoCollection<Document> collection = configDb.getCollection("transactions");
                collection.deleteMany(new BasicDBObject());
            } catch (Throwable e) {
                throw new RuntimeException("Could not remove transactions: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Starts a specific upgrade mongod and sets the feature compatibility version on it.
     */
    private class UpgradeMongo extends DbCommand {
        final String compatabilityVersion;

        UpgradeMongo(DbCtx dbCtx, String dbLocation, String version, String compatabilityVersion) {
            // For version "4.2.24" the binary is <db location>/mongod-bin/mongod-4.2.24.
            super(dbCtx, dbLocation, "mongod-bin", "mongod-" + version, "upgrade mongo to version " + version);
            this.compatabilityVersion = compatabilityVersion;
        }

        Object runCommand() {
            setMongoCompatability(dbCtx, compatabilityVersion);
            return null;
        }

        private void setMongoCompatability(DbCtx dbCtx, String version) {
            logger.info("set mongo feature compatability version to {}", version);
            try (MongoClient mongoClient = DbUtils.getMongoClient(dbCtx)) {
                MongoDatabase adminDb = mongoClient.getDatabase("admin");
                Document res = adminDb.runCommand(new Document("setFeatureCompatibilityVersion", version));
                // The command's ok field is read as a Number, because the driver may return it as
                // a double. Any value other than 1 throws with the reported errmsg.
                if (((Number) res.get("ok")).intValue() == 1) {
                    logger.info("mongo feature compatability version set to {}", version);
                } else {
                    throw new RuntimeException("Could not set mongo feature compatability version: " + res.getString("errmsg"));
                }
            } catch (Throwable e) {
                throw new RuntimeException("Could not set mongo feature compatability version: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Starts the bin mongod with --replSet rs0, initiates rs0 with this host as its only member,
     * then sets the default write concern to w:1.
     */
    private class InitReplicaSetPrimary extends DbCommand {

        InitReplicaSetPrimary(DbCtx dbCtx, String dbLocation) {
            super(dbCtx, dbLocation, "bin", "mongod", "init replica set [primary]", "--replSet", "rs0");
        }

        Object runCommand() {
            try {
                String command = "rs.initiate({_id:'rs0',members:[{_id:0,host:'" + dbCtx.getHost() + "'}]})";
                RunUtil.runProcess(false, null,
                        FileUtil.path(dbLocation, "bin", "mongo"), "--port", dbCtx.port, "--eval", command, "admin");

                command = "db.adminCommand({setDefaultRWConcern:1,defaultWriteConcern:{w:1,wtimeout:0}})";
                RunUtil.runProcess(false, null,
                        FileUtil.path(dbLocation, "bin", "mongo"), "--port", dbCtx.port, "--eval", command, "admin");
                return null;
            } catch (Throwable e) {
                throw new RuntimeException("Could not init replica set: " + e.getMessage(), e);
            }
        }
    }

    /**
     * With mongod set to null, no local database is started. The mongo shell logs in to the
     * primary host with the configured user and adds this host as a member.
     */
    private class InitReplicaSetSecondary extends DbCommand {

        InitReplicaSetSecondary(DbCtx dbCtx, String dbLocation) {
            super(dbCtx, dbLocation, "bin", null, "init replica set [secondary]", "--replSet", "rs0");
        }

        Object runCommand() {
            try {
                String command = "rs.add('" + dbCtx.getHost() + "')";

                RunUtil.runProcess(false, null,
                        FileUtil.path(dbLocation, "bin", "mongo"),
                        "--host", Settings.primaryHost, "--port", dbCtx.port, "-u", dbCtx.getUsername(), "-p", dbCtx.getPassword(),
                        "--authenticationDatabase", dbCtx.getDatabase(), "--eval", command);

                return null;
            } catch (Throwable e) {
                throw new RuntimeException("Could not init replica set: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Same as the secondary case, but this host is added as an arbiter through rs.addArb.
     */
    private class InitReplicaSetArbiter extends DbCommand {

        InitReplicaSetArbiter(DbCtx dbCtx, String dbLocation) {
            super(dbCtx, dbLocation, "bin", null, "init replica set [arbiter]", "--replSet", "rs0");
        }

        Object runCommand() {
            try {
                String command = "rs.addArb('" + dbCtx.getHost() + "')";

                RunUtil.runProcess(false, null,
                        FileUtil.path(dbLocation, "bin", "mongo"),
                        "--host", Settings.primaryHost, "--port", dbCtx.port, "-u", dbCtx.getUsername(), "-p", dbCtx.getPassword(),
                        "--authenticationDatabase", dbCtx.getDatabase(), "--eval", command);

                return null;
            } catch (Throwable e) {
                throw new RuntimeException("Could not init replica set: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Callable handed to runDbCommands on HA secondaries, so the service locks are added while the
     * local mongod is running.
     */
    private class HaDbUpdater implements Callable<Object> {
        final DbCtx dbCtx;

        public HaDbUpdater(DbCtx dbCtx) {
            this.dbCtx = dbCtx;
        }

        @Override
        public Object call() throws Exception {
            DbUtils.addServiceLocks(dbCtx);
            return null;
        }
    }

    /**
     * Template for one database step: start a mongod if one is named, run runCommand, then stop
     * it.
     */
    private abstract class DbCommand {
        final DbCtx dbCtx;
        final String dbLocation;
        final String binLocation;
        final String mongod;
        final String  cmd;
        final String[] mongoArgs;

        DbCommand(DbCtx dbCtx, String dbLocation, String binLocation, String mongod, String cmd, String ... mongoArgs) {
            this.dbCtx = dbCtx;
            this.dbLocation = dbLocation;
            this.binLocation = binLocation;
            this.mongod = mongod;
            this.cmd = cmd;
            this.mongoArgs = mongoArgs;
        }
        /**
         * A null mongod skips both the start and the stop, but the fixed pause still runs. The
         * stop always uses the bin folder, even for upgrade binaries.
         */
        Object run() {
            Process dbProcess = null;
            try {
                logger.info("{}: started", cmd);
                if( mongod != null ) {
                    dbProcess = startMongo(dbCtx, dbLocation, binLocation, mongod, mongoArgs);
                }

                Object result = runCommand();

                if( mongod != null ) {
                    DbUtils.stopMongo(dbCtx.port, dbCtx.getDatabase(), FileUtil.file(dbLocation, "bin"));
                }
                SleepUtils.sleepQuietly(MONGO_WAIT_TIME);
                // Clearing the handle after a normal stop keeps the finally block from destroying
                // a process that was already shut down. On any failure the process is destroyed
                // and the error is rewrapped with the step name.
                dbProcess = null;

                logger.info("{}: completed", cmd);
                return result;
            } catch (Throwable e) {
                throw new RuntimeException("Error running command " + cmd + ": " + e.getMessage(), e);
            } finally {
                if( dbProcess != null ) {
                    dbProcess.destroy();
                }
            }
        }
        abstract Object runCommand();
    }

    /**
     * Connection data plus the mongod port and data path that the temporary-mongod helpers need.
     */
    private static class DbCtx extends DbConnectionData {
        private final String serverAddress;
        private final String port;
        private final String dbPath;

        public DbCtx(Properties props) {
            super(DbUtils.getHost(props.getProperty("mongo.server.addresses")),
                    props.getProperty("mongo.db.name"), props.getProperty("mongo.db.user"), props.getProperty("mongo.db.password"));

            // An arbiter uses this host's IP and the default port. Other nodes take the port after
            // the colon of the configured address, for example "db1:27017" gives "27017".
            if( Settings.arbiter ) {
                this.serverAddress = SystemUtil.getHostIp();
                this.port = DbUtils.DEFAULT_PORT;
            } else {
                this.serverAddress = props.getProperty("mongo.server.addresses");
                this.port = DbUtils.getMongoAddress(props.getProperty("mongo.server.addresses")).split(":")[1];
            }
            this.dbPath = props.getProperty("mongo.db.datapath");
        }

        public DbCtx(Properties props, String primaryHost) {
            // Host and port come from DbUtils.getMongoAddress with the primary host. The port is
            // again the text after the first colon.
            super(DbUtils.getMongoAddress(props.getProperty("mongo.server.addresses"),  primaryHost), props.getProperty("mongo.db.name"), props.getProperty("mongo.db.user"), props.getProperty("mongo.db.password"));
            this.serverAddress = props.getProperty("mongo.server.addresses");
            this.port = DbUtils.getMongoAddress(props.getProperty("mongo.server.addresses"), primaryHost).split(":")[1];
            this.dbPath = props.getProperty("mongo.db.datapath");
        }

        @Override
        public String toString() {
            // The password is not included, although the user name is.
            return "DbCtx{" +
                    "serverAddress='" + serverAddress + '\'' +
                    ", port='" + port + '\'' +
                    ", dbPath='" + dbPath + '\'' +
                    ", host='" + getHost() +
                    ", database='" + getDatabase() + '\'' +
                    ", username='" + getUsername() + '\'' +
                    '}';
        }
    }
}
