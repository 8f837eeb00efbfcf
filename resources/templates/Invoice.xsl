<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/Invoice">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="15mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body" font-family="sans-serif" font-size="10pt">
					<fo:table table-layout="fixed" width="100%">
						<fo:table-column column-width="50%"/>
						<fo:table-column column-width="50%"/>
						<fo:table-body>
							<fo:table-row>
								<fo:table-cell><fo:block/></fo:table-cell>
								<fo:table-cell text-align="end">
									<xsl:for-each select="Seller/Address/AddressLine"><fo:block><xsl:value-of select="."/></fo:block></xsl:for-each>
									<fo:block/>
								</fo:table-cell>
							</fo:table-row>
						</fo:table-body>
					</fo:table>
					<fo:block font-size="18pt" font-weight="bold" space-before="8mm" space-after="6mm">INVOICE</fo:block>
					<fo:table table-layout="fixed" width="100%">
						<fo:table-column column-width="60%"/>
						<fo:table-column column-width="40%"/>
						<fo:table-body>
							<fo:table-row>
								<fo:table-cell>
									<fo:block font-weight="bold">Invoice to:</fo:block>
									<xsl:for-each select="Buyer/Address/AddressLine"><fo:block><xsl:value-of select="."/></fo:block></xsl:for-each>
								</fo:table-cell>
								<fo:table-cell>
									<xsl:if test="Summary/InvoiceDate"><fo:block>Invoice date: <xsl:value-of select="Summary/InvoiceDate"/></fo:block></xsl:if>
									<fo:block>Record number: <xsl:value-of select="Summary/RecordNumber"/></fo:block>
								</fo:table-cell>
							</fo:table-row>
						</fo:table-body>
					</fo:table>
					<fo:table table-layout="fixed" width="100%" space-before="8mm">
						<fo:table-column column-width="20%"/>
						<fo:table-column column-width="44%"/>
						<fo:table-column column-width="8%"/>
						<fo:table-column column-width="14%"/>
						<fo:table-column column-width="14%"/>
						<fo:table-body>
							<fo:table-row font-weight="bold">
								<fo:table-cell><fo:block>Item</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Description</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="end">Qty</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="end">Price</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="end">Amount</fo:block></fo:table-cell>
							</fo:table-row>
							<xsl:for-each select="Items/Item">
								<fo:table-row>
									<fo:table-cell><fo:block><xsl:value-of select="Number"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="Name"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block text-align="end"><xsl:value-of select="Qty"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block text-align="end"><xsl:value-of select="Price"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block text-align="end"><xsl:value-of select="Amount"/></fo:block></fo:table-cell>
								</fo:table-row>
							</xsl:for-each>
						</fo:table-body>
					</fo:table>
					<fo:block text-align="end" space-before="6mm">
						<fo:block>Subtotal: <xsl:value-of select="Summary/Subtotal"/></fo:block>
						<fo:block>Postage: <xsl:value-of select="Summary/Postage"/></fo:block>
						<xsl:if test="Summary/SalesTax"><fo:block>Sales tax: <xsl:value-of select="Summary/SalesTax"/></fo:block></xsl:if>
						<fo:block font-weight="bold">Total: <xsl:value-of select="Summary/Total"/></fo:block>
					</fo:block>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
