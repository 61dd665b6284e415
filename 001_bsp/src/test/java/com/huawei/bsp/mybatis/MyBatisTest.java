/*
 * Wires MyBatis through mybatis-beans.xml with APP_BASE_HOME pointing at a generated app tree,
 * then checks several things against MariaDB. Startup loads the mysql mappers under
 * WEB-INF/classes, including subfolders. MapperManager.loadMapperFile adds an app's config folders
 * and archive entries. Mappers run on the named data source, and woodpecker writes begin and end
 * lines per statement when enabled. The context, manager and Configuration are built once in start
 * and shared by every test.
 */
package com.huawei.bsp.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.TalcLog;
import com.huawei.bsp.TestEnv;
import com.huawei.bsp.mybatis.datasource.BspDataSource;
import com.huawei.bsp.mybatis.datasource.DbContextHolder;
import com.huawei.bsp.mybatis.session.MapperManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Mapper loading, mappers on named data sources and woodpecker SQL tracing, wired by Spring as an
 * app does (mybatis-beans.xml), against MariaDB.
 */
class MyBatisTest {
    private static final Path ROOT;

    static {
        // appconf.json maps "appdb" to database appdb1 and "other" to appdb2; the database()
        // assertions tell the two apart by these names.
        ROOT = TestEnv.appRoot("mybatis");
        String pw = TestEnv.encrypt(TestEnv.DB_PASS);
        TestEnv.write(ROOT.resolve("etc/appconf.json"), "{\"databases\": {\"appdb\": ["
            + TestEnv.mysqlEntry("appdb1", pw) + "], \"other\": [" + TestEnv.mysqlEntry("appdb2", pw) + "]}}");
    }

    private static GenericXmlApplicationContext context;

    private static MapperManager manager;

    private static Configuration conf;

