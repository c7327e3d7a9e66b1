<?xml version="1.0" encoding="GBK"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/">
<table>
<thead><tr><th>Code</th><th>Name</th></tr></thead>
<tbody><xsl:for-each select="root/tbody/tr"><tr><td><xsl:value-of select="td[1]"/></td><td><xsl:value-of select="td[2]"/></td></tr></xsl:for-each></tbody>
</table>
</xsl:template>
</xsl:stylesheet>
