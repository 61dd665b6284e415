/*
 * Pairs a DBCP BasicDataSource with its URL string; Lombok generates getters, setters, a builder
 * with toBuilder, and package-private constructors.
 */
package com.huawei.bsp.util;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.dbcp2.BasicDataSource;

@Builder(toBuilder = true)
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RealDataSource {
    private BasicDataSource basicDataSource;
    private String url;
}
