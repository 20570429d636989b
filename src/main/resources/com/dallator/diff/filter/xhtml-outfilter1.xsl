<?xml version="1.0" encoding="UTF-8"?>
<!--
  Output filter of XhtmlDiffStrategy, after WordByWordOutfilter1/2: turns the v1 delta into XHTML
  with rodiff markup, as RodiffElementFilter and the editor's diff module read it.

  v1 marks elements with lorsatia:delta (unchanged, add, delete, WFmodify) and a changed text with
  lorsatia:PCDATAmodify holding lorsatia:PCDATAold and lorsatia:PCDATAnew. An element whose
  attributes changed carries the new attributes and lists the changed ones, name="value" pairs,
  in lorsatia:old-attributes and lorsatia:new-attributes.

  Output (RodiffUnmarkupFilter then declares xmlns:rodiff on the root): no delta markup; old
  text in del, new text in ins (in the namespace of their parent); rodiff:insert="true" / rodiff:delete="true" on added / deleted
  elements (not on their descendants); rodiff:old-attributes / rodiff:new-attributes; an added
  element holding only the text that was removed right beside it gets rodiff:new-container="true"
  instead (the removed text is dropped), a deleted one holding only the text added beside it
  rodiff:new-container="false" and rodiff:container="true", so that RodiffElementFilter unwraps it
  inside ignore-element; ignore-element and ignore-attr are kept for RodiffElementFilter;
  rodiff:comment, rodiff:pi and rodiff:cdata keep their text, marked rodiff:insert or
  rodiff:delete when added or deleted (a changed one becomes a deleted and an added one), for
  RodiffUnmarkupFilter.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:lorsatia="http://www.lorsatia.com/ns/well-formed-delta-v1"
    xmlns:rodiff="http://www.dallator.com/ns/diff/rodiff"
    exclude-result-prefixes="lorsatia">

  <xsl:template match="*">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="not(ancestor::*[@lorsatia:delta = 'add' or @lorsatia:delta = 'delete'])">
        <xsl:variable name="claim">
          <xsl:apply-templates select="." mode="claim"/>
        </xsl:variable>
        <xsl:choose>
          <xsl:when test="string($claim) and @lorsatia:delta = 'add'">
            <xsl:attribute name="rodiff:new-container">true</xsl:attribute>
          </xsl:when>
          <xsl:when test="string($claim)">
            <xsl:attribute name="rodiff:new-container">false</xsl:attribute>
            <xsl:attribute name="rodiff:container">true</xsl:attribute>
          </xsl:when>
          <xsl:when test="@lorsatia:delta = 'add'">
            <xsl:attribute name="rodiff:insert">true</xsl:attribute>
          </xsl:when>
          <xsl:when test="@lorsatia:delta = 'delete'">
            <xsl:attribute name="rodiff:delete">true</xsl:attribute>
          </xsl:when>
        </xsl:choose>
      </xsl:if>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="@lorsatia:*"/>

  <xsl:template match="@lorsatia:old-attributes|@lorsatia:new-attributes">
    <xsl:if test="not(../ancestor::*[@lorsatia:delta = 'add' or @lorsatia:delta = 'delete'])">
      <xsl:attribute name="rodiff:{local-name()}">
        <xsl:value-of select="."/>
      </xsl:attribute>
    </xsl:if>
  </xsl:template>

  <!-- Other delta elements are unwrapped. -->
  <xsl:template match="lorsatia:*">
    <xsl:apply-templates select="node()"/>
  </xsl:template>

  <!-- Inside an added or deleted element the text is that element's: one side is empty. -->
  <xsl:template match="lorsatia:PCDATAmodify[ancestor::*[@lorsatia:delta = 'add' or @lorsatia:delta = 'delete']]">
    <xsl:value-of select="lorsatia:PCDATAold"/>
    <xsl:value-of select="lorsatia:PCDATAnew"/>
  </xsl:template>

  <xsl:template match="lorsatia:PCDATAmodify">
    <xsl:variable name="byNext">
      <xsl:apply-templates select="following-sibling::node()[1][self::*]" mode="claim"/>
    </xsl:variable>
    <xsl:variable name="byPrevious">
      <xsl:apply-templates select="preceding-sibling::node()[1][self::*]" mode="claim"/>
    </xsl:variable>
    <xsl:if test="$byNext != 'previous' and $byPrevious != 'next'">
      <xsl:if test="string(lorsatia:PCDATAold)">
        <xsl:element name="del" namespace="{namespace-uri(..)}">
          <xsl:value-of select="lorsatia:PCDATAold"/>
        </xsl:element>
      </xsl:if>
      <xsl:if test="string(lorsatia:PCDATAnew)">
        <xsl:element name="ins" namespace="{namespace-uri(..)}">
          <xsl:value-of select="lorsatia:PCDATAnew"/>
        </xsl:element>
      </xsl:if>
    </xsl:if>
  </xsl:template>

  <!--
    'previous' or 'next' when this added or deleted element, holding only text, is the container of
    the text its neighbouring PCDATAmodify removes or adds; a PCDATAmodify between two such
    elements belongs to the one after it.
  -->
  <xsl:template match="*" mode="claim">
    <xsl:variable name="previous" select="preceding-sibling::node()[1][self::lorsatia:PCDATAmodify]"/>
    <xsl:variable name="next" select="following-sibling::node()[1][self::lorsatia:PCDATAmodify]"/>
    <xsl:variable name="text" select="string(.)"/>
    <xsl:choose>
      <xsl:when test="*[not(self::lorsatia:PCDATAmodify)] or $text = '' or ancestor::*[@lorsatia:delta = 'add' or @lorsatia:delta = 'delete']"/>
      <xsl:when test="@lorsatia:delta = 'add'">
        <xsl:choose>
          <xsl:when test="$previous[string(lorsatia:PCDATAold) = $text and not(string(lorsatia:PCDATAnew))]">previous</xsl:when>
          <xsl:when test="$next[string(lorsatia:PCDATAold) = $text and not(string(lorsatia:PCDATAnew))]">
            <xsl:call-template name="unless-next-claims"><xsl:with-param name="modify" select="$next"/></xsl:call-template>
          </xsl:when>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="@lorsatia:delta = 'delete'">
        <xsl:choose>
          <xsl:when test="$previous[string(lorsatia:PCDATAnew) = $text and not(string(lorsatia:PCDATAold))]">previous</xsl:when>
          <xsl:when test="$next[string(lorsatia:PCDATAnew) = $text and not(string(lorsatia:PCDATAold))]">
            <xsl:call-template name="unless-next-claims"><xsl:with-param name="modify" select="$next"/></xsl:call-template>
          </xsl:when>
        </xsl:choose>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="unless-next-claims">
    <xsl:param name="modify"/>
    <xsl:variable name="other">
      <xsl:apply-templates select="$modify/following-sibling::node()[1][self::*]" mode="claim"/>
    </xsl:variable>
    <xsl:if test="$other != 'previous'">next</xsl:if>
  </xsl:template>

  <xsl:template match="rodiff:comment|rodiff:pi|rodiff:cdata">
    <xsl:variable name="old">
      <xsl:for-each select="text()|lorsatia:PCDATAmodify/lorsatia:PCDATAold">
        <xsl:value-of select="."/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:variable name="new">
      <xsl:for-each select="text()|lorsatia:PCDATAmodify/lorsatia:PCDATAnew">
        <xsl:value-of select="."/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="ancestor::*[@lorsatia:delta = 'add' or @lorsatia:delta = 'delete']">
        <xsl:call-template name="lexical"><xsl:with-param name="text" select="$new"/></xsl:call-template>
      </xsl:when>
      <xsl:when test="@lorsatia:delta = 'add'">
        <xsl:call-template name="lexical">
          <xsl:with-param name="marker">insert</xsl:with-param>
          <xsl:with-param name="text" select="$new"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="@lorsatia:delta = 'delete' or $old != $new">
        <xsl:call-template name="lexical">
          <xsl:with-param name="marker">delete</xsl:with-param>
          <xsl:with-param name="text" select="$old"/>
        </xsl:call-template>
        <xsl:if test="not(@lorsatia:delta = 'delete')">
          <xsl:call-template name="lexical">
            <xsl:with-param name="marker">insert</xsl:with-param>
            <xsl:with-param name="text" select="$new"/>
          </xsl:call-template>
        </xsl:if>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="lexical"><xsl:with-param name="text" select="$new"/></xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="lexical">
    <xsl:param name="marker"/>
    <xsl:param name="text"/>
    <xsl:element name="rodiff:{local-name()}">
      <xsl:if test="$marker">
        <xsl:attribute name="rodiff:{$marker}">true</xsl:attribute>
      </xsl:if>
      <xsl:value-of select="$text"/>
    </xsl:element>
  </xsl:template>

</xsl:stylesheet>
