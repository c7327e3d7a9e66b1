package com.welvitix.base.mvc.control.print.html;

/**
 * One header cell with text, spans, style, a data index (-1 while unset) and a width.
 */
public class Td {

    private String text = null;
    private int rowSpan = 0;
    private int colSpan = 0;
    private String style = null;

    private int idx = -1;
    private int width = 100;

    public Td(String text) {
        init(text, 1, 1, null);
    }

    public Td(String text, int rowSpan, int colSpan) {
        init(text, rowSpan, colSpan, null);
    }

    public Td(String text, int rowSpan, int colSpan, String style) {
        init(text, rowSpan, colSpan, style);
    }

    private void init(String text, int rowSpan, int colSpan, String style) {
        this.text = text;
        // Non-positive spans are stored as 1, so colspan sums always count each cell at least
        // once.
        this.rowSpan = rowSpan > 0 ? rowSpan : 1;
        this.colSpan = colSpan > 0 ? colSpan : 1;
        this.style = style;
    }

    /**
     * @return Returns the text.
     */
    public String getText() {
        return text;
    }

    /**
     * @return Returns the rowSpan.
     */
    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * @return Returns the colSpan.
     */
    public int getColSpan() {
        return colSpan;
    }

    /**
     * @return Returns the style.
     */
    public String getStyle() {
        return style;
    }

    /**
     * @return Returns the idx.
     */
    public int getIdx() {
        return idx;
    }

    /**
     * @param idx
     *            The idx to set.
     */
    public void setIdx(int idx) {
        // Non-positive indexes are ignored, so once set the index cannot be reset to -1.
        if (idx > 0)
            this.idx = idx;
    }

    /**
     * @return Returns the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width
     *            The width to set.
     */
    public void setWidth(int width) {
        // Non-positive widths are ignored and the previous width, 100 by default, is kept.
        if (width > 0)
            this.width = width;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(100);
        buf.append("td[").append("text=").append(text).append(";colSpan=").append(colSpan);
        buf.append(";rowSpan=").append(rowSpan).append(";style=").append(style).append(";idx=");
        buf.append(idx).append(";width=").append(width).append(";]\r\n");

        return buf.toString();
    }

    /**
     * Converts to a column description string.
     */
    public String toDescString() {
        StringBuffer buf = new StringBuffer(60);
        // The text is inserted unescaped, so a quote in it breaks the attribute.
        buf.append("<col idx='").append(getIdx()).append("' name='");
        buf.append(getText()).append("' width='").append(getWidth());
        buf.append("' />");
        return buf.toString();
    }

    /**
     * Converts to a format string.
     */
    public String toFormateString() {
        StringBuffer buf = new StringBuffer(100);
        buf.append("<td");
        // Only indexed cells carry fIdx and width, which are the attributes that link a cell to
        // its data column.
        if (idx > 0) {
            buf.append(" fIdx='").append(getIdx());
            buf.append("' width='").append(getWidth()).append("'");
        }

        buf.append(" colspan='").append(getColSpan()).append("' rowspan='").append(getRowSpan());
        buf.append("'>").append(getText()).append("</td>");

        return buf.toString();
    }

    /**
     * Converts to an XSLT col element string; null when no index is set.
     */
    public String toXSLTColString() {
        // Only indexed data cells produce a col element, e.g. width 100 gives "<col
        // style='width:100mm' />".
        if (idx <= 0)
            return null;
        StringBuffer buf = new StringBuffer(30);
        buf.append("<col style='width:").append(getWidth()).append("mm' />");
        return buf.toString();
    }

    /**
     * Converts to an XSLT th element string within a tr.
     */
    public String toXSLTTHString() {
        StringBuffer buf = new StringBuffer(30);
        buf.append("<th noWrap='true' style='vertical-align:middle' ");
        buf.append("colspan='").append(getColSpan()).append("' rowspan='");
        buf.append(getRowSpan()).append("'>").append(getText()).append("</th>");
        return buf.toString();
    }
}
