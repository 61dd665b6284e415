/*
 * Parses MyBatis mapper XML into the Configuration of an injected SqlSessionFactory, taking it
 * from directories, loose .xml files and .jar or .war archives. loadMapper walks an application's
 * config/mybatis tree and repository directory through loadMapperFilesFromDir, which treats each
 * sub-folder as an unpacked application. loadMapperFilesFromWarDir instead recurses through every
 * sub-folder. Both filter listings with MyFilter, and all parsing goes through the synchronized
 * loadMapperFileIntoMybatis with the configuration's shared SQL fragment map. setSqlSessionFactory
 * must be called first, or the loaders log an error and load nothing.
 */
package com.huawei.bsp.mybatis.mapper;

import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

public class MapperFilesMgr
{

    /**
     * Entry-name prefix for mappers inside a .jar; loadMapperJARFile appends the db type.
     */
    private static final String JAR_META_INF_MYBATIS = "META-INF/mybatis";

    /**
     * Used as an entry-name prefix inside a .war and as a path below an unpacked folder in
     * loadFromDir.
     */
    private static final String WAR_META_INF_MYBATIS = "WEB-INF/classes/META-INF/mybatis";

    private static final OssLog LOGGER = OssLogFactory.getLogger(MapperFilesMgr.class);

    /**
     * MyFilter accepts these suffixes and sub-folders; loadFromFile and loadMapperXMLFile sort the
     * files by type.
     */
    private static String filterPattern = ".xml;.jar;.war";

    private SqlSessionFactory sqlSessionFactory;

    public SqlSessionFactory getSqlSessionFactory() {
        return this.sqlSessionFactory;
    }

    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * 从统一目录装载mapper 文件
     * 
     * @param dirPath
     */
    public void loadMapperFilesFromWarDir(String dirPath) {
        File mapperDir = new File(dirPath);
        // A missing directory is only logged, so callers may pass paths that do not exist.
        if (mapperDir == null || !mapperDir.exists()) {
            LOGGER.error("dir: {} is not exist", dirPath);
            return;
        }
        // This is a process-wide MyBatis setting: classes and resources named in the mappers are
        // resolved through the loader that loaded this class.
        Resources.setDefaultClassLoader(this.getClass().getClassLoader());
        // 从统一目录中加载mapper文件
        String[] mapperfiles = mapperDir.list(new MyFilter(filterPattern));
        if (this.sqlSessionFactory == null) {
            LOGGER.error("error :sqlSessionFactory is null");
            return;
        }

        if (mapperfiles == null || mapperfiles.length == 0) {
            LOGGER.error("No mybatis mapper to load!");
            return;
        }
        try {
            Configuration configuration = this.sqlSessionFactory.getConfiguration();
            for (String filename : mapperfiles) {
                // 使用系统分隔符
                File file = new File(dirPath + File.separator + filename);
                FilePathUtil.checkFile(file);
                // Top-level files go to loadFromFile, including archives; sub-folders are walked
                // by loadFromStandartDir, which parses only .xml files, so archives inside them
                // are skipped.
                if (file.exists() && file.isFile()) {
                    loadFromFile(configuration, file);
                }
                else if (file.exists() && file.isDirectory()) {
                    loadFromStandartDir(configuration, file);
                }
            }
        }
        catch (IOException e) {
            // An IOException ends the whole loop, so files after the failing one are not loaded; a
            // RuntimeException from parsing leaves the method.
            LOGGER.error("load mapper files error");
        }

    }

