/*
 * Holds the connection settings of one database or redis source and turns them into what clients
 * need: a url from a placeholder pattern, username and password properties, and a JedisShardInfo
 * for sharded redis. The password is stored encrypted and decrypted only on demand with the local
 * CipherManager key, and a failed decryption throws IllegalArgumentException. Instances come from
 * the package-private constructors or the nested builder, and toBuilder copies every field so that
 * a changed copy can be built without touching the original. equals compares all thirteen fields,
 * while hashCode uses only dbName.
 */
package com.huawei.bsp.datasource.conf;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.util.DataSourceType;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisShardInfo;

/**
 * Connection data of a database or redis data source.
 */
public class DataSourceMeta {
    /**
     * Substituted for {dbname}, used as the redis shard name and as the first part of the redis
     * password string.
     */
    private String dbName;

    private String type;

    private String containerMode;

    /**
     * Host substituted for {ip} and used as the redis shard host.
     */
    private String serverName;

    private String serviceName;

    /**
     * Substituted for {port} for every access type except READ, and used as the redis shard port.
     */
    private int port;

    private String user;

    /**
     * Encrypted password.
     */
    private String passwd;

    private boolean ssl;

    private String sslCA;

    private String region;

    /**
     * Port used for read-only access.
     */
    private int readPort;

    private String extentExp;

    /**
     * Leaves every field at its Java default: null strings, zero ports and ssl false.
     */
    DataSourceMeta() {
        super();
    }

    DataSourceMeta(String dbName, String type, String containerMode, String serverName, String serviceName,
            int port, String user, String passwd, boolean ssl, String sslCA, String region, int readPort,
            String extentExp) {
        this.dbName = dbName;
        this.type = type;
        this.containerMode = containerMode;
        this.serverName = serverName;
        this.serviceName = serviceName;
        this.port = port;
        this.user = user;
        this.passwd = passwd;
        this.ssl = ssl;
        this.sslCA = sslCA;
        this.region = region;
        this.readPort = readPort;
        this.extentExp = extentExp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataSourceMeta) {
            DataSourceMeta other = (DataSourceMeta) obj;
            // Strings are compared through stringEqual, so two nulls count as equal, and all
            // thirteen fields must match.
            return (stringEqual(this.dbName, other.dbName) && stringEqual(this.type, other.type)
                    && stringEqual(this.containerMode, other.containerMode)
                    && stringEqual(this.serverName, other.serverName)
                    && stringEqual(this.serviceName, other.serviceName) && stringEqual(this.sslCA, other.sslCA)
                    && stringEqual(this.region, other.region) && stringEqual(this.user, other.user)
                    && stringEqual(this.passwd, other.passwd) && stringEqual(this.extentExp, other.extentExp)
                    && (this.port == other.port) && (this.ssl == other.ssl) && (this.readPort == other.readPort));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Objects that are equal share the same dbName, so hashing dbName alone keeps the equals
        // contract; objects that differ only in other fields fall into the same bucket.
        return Objects.hashCode(dbName);
    }

    @Deprecated
    public String fillConnUrl(String urlPattern) {
        // Always passes READ_WRITE, so the url gets port and never readPort.
        return fillConnUrl(urlPattern, DataSourceType.READ_WRITE);
    }

    /**
     * Fills the placeholders of the url pattern; READ access uses readPort, any other type uses port.
     */
    public String fillConnUrl(String urlPattern, DataSourceType dataSourceType) {
        int urlPort = DataSourceType.READ.equals(dataSourceType) ? readPort : port;
        // Null host, database or service names become empty strings rather than the text null, and
        // each placeholder is replaced at every place it occurs.
        return urlPattern.replace("{ip}", StringUtils.defaultString(getServerName(), "")).replace("{port}", String.valueOf(urlPort))
                .replace("{dbname}", StringUtils.defaultString(getDbName(), "")).replace("{serviceName}", StringUtils.defaultString(getServiceName(), ""));
    }

    public void fillConnProps(Properties connProp) {
        // Properties rejects null values, so user must be set. A password that cannot be decrypted
        // throws IllegalArgumentException before anything is stored under password.
        connProp.setProperty("username", user);
        connProp.setProperty("password", decrypt(passwd));
    }

    public String getReidsPasswd() {
        // For example, dbName cache, user app and a password that decrypts to p give cache@app@p.
        return getDbName() + "@" + getUser() + "@" + decrypt(getPasswd());
    }

    public JedisShardInfo getJedisShardInfo() {
        // The third argument is the shard name, taken from dbName.
        JedisShardInfo shard = new JedisShardInfo(getServerName(), getPort(), getDbName());
        // With no stored password, none is set on the shard; otherwise the shard gets the combined
        // string from getReidsPasswd.
        if (getPasswd() != null && !getPasswd().isEmpty()) {
            shard.setPassword(getReidsPasswd());
        }
        return shard;
    }

