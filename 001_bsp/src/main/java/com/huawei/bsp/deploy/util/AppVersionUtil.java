package com.huawei.bsp.deploy.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.model.IpPortPair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Values of the app conf file: the database types of its "databases" entries and the top-level
 * fields "appName", "appVersion", "udsApps" (app name-version pairs that call over the Unix
 * socket), "udsPathServer" and "irAddress" ({process: {"ip": ..., "port": ...}}). The file is read
 * on each call.
 */
public final class AppVersionUtil {
    private static final AppVersionUtil INSTANCE = new AppVersionUtil();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AppVersionUtil() {
    }

    public static AppVersionUtil getInstance() {
        return INSTANCE;
    }

    public static String getProcessName() {
        return DefaultEnvUtil.getProcessName();
    }

    private JsonNode readConf() {
        File file = new File(DefaultEnvUtil.getAppConfFile());
        try {
            return file.isFile() ? MAPPER.readTree(file) : MAPPER.createObjectNode();
        } catch (IOException e) {
            return MAPPER.createObjectNode();
        }
    }

    /**
     * The distinct types of the "databases" entries, in file order.
     */
    public List<String> getDbTypes() {
        List<String> types = new ArrayList<String>();
        for (Iterator<JsonNode> names = readConf().path("databases").elements(); names.hasNext();) {
            for (JsonNode entry : names.next()) {
                String type = entry.path("type").asText();
                if (!type.isEmpty() && !types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    public String getDbType() {
        List<String> types = getDbTypes();
        return types.isEmpty() ? "mysql" : types.get(0);
    }

    public String getAppNameVersionCombine() {
        JsonNode conf = readConf();
        return conf.path("appName").asText(DefaultEnvUtil.getAppName()) + "-" + conf.path("appVersion").asText();
    }

    public boolean isTransferUds(String appNameVersion) {
        for (JsonNode app : readConf().path("udsApps")) {
            if (app.asText().equals(appNameVersion)) {
                return true;
            }
        }
        return false;
    }

    public String getUdsPathServer() {
        return readConf().path("udsPathServer").asText(null);
    }

    /**
     * The address of a process, or null when the file names none.
     */
    public IpPortPair getProcessIRAddress(String processName) {
        JsonNode address = readConf().path("irAddress").path(processName);
        if (address.isMissingNode()) {
            return null;
        }
        return new IpPortPair(address.path("ip").asText(), address.path("port").asText());
    }
}
