/*
 * Lists two file write modes, each carrying a one-letter mode code.
 */
package com.huawei.bsp.commonlib.hofs.constant;

public enum WriteFileType {
    APPEND("a"), // 追加写
    COVER("w");  // 覆盖写

    private String type;

    WriteFileType(String t){
        this.type = t;
    }

    /**
     * Yields "a" for APPEND, "w" for COVER.
     */
    public String getType() {
        return type;
    }
}
