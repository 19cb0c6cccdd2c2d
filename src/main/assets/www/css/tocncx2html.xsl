<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an EPUB 2 toc.ncx into the contents page that TocActivity shows: the navPoints as nested
     lists of links, each link "TOC?r=" followed by the navPoint's src (as the EPUB 3 contents page
     has them). The parameter cssfile names the stylesheet for the book's writing direction. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ncx="http://www.daisy.org/z3986/2005/ncx/" exclude-result-prefixes="ncx">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="cssfile"/>

  <xsl:template match="/">
    <html><head><link rel="stylesheet" type="text/css" href="{$cssfile}"/></head>
      <body><ol><xsl:apply-templates select="ncx:ncx/ncx:navMap/ncx:navPoint"/></ol></body></html>
  </xsl:template>

  <xsl:template match="ncx:navPoint">
    <li class="leaf">
      <xsl:if test="ncx:navPoint"><xsl:attribute name="class">nonleaf</xsl:attribute></xsl:if>
      <a href="TOC?r={ncx:content/@src}"><xsl:value-of select="ncx:navLabel/ncx:text"/></a>
      <xsl:if test="ncx:navPoint"><ol><xsl:apply-templates select="ncx:navPoint"/></ol></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
