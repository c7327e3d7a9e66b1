<?xml version="1.0" encoding="GBK"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/">
<tbody>
<xsl:for-each select="root/tbody/tr">
<tr>
<td><xsl:value-of select="/root/annex/title"/>:<xsl:value-of select="td[1]"/>/<xsl:value-of select="td[2]"/></td>
</tr>
</xsl:for-each>
</tbody>
</xsl:template>
</xsl:stylesheet>