    private static String decrypt(String text) {
        // Declared outside the try so that the finally block can clear the decrypted characters.
        char[] rs = null;
        try {
            CipherManager cm = CipherManager.getInstance();
            // Decrypts with the local key under the common_local name, and a null result is
            // treated as a failure.
            rs = cm.decryptV2(text.toCharArray(), KeyType.LOCAL, "common_local");
            if (rs == null) {
                throw new IllegalArgumentException("decrypt failed.");
            }
            // The String copy is made before the finally block wipes the char array, so the
            // returned value is not affected by the clearing.
            return new String(rs);
        } catch (CipherException e) {
            // Cipher errors and null results both end as IllegalArgumentException, so callers need
            // to catch only one exception type.
            throw new IllegalArgumentException("bad text to decrypt.");
        } finally {
            CipherUtil.clearArray(rs);
        }
    }

    /**
     * Two nulls are equal, a null and a non-null value are not, and other values go through
     * String.equals.
     */
    private boolean stringEqual(String strOne, String strTwo) {
        if (strOne == null) {
            return strTwo == null;
        } else {
            return strOne.equals(strTwo);
        }
    }

    public static DataSourceMetaBuilder builder() {
        return new DataSourceMetaBuilder();
    }

    public DataSourceMetaBuilder toBuilder() {
        // Copies every field, including the still-encrypted password, so calling build on the
        // result gives an object equal to this one.
        return new DataSourceMetaBuilder().dbName(this.dbName).type(this.type).containerMode(this.containerMode)
                .serverName(this.serverName).serviceName(this.serviceName).port(this.port).user(this.user)
                .passwd(this.passwd).ssl(this.ssl).sslCA(this.sslCA).region(this.region).readPort(this.readPort)
                .extentExp(this.extentExp);
    }


    public String getDbName() {
        return this.dbName;
    }

    public String getType() {
        return this.type;
    }

    public String getContainerMode() {
        return this.containerMode;
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public int getPort() {
        return this.port;
    }

    public String getUser() {
        return this.user;
    }

    public String getPasswd() {
        return this.passwd;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    public String getSslCA() {
        return this.sslCA;
    }

    public String getRegion() {
        return this.region;
    }

    public int getReadPort() {
        return this.readPort;
    }

    public String getExtentExp() {
        return this.extentExp;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContainerMode(String containerMode) {
        this.containerMode = containerMode;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setSslCA(String sslCA) {
        this.sslCA = sslCA;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setReadPort(int readPort) {
        this.readPort = readPort;
    }

    public void setExtentExp(String extentExp) {
        this.extentExp = extentExp;
    }

    /**
     * Each setter returns the builder for chaining, and fields never set keep their Java defaults
     * when build runs.
     */
    public static class DataSourceMetaBuilder {
        private String dbName;
        private String type;
        private String containerMode;
        private String serverName;
        private String serviceName;
        private int port;
        private String user;
        private String passwd;
        private boolean ssl;
        private String sslCA;
        private String region;
        private int readPort;
        private String extentExp;

        DataSourceMetaBuilder() {
        }

        public DataSourceMetaBuilder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DataSourceMetaBuilder type(String type) {
            this.type = type;
            return this;
        }

        public DataSourceMetaBuilder containerMode(String containerMode) {
            this.containerMode = containerMode;
            return this;
        }

        public DataSourceMetaBuilder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public DataSourceMetaBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public DataSourceMetaBuilder port(int port) {
            this.port = port;
            return this;
        }

        public DataSourceMetaBuilder user(String user) {
            this.user = user;
            return this;
        }

        public DataSourceMetaBuilder passwd(String passwd) {
            this.passwd = passwd;
            return this;
        }

        public DataSourceMetaBuilder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public DataSourceMetaBuilder sslCA(String sslCA) {
            this.sslCA = sslCA;
            return this;
        }

        public DataSourceMetaBuilder region(String region) {
            this.region = region;
            return this;
        }

        public DataSourceMetaBuilder readPort(int readPort) {
            this.readPort = readPort;
            return this;
        }

        public DataSourceMetaBuilder extentExp(String extentExp) {
            this.extentExp = extentExp;
            return this;
        }

        public DataSourceMeta build() {
            // Each call makes a new object from the builder's current values, so a builder can be
            // changed and built again.
            return new DataSourceMeta(dbName, type, containerMode, serverName, serviceName, port, user, passwd, ssl, sslCA, region, readPort, extentExp);
        }

        @Override
        public String toString() {
            return "DataSourceMeta.DataSourceMetaBuilder(dbName=" + this.dbName + ", type=" + this.type + ", containerMode=" + this.containerMode + ", serverName=" + this.serverName + ", serviceName=" + this.serviceName + ", port=" + this.port + ", user=" + this.user + ", passwd=" + this.passwd + ", ssl=" + this.ssl + ", sslCA=" + this.sslCA + ", region=" + this.region + ", readPort=" + this.readPort + ", extentExp=" + this.extentExp + ")";
        }
    }
}
