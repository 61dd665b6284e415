/*
 * Builds a region-filtered database config before DataSourceCenter is first used, then checks
 * which entry each name resolves to. With REGION_NAME set to r1, "regional" skips the r2 entry and
 * uses the region-less appdb2. "secret" resolves to the appversion file's appdb2 even though
 * appconf.json has an r1 entry. The read flag gives a connection on readPort 3307.
 */
package com.huawei.bsp.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DataSourceRegionTest {
    private static final Path ROOT = TestEnv.appRoot("region");

    static {
        // Set in the static block so the region is in place before any test method calls
        // DataSourceCenter.getInstance.
        System.setProperty("REGION_NAME", "r1");
        String pw = TestEnv.encrypt(TestEnv.DB_PASS);
        // The JSON is written with single quotes and then has every single quote turned into a
        // double quote, so no value passed to entry may contain a quote of its own.
        TestEnv.write(ROOT.resolve("etc/appconf.json"), ("{'databases': {"
            + "'regional': [" + entry("appdb1", "r2", pw) + "," + entry("appdb2", "", pw) + "],"
            + "'secret': [" + entry("appdb1", "r1", pw) + "]}}").replace('\'', '"'));
        TestEnv.write(ROOT.resolve("etc/sysconf/databases/appversion"),
            ("{'databases': {'secret': [" + entry("appdb2", "", pw) + "]}}").replace('\'', '"'));
    }

    static String entry(String dbName, String region, String passwd) {
        return "{'dbName':'" + dbName + "','type':'mysql','serverName':'127.0.0.1','port':3306,'readPort':3307,'ssl':false,"
            + "'region':'" + region + "','user':'" + TestEnv.DB_USER + "','passwd':'" + passwd + "'}";
    }

    @Test
    void regionFilterAndAppversionEntries() throws SQLException {
        DataSourceCenter center = DataSourceCenter.getInstance();
        // Runs twice to check that a repeated lookup of the same name resolves to the same
        // database.
        for (int i = 0; i < 2; i++) {
            assertEquals("appdb2", TestEnv.query(center.getDBDataSource("regional"), "select database()"));
            assertEquals("appdb2", TestEnv.query(center.getDBDataSource("secret"), "select database()"));
        }
        // The true flag asks for the read source; its URL carries port 3307 instead of 3306.
        try (Connection conn = center.getDBDataSource("secret", true).getConnection()) {
            assertTrue(conn.getMetaData().getURL().contains(":3307/appdb2"), conn.getMetaData().getURL());
        }
    }
}
