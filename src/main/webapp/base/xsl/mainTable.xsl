<?xml version="1.0" encoding="GBK"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/"><table class="main"><thead/><tbody></tbody></table></xsl:template>
</xsl:stylesheet>