    public void loadMapperFilesFromDir(String dirPath) {
        File mapperDir = new File(dirPath);
        if (mapperDir == null || !mapperDir.exists()) {
            LOGGER.error("dir: {} is not exist", dirPath);
            return;
        }
        Resources.setDefaultClassLoader(this.getClass().getClassLoader());
        // 从统一目录中加载mapper文件
        String[] mapperfiles = mapperDir.list(new MyFilter(filterPattern));
        // A null listing (not a directory, or an I/O error) is rejected; unlike
        // loadMapperFilesFromWarDir, an empty listing just loads nothing.
        if (this.sqlSessionFactory == null || mapperfiles == null) {
            LOGGER.error("error :sqlSessionFactory or mapperfiles is null");
            return;
        }

        try {
            Configuration configuration = this.sqlSessionFactory.getConfiguration();
            for (String filename : mapperfiles) {
                // 使用系统分隔符
                File file = new File(dirPath + File.separator + filename);
                FilePathUtil.checkFile(file);
                if (file.exists() && file.isFile()) {
                    loadFromFile(configuration, file);
                }
                else if (file.exists() && file.isDirectory()) {
                    // A sub-folder here counts as an unpacked application, so only its
                    // WEB-INF/classes/META-INF/mybatis/<db type> folder is read.
                    loadFromDir(configuration, file);
                }
            }
        }
        catch (IOException e) {
            LOGGER.error("load mapper files error");
        }

    }

    private void loadFromStandartDir(Configuration configuration, File file)
        throws IOException {
        // 递归加载目录下的 mybatis mapper xml 文件
        String[] warMapperfiles = file.list(new MyFilter(filterPattern));
        if (null != warMapperfiles) {
            for (String warFileName : warMapperfiles) {
                File warFile = new File(file.getCanonicalPath() + File.separator + warFileName);
                if (warFile.exists() && warFile.isFile()) {
                    loadMapperXMLFile(configuration, warFile);
                }
                else if (warFile.exists() && warFile.isDirectory()) {
                    loadFromStandartDir(configuration, warFile);
                }
            }
        }
    }

    private void loadFromDir(Configuration configuration, File file)
        throws IOException {
        // 加载war目录 mybatis mapper文件
        File warMapperFile = new File(file.getCanonicalPath() + File.separator + WAR_META_INF_MYBATIS + File.separator
            + AppVersionUtil.getInstance().getDbType());
        // Example: for sub-folder /app/repository/demo and db type oracle, this lists
        // /app/repository/demo/WEB-INF/classes/META-INF/mybatis/oracle; if that folder is absent,
        // list returns null and nothing loads.
        String[] warMapperfiles = warMapperFile.list(new MyFilter(filterPattern));
        if (null != warMapperfiles) {
            for (String warFileName : warMapperfiles) {
                File warFile = new File(warMapperFile.getCanonicalPath() + File.separator + warFileName);
                // Only files are read; folders below the db-type folder are not visited.
                if (warFile.exists() && warFile.isFile()) {
                    loadMapperXMLFile(configuration, warFile);
                }
            }
        }
    }

    private void loadFromFile(Configuration configuration, File file)
        throws IOException {
        if (!file.getName().endsWith(".jar") && !file.getName().endsWith(".war")) {
            loadMapperXMLFile(configuration, file);
        }
        else {
            // file is a jar or war
            loadMapperJARFile(configuration, file);
        }
    }

    private void loadMapperXMLFile(Configuration configuration, File file)
        throws IOException {
        // 加载一个xml文件
        FileInputStream fileInput = null;
        try {
            // Archives reached from the directory walkers end here and are skipped, as this path
            // parses only .xml.
            if (!file.getName().endsWith(".xml")) {
                return;
            }
            fileInput = FileUtil.getFileInputStream(file);
            // The file URI is the resource name, so XMLMapperBuilder skips a file already loaded
            // into this configuration.
            this.loadMapperFileIntoMybatis(fileInput, configuration, file.toURI().toString(),
                configuration.getSqlFragments());

        }
        finally {
            closeInputStream(fileInput);
        }
    }

