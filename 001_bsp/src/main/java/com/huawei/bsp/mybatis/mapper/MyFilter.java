/*
 * Filename filter that accepts names ending in any ;-separated suffix given to the constructor,
 * plus any sub-folder.
 */
package com.huawei.bsp.mybatis.mapper;

import java.io.File;
import java.io.FilenameFilter;

class MyFilter implements FilenameFilter {

    private String[] fileTypes;

    public MyFilter(String types) {

        // "A;B" yields suffixes A and B; matching is case-sensitive, so with ".xml" a file named
        // a.XML is rejected.
        this.fileTypes = types.split(";");

    }

    @Override
    public boolean accept(File dir, String name) {
        if (name != null) {
            for (String fileType : fileTypes) {
                if (name.endsWith(fileType)) {
                    return true;
                }
            }
        }
        // Sub-folders pass too, as the loaders walk them.
        if (dir != null && new File(dir, name).isDirectory()) {
            return true;
        }
        return false;
    }

}
