<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/Report">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="15mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="sans-serif" font-size="10pt">
					<fo:block font-size="16pt" font-weight="bold" space-after="6mm">Day report</fo:block>
					<xsl:for-each select="Summary/Block">
						<fo:block space-after="4mm">
							<xsl:for-each select="Line">
								<fo:block>
									<xsl:if test="@level = 0"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
									<xsl:if test="@level = 1"><xsl:attribute name="start-indent">8mm</xsl:attribute></xsl:if>
									<xsl:value-of select="."/>
								</fo:block>
							</xsl:for-each>
						</fo:block>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