    private void loadMapperJARFile(Configuration configuration, File file)
        throws IOException {
        // 从jar中加载mapper 文件
        ZipFile zipFile = new ZipFile(file);
        InputStream fileInput = null;
        String dbType = AppVersionUtil.getInstance().getDbType();
        String metaInf = "";
        // The suffix picks the prefix: .jar uses META-INF/mybatis, and anything else reaching here
        // (a .war) uses WEB-INF/classes/META-INF/mybatis.
        if (file.getName().endsWith(".jar")) {
            metaInf = JAR_META_INF_MYBATIS;
        }
        else {
            metaInf = WAR_META_INF_MYBATIS;
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String fileName = zipEntry.getName();
            // E.g. with db type mysql, META-INF/mybatis/mysql/user.xml in a jar is parsed, while
            // META-INF/mybatis/oracle/user.xml and META-INF/mybatis/mysql/notes.txt are skipped.
            if (!fileName.startsWith(metaInf + "/" + dbType) || !fileName.endsWith(".xml")) {
                continue;
            }
            try {
                fileInput = zipFile.getInputStream(zipEntry);
                // The resource key is the archive's URI and the entry name, so the same entry
                // path in two archives loads twice.
                this.loadMapperFileIntoMybatis(fileInput, configuration, file.toURI() + "!/" + zipEntry.getName(),
                    configuration.getSqlFragments());
            }
            catch (IOException e) {
                // A read failure on one entry is logged and the loop moves to the next entry.
                LOGGER.error("load mapper file error,load next file...");
            }
            catch (RuntimeException e) {
                // A mapper that does not parse stops this archive, which is closed first.
                zipFile.close();
                throw e;
            }
            finally {
                closeInputStream(fileInput);
            }
        }
        // A close error is only logged, so the caller's loop over files goes on.
        try {
            zipFile.close();
        }
        catch (IOException closeJarfileException) {
            LOGGER.error("load mapper file error,load next file...closeJarfileException");

        }
    }

    /**
     * 加载应用的 mybatis mapper 文件：config/mybatis 及其子目录、repository 目录
     * 
     * @param appPath
     */

    public void loadMapper(String appPath) {
        LOGGER.warn("start to load app mapper files,appPath:{}", FilePathAnonyUtil.anony(appPath, 0));

        String mapperRoot = appPath + File.separator + "config" + File.separator + "mybatis";
        File mapperDir = FileUtil.getFile(mapperRoot);
        if (mapperDir != null && mapperDir.exists()) {
            // After the root, each direct sub-folder is loaded as a root of its own, which picks
            // up its loose .xml, .jar and .war files; deeper folders are reached only through the
            // WEB-INF path that loadFromDir checks.
            loadMapperFilesFromDir(mapperRoot);
            File[] mapperfiles = mapperDir.listFiles();
            if (null != mapperfiles) {
                for (File mapperSubDir : mapperfiles) {
                    if (mapperSubDir.isDirectory()) {
                        loadMapperFilesFromDir(mapperSubDir.getAbsolutePath());
                    }
                }
            }
        }
        else {
            LOGGER.error("load mapper files, dir is not exist");
        }
        // 加载repository 下的mapper 文件
        String jarPath = appPath + File.separator + "repository";
        File jarMapperDir = new File(jarPath);
        // The repository directory goes through the same loader, so its jars contribute entries
        // under META-INF/mybatis/<db type>.
        if (jarMapperDir != null && jarMapperDir.exists()) {
            loadMapperFilesFromDir(jarPath);
        }
        else {
            LOGGER.error("load mapper from jar files,dir: {} is not exist", jarPath);
        }
    }

    /**
     * Close errors are logged and swallowed, so a finally block never replaces the exception from
     * parsing.
     */
    private void closeInputStream(InputStream fileInput) {
        if (fileInput != null) {
            try {
                fileInput.close();
                fileInput = null;
            }
            catch (IOException e) {
                LOGGER.error("FileInputStream close error");
            }
        }
    }

    /**
     * Synchronized on this manager, so concurrent loader calls do not parse into the shared
     * Configuration at the same time.
     */
    private synchronized void loadMapperFileIntoMybatis(InputStream inputStream, Configuration configuration,
        String resource, Map<String, XNode> sqlFragments) {
        new XMLMapperBuilder(inputStream, configuration, resource, sqlFragments).parse();
    }
}
