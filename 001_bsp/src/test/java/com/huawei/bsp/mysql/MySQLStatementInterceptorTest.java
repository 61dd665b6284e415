/*
 * Turns on talc DB tracking before the mysql pool is built, then runs one good and one failing
 * statement on a pooled connection. Each statement should give a begin line and an end line
 * carrying the result and the server status. Switching talc.enable off afterwards stops tracing on
 * the same open connection.
 */
package com.huawei.bsp.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.datasource.DataSourceCenter;
import com.huawei.bsp.TalcLog;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * With talc DB tracking on, the mysql pools carry MySQLStatementInterceptor, which traces each
 * statement; against MariaDB.
 */
class MySQLStatementInterceptorTest {
    static {
        Path root = TestEnv.appRoot("mysqltrace");
        TestEnv.write(root.resolve("etc/appconf.json"), "{\"databases\": {\"appdb\": ["
            + TestEnv.mysqlEntry("appdb1", TestEnv.encrypt(TestEnv.DB_PASS)) + "]}}");
        // Set in the static block, before DataSourceCenter builds the pool, because the
        // interceptor is added to the JDBC URL only when tracking is on then.
        System.setProperty("talc.enable", "true");
        System.setProperty("talc.db.enable", "true");
    }

    @Test
    void eachStatementIsTraced() throws SQLException {
        TalcLog.capture();
        List<String> lines;
        try (Connection c = DataSourceCenter.getInstance().getDBDataSource("appdb").getConnection();
            Statement s = c.createStatement()) {
            assertTrue(c.getMetaData().getURL()
                .contains("statementInterceptors=com.huawei.bsp.mysql.interceptor.MySQLStatementInterceptor"));
            // Drops lines written while the connection was being opened, so only the two
            // statements below are counted.
            TalcLog.take();
            s.executeQuery("select 1").close();
            assertThrows(SQLException.class, () -> s.executeQuery("select * from no_such_table"));
            lines = TalcLog.take();

            // Tracing is checked per statement: this connection already carries the interceptor,
            // yet with talc.enable false it writes nothing.
            System.setProperty("talc.enable", "false");
            s.executeQuery("select 1").close();
            assertEquals(0, TalcLog.take().size());
        }
        // Four lines means begin and end for each of the two statements. The fourth is the end of
        // the failing query, carrying the server's error code for the missing table.
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("app=MySQL process=appdb1"), lines.get(0));
        assertTrue(lines.get(0).contains("protocol=jdbc method=execute"), lines.get(0));
        assertTrue(lines.get(1).contains("result=SUCCESS status=0"), lines.get(1));
        assertTrue(lines.get(3).contains("result=ERROR status=1146"), lines.get(3));
    }
}
