package com.welvitix.core.web.operate;

import com.welvitix.core.dao.RelationalResult;
import com.welvitix.core.web.ABCService;
import com.welvitix.core.web.OperateException;
import com.welvitix.core.web.OperateParameter;

import org.springframework.web.servlet.ModelAndView;

/**
 * Runs the operate's definition as LineCtnOperate does and writes the rows as CSV: a header line
 * of column names, then one line a row, columns whose name starts with '_' left out.
 */
public class CSVDataOperate extends LineCtnOperate {

    public ModelAndView handleRequest(ABCService service, OperateParameter parameter) throws OperateException {
        RelationalResult result = query(service, parameter);
        StringBuffer sb = new StringBuffer();
        appendLine(sb, result.getColumnNames(), result.getColumnNames());
        String[][] rows = result.getRows();
        for (int i = 0; i < rows.length; i++) {
            appendLine(sb, result.getColumnNames(), rows[i]);
        }
        service.writeResultToResponse(parameter.getHttpResponse(), sb.toString(), "text/csv");
        return null;
    }

    private static void appendLine(StringBuffer sb, String[] names, String[] values) {
        boolean first = true;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("_")) continue;
            if (!first) sb.append(',');
            first = false;
            String v = values[i] == null ? "" : values[i];
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
                v = "\"" + v.replaceAll("\"", "\"\"") + "\"";
            }
            sb.append(v);
        }
        sb.append("\r\n");
    }
}
