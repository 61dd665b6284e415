package com.huawei.bsp.mybatis;

import org.apache.ibatis.annotations.Param;

/**
 * The test app's mapper interface; its SQL is in mybatis/mysql/NoteMapper.xml.
 */
public interface NoteMapper {
    int insert(@Param("id") int id, @Param("text") String text);

    String find(int id);

    String database();

    int fail();
}
