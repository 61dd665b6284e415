/*
 * Hands out MyBatis mappers from two injected SqlSessionTemplates, one plain and one batch, and
 * loads an application's mapper files through an injected MapperFilesMgr. Both templates and the
 * files manager must be set before use, since every call goes straight to them. The
 * datasource-aware getters first record the datasource name in DbContextHolder and then fetch the
 * mapper, so the name is in place before any statement the mapper runs.
 */
package com.huawei.bsp.mybatis.session;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.mybatis.datasource.DbContextHolder;
import com.huawei.bsp.mybatis.mapper.MapperFilesMgr;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.io.File;
import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;

public class MapperManagerImp implements MapperManager {
    private static final OssLog LOGGER = OssLogFactory.getLogger(MapperManagerImp.class);

    private SqlSessionTemplate sqlSession;

    private SqlSessionTemplate sqlSessionBatch;

    private MapperFilesMgr mapperFilesMgr;

    public MapperFilesMgr getMapperFilesMgr() {
        return mapperFilesMgr;
    }

    public void setMapperFilesMgr(MapperFilesMgr mapperFilesMgr) {
        this.mapperFilesMgr = mapperFilesMgr;
    }

    @Override
    public SqlSessionTemplate getSqlSessionBatch() {
        return sqlSessionBatch;
    }

    public void setSqlSessionBatch(SqlSessionTemplate sqlSessionBatch) {
        this.sqlSessionBatch = sqlSessionBatch;
    }

    @Override
    public SqlSessionTemplate getSqlSession() {
        return sqlSession;
    }

    public void setSqlSession(SqlSessionTemplate sqlSession) {
        this.sqlSession = sqlSession;
    }

    @Override
    public <T> T getMapper(Class<T> type) {
        return sqlSession.getMapper(type);
    }

    @Override
    public <T> T getMapperBatch(Class<T> type) {
        return sqlSessionBatch.getMapper(type);
    }

    /**
     * Sets the datasource name before fetching the mapper; nothing here clears it again
     * afterwards.
     */
    public <T> T getMapper(Class<T> type, String datasourceName) {
        setDatasource(datasourceName);
        return sqlSession.getMapper(type);
    }

    public <T> T getMapperBatch(Class<T> type, String datasourceName) {
        setDatasource(datasourceName);
        return sqlSessionBatch.getMapper(type);
    }

    @Override
    public void setDatasource(String datasourceName) {
        // A null and an empty name are treated alike: both store null in DbContextHolder rather
        // than keeping an earlier name.
        if (datasourceName == null || datasourceName.isEmpty()) {
            DbContextHolder.setDBName(null);
            return;
        }
        DbContextHolder.setDBName(datasourceName);

    }

    @Override
    public void loadMapperFile(String appName, List<String> subDirs) {
        String appHome = DefaultEnvUtil.getAppRoot();
        // Example on a Unix-style file system: app root "/opt/app" and appName "demo" give
        // "/opt/app/module/demo/config/mybatis" in mybatisPath below.
        String appPath = appHome + File.separator + "module" + File.separator + appName;

        String mybatisPath = appPath + File.separator + "config" + File.separator + "mybatis";
        // Only an anonymised form of the path is written to the log.
        LOGGER.warn("app self load mapper files,path:{}", FilePathAnonyUtil.anony(mybatisPath, 0));
        // With no subDirs the manager is given the application path itself, not the mybatis path.
        // Otherwise each entry is loaded from its own folder under mybatisPath, such as
        // ".../config/mybatis/sql" for "sql".
        if (subDirs == null || subDirs.isEmpty()) {
            this.mapperFilesMgr.loadMapper(appPath);
        } else {
            for (String dir : subDirs) {
                this.mapperFilesMgr.loadMapperFilesFromDir(
                    new StringBuilder(mybatisPath).append(File.separator).append(dir).toString());
            }
        }

    }
}
