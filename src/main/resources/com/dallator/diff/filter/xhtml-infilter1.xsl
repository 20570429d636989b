<?xml version="1.0" encoding="UTF-8"?>
<!--
  Input filter of XhtmlDiffStrategy, between NormalizeSpace and the tokenizer: copies the XHTML
  through, elements, attributes, namespaces and text kept. Comments and processing instructions
  were already turned into rodiff:comment and rodiff:pi elements by RodiffMarkupFilter, so the
  built-in rules drop the processing instructions it still forwards.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="*|@*|text()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
