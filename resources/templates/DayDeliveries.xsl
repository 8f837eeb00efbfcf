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
					<fo:block font-size="16pt" font-weight="bold" space-after="6mm">Today's deliveries</fo:block>
					<xsl:for-each select="Block">
						<fo:block space-after="4mm">
							<fo:block font-weight="bold"><xsl:value-of select="Summary/Line | Line"/></fo:block>
							<xsl:if test="Detail/Line">
								<fo:table table-layout="fixed" width="100%">
									<fo:table-column column-width="25%"/>
									<fo:table-column column-width="25%"/>
									<fo:table-column column-width="25%"/>
									<fo:table-column column-width="25%"/>
									<fo:table-body>
										<fo:table-row font-style="italic">
											<fo:table-cell><fo:block>Order</fo:block></fo:table-cell>
											<fo:table-cell><fo:block>Created</fo:block></fo:table-cell>
											<fo:table-cell><fo:block>Paid</fo:block></fo:table-cell>
											<fo:table-cell><fo:block>Notified</fo:block></fo:table-cell>
										</fo:table-row>
										<xsl:for-each select="Detail/Line">
											<fo:table-row>
												<xsl:for-each select="Column">
													<fo:table-cell><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
												</xsl:for-each>
											</fo:table-row>
										</xsl:for-each>
									</fo:table-body>
								</fo:table>
							</xsl:if>
						</fo:block>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
