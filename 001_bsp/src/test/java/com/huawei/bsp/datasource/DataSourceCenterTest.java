/*
 * Integration tests of DataSourceCenter against a running MariaDB. The static block builds an
 * APP_ROOT with a pool config and an app conf holding two appdb databases, an empty source and a
 * source with an unusable password. The tests cover alternating routing, per-database names, the
 * read port, pool limits, reload after a conf change, registration and failing lookups. The tests
 * share one conf file, so each test that changes it puts back the two-database version.
 */
package com.huawei.bsp.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.datasource.conf.impl.DataSourceConfigImpl;
import com.huawei.bsp.util.RealDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DataSourceCenterTest {
    /**
     * Must come first among the statics, since appRoot sets the APP_ROOT and key directory
     * properties before the classes under test load.
     */
    private static final Path ROOT = TestEnv.appRoot("datasource");

    /**
     * The conf keeps the database password encrypted with the test key.
     */
    private static final String PW = TestEnv.encrypt(TestEnv.DB_PASS);

    static {
        // Pool settings keyed by source name: at most two active connections per database, and a
        // 300 ms wait for a free one.
        TestEnv.write(ROOT.resolve("etc/datasource/test-datasource.cfg"), "appdb.maxActive=2\nappdb.maxWait=300\n");
        writeConf(TestEnv.mysqlEntry("appdb1", PW) + "," + TestEnv.mysqlEntry("appdb2", PW));
    }

    static void writeConf(String appdbEntries) {
        writeConf(appdbEntries, "");
    }

    static void writeConf(String appdbEntries, String cacheEntries) {
        // Single quotes are swapped for double quotes so the JSON reads easily in Java. rewrite
        // moves the modification time forward so that the conf is read again.
        TestEnv.rewrite(ROOT.resolve("etc/appconf.json"), ("{'databases': {'appdb': [" + appdbEntries
            + "], 'empty': [], 'badpw': [" + TestEnv.mysqlEntry("appdb1", "bm90IGEgY2lwaGVyIHRleHQ=")
            + "]}, 'redis': {'cache': [" + cacheEntries + "]}}").replace('\'', '"'));
    }

    @Test
    void readWriteSourceAlternatesPoolsAndFollowsConfig() throws SQLException {
        DataSource ds = DataSourceCenter.getInstance().getDBDataSource("appdb");
        List<String> dbs = new ArrayList<String>();
        // Four queries on the read-write source. The first two must hit both databases in either
        // order, and the next two must repeat that order, e.g. appdb2, appdb1, appdb2, appdb1.
        for (int i = 0; i < 4; i++) {
            dbs.add(TestEnv.query(ds, "select database()"));
        }
        assertEquals(Set.of("appdb1", "appdb2"), Set.copyOf(dbs.subList(0, 2)));
        assertEquals(dbs.subList(0, 2), dbs.subList(2, 4));
        // A name of the form source-_-database reaches only that one database, on every call.
        assertEquals("appdb2", TestEnv.query(DataSourceCenter.getInstance().getDBDataSource("appdb-_-appdb2"), "select database()"));
        assertEquals("appdb2", TestEnv.query(DataSourceCenter.getInstance().getDBDataSource("appdb-_-appdb2"), "select database()"));

        // appdb.maxActive=2 per database: the fifth open connection waits 300 ms and fails
        List<Connection> held = new ArrayList<Connection>();
        try {
            // Because requests alternate between the pools, four held connections take the full
            // share of both databases.
            for (int i = 0; i < 4; i++) {
                held.add(ds.getConnection());
            }
            assertThrows(SQLException.class, ds::getConnection);
        } finally {
            // Closing in finally returns the connections even when an assertion fails, so later
            // tests find free pools.
            for (Connection conn : held) {
                conn.close();
            }
        }

        // The same DataSource object follows the conf change: with only appdb1 left, every query
        // lands there.
        writeConf(TestEnv.mysqlEntry("appdb1", PW));
        assertEquals("appdb1", TestEnv.query(ds, "select database()"));
        assertEquals("appdb1", TestEnv.query(ds, "select database()"));
        writeConf(TestEnv.mysqlEntry("appdb1", PW) + "," + TestEnv.mysqlEntry("appdb2", PW));
    }

    @Test
    void everyCachedConfSectionFollowsAChange() {
        // A fresh config reader, so its section caches start empty.
        DataSourceConfigImpl config = new DataSourceConfigImpl();
        String appdb = TestEnv.mysqlEntry("appdb1", PW) + "," + TestEnv.mysqlEntry("appdb2", PW);
        try {
            writeConf(appdb, "{'dbName':'s1'}");
            assertEquals(2, config.readDatabases("appdb").length);
            assertEquals(1, config.readRedisParts("cache").length);
            // Only the redis section grows, from one part to two; reading it again must show the
            // new count.
            writeConf(appdb, "{'dbName':'s1'},{'dbName':'s2'}");
            assertEquals(2, config.readDatabases("appdb").length);
            assertEquals(2, config.readRedisParts("cache").length);
        } finally {
            // Restores the conf with an empty cache section.
            writeConf(appdb);
        }
    }

    @Test
    void readOnlySourceConnectsThroughReadPort() throws SQLException {
        // both databases at once, as the extra port must take a connection for each
        DataSource readOnly = DataSourceCenter.getInstance().getDBDataSource("appdb", true);
        try (Connection first = readOnly.getConnection(); Connection second = readOnly.getConnection()) {
            Set<String> dbs = new HashSet<String>();
            for (Connection conn : List.of(first, second)) {
                // The JDBC URL shows the port, 3307 for read-only and 3306 for read-write below;
                // the URL also serves as the failure message.
                assertTrue(conn.getMetaData().getURL().contains(":3307/"), conn.getMetaData().getURL());
                dbs.add(conn.getCatalog());
            }
            assertEquals(Set.of("appdb1", "appdb2"), dbs);
        }
        try (Connection conn = DataSourceCenter.getInstance().getDBDataSource("appdb", false).getConnection()) {
            assertTrue(conn.getMetaData().getURL().contains(":3306/"), conn.getMetaData().getURL());
        }
    }

    @Test
    void realServerSourcesListEachDatabase() throws SQLException {
        DataSourceCenter center = DataSourceCenter.getInstance();
        List<RealDataSource> real = center.getRealServerDataSource("appdb");
        // One RealDataSource is created per appdb conf entry, here two.
        assertEquals(2, real.size());
        for (RealDataSource rds : real) {
            String dbName = TestEnv.query(rds.getBasicDataSource(), "select database()");
            // Each pool's URL must name the database that it actually connects to.
            assertTrue(rds.getUrl().contains("/" + dbName + "?"), rds.getUrl());
        }
        // The list is cached until destroyRealServerDataSourcePool is called, after which a new
        // list is built.
        assertSame(real, center.getRealServerDataSource("appdb"));
        center.destroyRealServerDataSourcePool();
        assertNotSame(real, center.getRealServerDataSource("appdb"));
    }

    @Test
    void registeredSourcesAreServedByName() throws SQLException {
        DataSourceCenter center = DataSourceCenter.getInstance();
        DataSource own = center.getDBDataSource("appdb-_-appdb1");
        // Registered sources are found under their map key, for both read-write and read-only
        // lookups, as the very same objects.
        center.registerDBDataSources(Collections.singletonMap("mine", own));
        center.registerReadDBDataSources(Collections.singletonMap("mine", own));
        List<RealDataSource> real = center.getRealServerDataSource("appdb");
        center.registerRealServiceDBDataSources(Collections.singletonMap("mine", real));
        assertSame(own, center.getDBDataSource("mine"));
        assertSame(own, center.getDBDataSource("mine", true));
        assertSame(real, center.getRealServerDataSource("mine"));
    }

    @Test
    void badNamesAndPasswordsFail() {
        DataSourceCenter center = DataSourceCenter.getInstance();
        // A null name gives null, while an unknown or empty name gives a source that fails only on
        // getConnection.
        assertNull(center.getDBDataSource(null));
        assertThrows(SQLException.class, () -> center.getDBDataSource("unknown").getConnection());
        assertThrows(SQLException.class, () -> center.getDBDataSource("empty").getConnection());
        // a "-" name that matches no database of the source
        assertThrows(SQLException.class, () -> center.getDBDataSource("appdb-_-nosuch").getConnection());
        // The badpw entry's password makes getConnection throw IllegalArgumentException rather
        // than SQLException.
        assertThrows(IllegalArgumentException.class, () -> center.getDBDataSource("badpw").getConnection());
    }
}
