<?xml version="1.0"?>
<!-- copies the document and puts the parameter "mark" on its root element -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="mark" select="'none'"/>
  <xsl:template match="/*">
    <xsl:copy>
      <xsl:attribute name="mark"><xsl:value-of select="$mark"/></xsl:attribute>
      <xsl:copy-of select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