    /**
     * Each generated mapper has one select with id "one", so namespace ns shows up in the
     * Configuration as statement "ns.one".
     */
    private static String mapperXml(String namespace) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\""
            + " \"https://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n<mapper namespace=\"" + namespace + "\">"
            + "<select id=\"one\" resultType=\"int\">select 1</select></mapper>";
    }

    /**
     * Writes a zip with a single entry; whether loadMapperFile picks the mapper up depends only on
     * that entry's path.
     */
    private static void archive(Path file, String entry, String namespace) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(mapperXml(namespace).getBytes("UTF-8"));
        }
    }

    /**
     * The mapper files and APP_BASE_HOME must be in place before the Spring context is created,
     * because mapper init reads the base home while the context starts.
     */
    @BeforeAll
    static void start() throws IOException {
        Path base = ROOT.resolve("base");
        Path mybatis = base.resolve("WEB-INF/classes/mybatis/mysql");
        Files.createDirectories(mybatis);
        try (InputStream in = MyBatisTest.class.getResourceAsStream("/mybatis/mysql/NoteMapper.xml")) {
            Files.copy(in, mybatis.resolve("NoteMapper.xml"));
        }
        // A file in a subfolder of mybatis/mysql, used to check that startup loading descends into
        // folders.
        TestEnv.write(mybatis.resolve("more/nested.xml"), mapperXml("nested"));
        System.setProperty("APP_BASE_HOME", base.toString());
        // Capture starts before the context so that any trace lines from startup are also
        // collected; later tests drain them with take.
        TalcLog.capture();
        context = new GenericXmlApplicationContext("classpath:mybatis-beans.xml");
        manager = context.getBean(MapperManager.class);
        conf = context.getBean(SqlSessionFactory.class).getConfiguration();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void initLoadsMappersOfTheDbTypes() {
        assertTrue(conf.hasMapper(NoteMapper.class));
        assertTrue(conf.hasStatement("nested.one"));
    }

    @Test
    void initWithoutBaseHomeFails() {
        // clearProperty returns the old value, which the finally block restores so the tests that
        // run afterwards still find the base home.
        String base = System.clearProperty("APP_BASE_HOME");
        try {
            assertThrows(IllegalArgumentException.class, () -> new MyBatisMapperInit().init());
        } finally {
            System.setProperty("APP_BASE_HOME", base);
        }
    }

    /**
     * With a null folder list, the whole config/mybatis tree is loaded, together with the mysql
     * entries from jars and wars in repository. A war is read under WEB-INF/classes, and oracle
     * entries are skipped. lib.jar and lib2.jar share the entry name jar.xml but both load, since
     * their namespaces differ.
     */
    @Test
    void loadMapperFileLoadsTheAppsFoldersAndArchives() throws IOException {
        Path app = ROOT.resolve("module/shop");
        TestEnv.write(app.resolve("config/mybatis/cfg.xml"), mapperXml("cfg"));
        TestEnv.write(app.resolve("config/mybatis/sub/sub.xml"), mapperXml("sub"));
        archive(app.resolve("repository/lib.jar"), "META-INF/mybatis/mysql/jar.xml", "jar");
        archive(app.resolve("repository/lib2.jar"), "META-INF/mybatis/mysql/jar.xml", "jar2");
        archive(app.resolve("repository/other.jar"), "META-INF/mybatis/oracle/oracle.xml", "oracle");
        archive(app.resolve("repository/web.war"), "WEB-INF/classes/META-INF/mybatis/mysql/war.xml", "war");
        manager.loadMapperFile("shop", null);
        for (String ns : Arrays.asList("cfg", "sub", "jar", "jar2", "war")) {
            assertTrue(conf.hasStatement(ns + ".one"), ns);
        }
        assertFalse(conf.hasStatement("oracle.one"));
    }

    /**
     * Naming subfolders limits loading to those folders, so the top-level top.xml stays unloaded.
     * The missing folder is passed over without an error.
     */
    @Test
    void loadMapperFileLoadsNamedSubFoldersAndSkipsMissingOnes() {
        Path mybatis = ROOT.resolve("module/shop2/config/mybatis");
        TestEnv.write(mybatis.resolve("top.xml"), mapperXml("top"));
        TestEnv.write(mybatis.resolve("a/a.xml"), mapperXml("a"));
        manager.loadMapperFile("shop2", Arrays.asList("missing", "a"));
        assertTrue(conf.hasStatement("a.one"));
        assertFalse(conf.hasStatement("top.one"));
    }

    @Test
    void mappersRunOnTheNamedDataSource() throws SQLException {
        // The table is created over a plain connection from the same named source the mappers use.
        try (Connection c = new BspDataSource().getDBConnection("appdb"); Statement s = c.createStatement()) {
            s.execute("drop table if exists mybatis_note");
            s.execute("create table mybatis_note (id int primary key, text varchar(20))");
        }
        NoteMapper mapper = manager.getMapper(NoteMapper.class, "appdb");
        assertEquals(1, mapper.insert(1, "plain"));
        // The batch mapper's insert is visible to the plain mapper's find on the next line, as the
        // assertion requires.
        manager.getMapperBatch(NoteMapper.class, "appdb").insert(2, "batch");
        assertEquals("batch", mapper.find(2));
        assertEquals("appdb1", mapper.database());
        assertEquals("appdb2", manager.getMapper(NoteMapper.class, "other").database());

        // without a name in DbContextHolder the bsp.app.datasource property names the source
        manager.setDatasource("");
        System.setProperty("bsp.app.datasource", "other");
        try {
            assertEquals("appdb2", manager.getMapper(NoteMapper.class).database());
        } finally {
            System.clearProperty("bsp.app.datasource");
        }
    }

    /**
     * An unknown name passed directly gives a null connection, while the same name taken from
     * DbContextHolder makes getConnection throw. With no name from either place, getConnection
     * returns null.
     */
    @Test
    void unknownDataSourceGivesNoConnection() throws SQLException {
        BspDataSource ds = new BspDataSource();
        assertNull(ds.getDBConnection("nosuch"));
        DbContextHolder.setDBName("nosuch");
        assertThrows(SQLException.class, ds::getConnection);
        // no name at all: neither DbContextHolder nor bsp.app.datasource
        DbContextHolder.setDBName(null);
        assertNull(ds.getConnection());
    }

    @Test
    void woodpeckerTracesEachStatementWhileDbTrackingIsOn() {
        NoteMapper mapper = manager.getMapper(NoteMapper.class, "appdb");
        // Drains lines left over from earlier calls so the count below covers only this statement.
        TalcLog.take();
        mapper.database();
        assertEquals(0, TalcLog.take().size());

        System.setProperty("woodpecker.enable", "true");
        System.setProperty("woodpecker.db.enable", "true");
        try {
            mapper.database();
            List<String> lines = TalcLog.take();
            assertEquals(2, lines.size(), lines.toString());
            assertTrue(lines.get(0).contains("method=query, kind=db"), lines.get(0));
            assertTrue(lines.get(1).contains("opsStatus=0"), lines.get(1));

            Exception e = assertThrows(Exception.class, mapper::fail);
            assertTrue(e.getCause() instanceof SQLException, e.toString());
            lines = TalcLog.take();
            assertTrue(lines.get(0).contains("method=update, kind=db"), lines.get(0));
            assertTrue(lines.get(1).contains("opsStatus=1"), lines.get(1));
        } finally {
            System.clearProperty("woodpecker.enable");
            System.clearProperty("woodpecker.db.enable");
        }
    }
}
