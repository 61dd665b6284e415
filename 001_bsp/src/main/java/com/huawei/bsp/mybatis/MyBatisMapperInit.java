/*
 * Loads MyBatis mapper files at startup. init picks the MyBatis log backend from this class's
 * debug level and builds a base path from the APP_BASE_HOME system property. It then hands one
 * directory per configured database type to the injected MapperFilesMgr. The bean snippet below
 * wires the manager through setMapperFilesMgr and runs init as the init method, so the manager
 * must be set before init runs.
 */
package com.huawei.bsp.mybatis;

import com.huawei.bsp.deploy.util.AppVersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.mybatis.mapper.MapperFilesMgr;
import com.huawei.bsp.util.FilePathAnonyUtil;

import java.util.List;

import org.apache.ibatis.logging.LogFactory;

/*
     * Bean:
     * <bean id="mybatisMapperInit" class="com.huawei.bsp.mybatis.MyBatisMapperInit" init-method="init">
     *         <property name="mapperFilesMgr" ref="mybatisMapperFilesMgr" />
     * </bean>
     *
     */

public class MyBatisMapperInit
{
    private static final OssLog LOGGER = OssLogFactory.getLogger(MyBatisMapperInit.class);
    
    /**
     *  mybatis mapper \u6240\u5728\u76ee\u5f55
     */
    private static final String WAR_META_MYBATIS = "WEB-INF/classes/mybatis"
        + "/";
    
    /**
     * Set by the container before init, which uses it without checking for null; every directory
     * init builds is passed to it.
     */
    private MapperFilesMgr mapperFilesMgr;
    
    /**
     *  \u8bfb\u53d6mybatis \u7684mapper \u52a0\u8f7d\u5230mybatis sqlsessionfactory
     */
    public void init()
    {
        // Debug logging on this class switches MyBatis's own logging to Log4j2; otherwise MyBatis
        // logging is turned off.
        if (this.LOGGER.isDebugEnabled())
        {
            LogFactory.useLog4J2Logging();
        }
        else
        {
            LogFactory.useNoLogging();
        }
        this.LOGGER.warn("Start init mapper file!");
        
        // \u6839\u636e\u6570\u636e\u5e93\u7c7b\u578b\u52a0\u8f7dmapper \u6587\u4ef6
        List<String> dbTypes = AppVersionUtil.getInstance().getDbTypes();
        
        // \u4ece\u7cfb\u7edf\u8fd0\u884c\u76ee\u5f55\u4e0b\u52a0\u8f7d,war \u9700\u8981\u52a0/WEB-INF/classes/mybatis
        String appRoot = System.getProperty("APP_BASE_HOME");
        // A missing APP_BASE_HOME stops init with an exception before any mapper is loaded.
        if (appRoot == null)
        {
            throw new IllegalArgumentException("APP_BASE_HOME is null, please set it properly");
        }
        // The trailing slash lets the relative path join cleanly, e.g. /opt/app becomes /opt/app/
        // and the mysql directory becomes /opt/app/WEB-INF/classes/mybatis/mysql.
        if (!appRoot.endsWith("/"))
        {
            appRoot += "/";
        }
        
        // db \u7c7b\u578b\u4e3a\u7a7a\u65f6\u9ed8\u8ba4\u4f7f\u7528 mysql
        if (dbTypes == null || dbTypes.isEmpty())
        {
            String dbType = "mysql";
            String resourceDir = appRoot + WAR_META_MYBATIS + dbType;
            LOGGER.warn("start load maper from:" + FilePathAnonyUtil.anony(resourceDir, 0));
            mapperFilesMgr.loadMapperFilesFromWarDir(resourceDir);
            
        }
        else
        {
            // Each configured type gets its own sub-directory, loaded in list order, e.g. [mysql,
            // oracle] loads .../mybatis/mysql then .../mybatis/oracle; a missing directory is only
            // logged by MapperFilesMgr and the loop goes on.
            for (String dbType : dbTypes)
            {
                String resourceDir = appRoot + WAR_META_MYBATIS + dbType;
                
                LOGGER.warn("start load maper from:" + FilePathAnonyUtil.anony(resourceDir, 0));
                mapperFilesMgr.loadMapperFilesFromWarDir(resourceDir);
            }
        }
    }
    
    public MapperFilesMgr getMapperFilesMgr()
    {
        return mapperFilesMgr;
    }
    
    public void setMapperFilesMgr(MapperFilesMgr mapperFilesMgr)
    {
        this.mapperFilesMgr = mapperFilesMgr;
    }
}
