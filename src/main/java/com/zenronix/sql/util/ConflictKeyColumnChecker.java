/*
 * Answers false for any SQL text and any map of table key columns.
 */
package com.zenronix.sql.util;

import java.util.List;
import java.util.Map;

public class ConflictKeyColumnChecker {
    public boolean checkConflictKeyColumn(String sql, Map<String, List<String>> tablesKeyColumns){
        return false;
    }
}
