package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.common.util.SleepUtils;
import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;
import com.e2e.stingray.installer.base.model.DbConnectionData;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

public class DbUtils {
    public static final String DEFAULT_PORT = "27017";
    private static final int WAIT_ATTEMPTS = 10;

    /**
     * A client of the DB at host:port, logged in to the database when a user is set.
     */
    public static MongoClient getMongoClient(DbConnectionData data) {
        MongoClientOptions options = MongoClientOptions.builder().serverSelectionTimeout(2000).build();
        ServerAddress address = new ServerAddress(data.getHost());
        if (data.getUsername() == null) {
            return new MongoClient(address, options);
        }
        return new MongoClient(address, MongoCredential.createCredential(data.getUsername(), data.getDatabase(),
                data.getPassword().toCharArray()), options);
    }

    public static List<Document> findAllInCollection(List<DbConnectionData> dataList, String collection, Bson filter) {
        List<Document> documents = new ArrayList<>();
        for (DbConnectionData data : dataList) {
            try (MongoClient client = getMongoClient(data)) {
                getCollection(client, data, collection).find(filter).into(documents);
            }
        }
        return documents;
    }

    public static Document findInCollection(DbConnectionData data, String collection, Bson filter) {
        try (MongoClient client = getMongoClient(data)) {
            return getCollection(client, data, collection).find(filter).first();
        }
    }

    public static long getCollectionCount(DbConnectionData data, String collection, Bson filter) {
        try (MongoClient client = getMongoClient(data)) {
            return getCollection(client, data, collection).countDocuments(filter);
        }
    }

    public static void updateIntoCollection(Bson filter, String collection, Bson update, List<DbConnectionData> dataList) {
        for (DbConnectionData data : dataList) {
            try (MongoClient client = getMongoClient(data)) {
                getCollection(client, data, collection).updateMany(filter, update);
            }
        }
    }

    /**
     * Adds a lock for each service of this installation (a folder with config/server.properties),
     * named by its id, so that the services do not run on the DB while it changes.
     */
    public static void addServiceLocks(DbConnectionData data) {
        File[] services = Settings.targetDir.listFiles(dir -> FileUtil.file(dir, "config", "server.properties").isFile());
        try (MongoClient client = getMongoClient(data)) {
            MongoCollection<Document> locks = getCollection(client, data, "serviceLocks");
            for (File service : services) {
                String id = Settings.getProperties(FileUtil.file(service, "config", "server.properties")).getProperty("id");
                Logger.log("Adding service lock " + id);
                locks.replaceOne(Filters.eq("_id", id), new Document("_id", id), new ReplaceOptions().upsert(true));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Polls the DB until it answers, for a bounded time.
     */
    public static boolean waitForMongo(DbConnectionData data) {
        for (int i = 0; i < WAIT_ATTEMPTS; i++) {
            try (MongoClient client = getMongoClient(data)) {
                client.getDatabase(data.getDatabase()).runCommand(new Document("ping", 1));
                return true;
            } catch (Exception e) {
                Logger.log("Waiting for mongo at " + data.getHost() + ": " + e.getMessage());
                SleepUtils.sleepQuietly(1000);
            }
        }
        return false;
    }

    /**
     * Shuts the local mongod down with the mongo shell of binDir.
     */
    public static void stopMongo(String port, String database, File binDir) throws IOException, InterruptedException {
        RunUtil.runProcess(true, null, FileUtil.path(binDir, "mongo"), "--port", port,
                "--eval", "db.getSiblingDB('admin').shutdownServer()", database);
    }

    /**
     * Waits for the started mongod, runs the callable against it, then stops it and waits for its
     * process; on failure the process is destroyed and the log named.
     */
    public static void initializeDB(String port, String database, File mongoBin, File logFile, Callable<?> callable,
                                    Process process) throws Exception {
        try {
            if (!waitForMongo(new DbConnectionData("localhost:" + port, database, null, null))) {
                throw new IllegalStateException("Could not start mongo");
            }
            callable.call();
            stopMongo(port, database, mongoBin);
            process.waitFor();
        } catch (Exception e) {
            process.destroy();
            throw new IllegalStateException(e.getMessage() + "; please see log " + logFile.getCanonicalPath(), e);
        }
    }

    /**
     * This machine's entry of the comma-separated address list, "host:port"; the first entry when
     * none is of this machine.
     */
    public static String getHost(String addresses) {
        List<String> list = getAddresses(addresses);
        return list.stream().filter(DbUtils::isLocal).findFirst().orElse(list.get(0));
    }

    /**
     * The first entry of the address list, "host:port".
     */
    public static String getMongoAddress(String addresses) {
        return getAddresses(addresses).get(0);
    }

    /**
     * The entry of the address list for host, "host:port"; a host not in the list gets the port of
     * the first entry.
     */
    public static String getMongoAddress(String addresses, String host) {
        return getAddresses(addresses).stream().filter(a -> a.startsWith(host + ":")).findFirst()
                .orElse(host + ":" + getMongoAddress(addresses).split(":")[1]);
    }

    private static List<String> getAddresses(String addresses) {
        return Arrays.stream(addresses.split(",")).map(String::trim)
                .map(a -> a.contains(":") ? a : a + ":" + DEFAULT_PORT).collect(Collectors.toList());
    }

    private static boolean isLocal(String address) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address.split(":")[0]);
            return inetAddress.isLoopbackAddress() || NetworkInterface.getByInetAddress(inetAddress) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static MongoCollection<Document> getCollection(MongoClient client, DbConnectionData data, String collection) {
        return client.getDatabase(data.getDatabase()).getCollection(collection);
    }
}
