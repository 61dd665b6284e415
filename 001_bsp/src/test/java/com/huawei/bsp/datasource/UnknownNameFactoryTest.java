/*
 * Points datasource.factory at a factory whose getDataSource returns null for every name. It
 * checks that getRealServerDataSource then answers null for an unknown name instead of throwing.
 */
package com.huawei.bsp.datasource;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.bsp.TestEnv;
import com.huawei.bsp.datasource.impl.DataSourceFactoryImpl;
import com.huawei.bsp.util.DataSourceType;

import java.nio.file.Path;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * A factory named by datasource.factory that knows no name.
 */
class UnknownNameFactoryTest {
    static {
        Path root = TestEnv.appRoot("unknownfactory");
        // The factory is named by the binary name of the nested class, so it can be loaded by that
        // name.
        TestEnv.write(root.resolve("etc/datasource/test-datasource.cfg"),
            "datasource.factory=" + NoNames.class.getName() + "\n");
    }

    /**
     * Public and static, so it can be made from its class name without an outer instance.
     */
    public static class NoNames extends DataSourceFactoryImpl {
        @Override
        public DataSource getDataSource(String srcName, DataSourceType dataSourceType) {
            return null;
        }
    }

    @Test
    void realServerSourcesOfAnUnknownNameAreNull() throws SQLException {
        assertNull(DataSourceCenter.getInstance().getRealServerDataSource("appdb"));
    }
}
