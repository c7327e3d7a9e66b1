package com.welvitix.hbos.work.model;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

/**
 * Lays out SQL text (a view definition) one clause per line with indentation, for display.
 */
public class PrettySQLFormatter {

    public static String getPerttySql(String sql) {
        return SqlFormatter.of(Dialect.TSql).format(sql);
    }
}
