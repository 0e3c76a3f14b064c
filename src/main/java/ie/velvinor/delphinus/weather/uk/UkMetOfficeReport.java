/*
 * Collects one parsed shipping forecast. UkMetOfficeXmlParser creates an empty instance for each
 * parse and fills it field by field as elements arrive, appending each sea-area block through
 * addBlock. A string stays null if its element is absent, while the block list starts empty and is
 * never null.
 */
package ie.velvinor.delphinus.weather.uk;

import java.util.ArrayList;
import java.util.List;

/**
 * A shipping forecast: title, validity (yyyy-MM-dd'T'HH:mm:ss), general situation, one block per
 * sea area in feed order, the B60 block and the copyright line.
 */
public class UkMetOfficeReport {

    private String title;
    /**
     * validFrom and validTo are kept as text; no date parsing happens here.
     */
    private String validFrom;
    private String validTo;
    private String generalSituation;
    private String copyright;
    private List<UkMetOfficeReportBlock> blocks = new ArrayList<UkMetOfficeReportBlock>();
    /**
     * Null unless the feed holds a b60ReportBlock element.
     */
    private UkMetOfficeB60ReportBlock b60ReportBlock;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getGeneralSituation() {
        return generalSituation;
    }

    public void setGeneralSituation(String generalSituation) {
        this.generalSituation = generalSituation;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public UkMetOfficeB60ReportBlock getB60ReportBlock() {
        return b60ReportBlock;
    }

    public void setB60ReportBlock(UkMetOfficeB60ReportBlock b60ReportBlock) {
        this.b60ReportBlock = b60ReportBlock;
    }

    public void addBlock(UkMetOfficeReportBlock block) {
        blocks.add(block);
    }

    /**
     * Returns the list held by this report, so a caller's changes to it show up here.
     */
    public List<UkMetOfficeReportBlock> getBlocks() {
        return blocks;
    }
}
