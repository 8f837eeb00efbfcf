<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/Items">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="15mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="sans-serif" font-size="10pt">
					<fo:block font-size="16pt" font-weight="bold" space-after="6mm">Pick list</fo:block>
					<fo:table table-layout="fixed" width="100%">
						<fo:table-column column-width="25%"/>
						<fo:table-column column-width="65%"/>
						<fo:table-column column-width="10%"/>
						<fo:table-body>
							<fo:table-row font-weight="bold">
								<fo:table-cell><fo:block>Line</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Item</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="end">Qty</fo:block></fo:table-cell>
							</fo:table-row>
							<xsl:for-each select="Item">
								<fo:table-row>
									<fo:table-cell><fo:block><xsl:value-of select="Number"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block linefeed-treatment="preserve"><xsl:value-of select="Name"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block text-align="end"><xsl:value-of select="Qty"/></fo:block></fo:table-cell>
								</fo:table-row>
							</xsl:for-each>
						</fo:table-body>
					</fo:table>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
