package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * The sea area forecast: title, valid-until and issue times, the gale, small craft and swell
 * warning status, the situation, the outlook and one IEMetCoast per stretch of coast, in feed order.
 */
public class IEMetSeaAreaReport {

    private String title;
    private String until;
    private String issued;
    private String gale;
    private String smallCraft;
    private String swell;
    private IEMetSituation situation;
    private IEMetOutlook outlook;
    private List<IEMetCoast> coasts = new ArrayList<IEMetCoast>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public String getGale() {
        return gale;
    }

    public void setGale(String gale) {
        this.gale = gale;
    }

    public String getSmallCraft() {
        return smallCraft;
    }

    public void setSmallCraft(String smallCraft) {
        this.smallCraft = smallCraft;
    }

    public String getSwell() {
        return swell;
    }

    public void setSwell(String swell) {
        this.swell = swell;
    }

    public IEMetSituation getSituation() {
        return situation;
    }

    public void setSituation(IEMetSituation situation) {
        this.situation = situation;
    }

    public IEMetOutlook getOutlook() {
        return outlook;
    }

    public void setOutlook(IEMetOutlook outlook) {
        this.outlook = outlook;
    }

    public void addCoast(IEMetCoast coast) {
        coasts.add(coast);
    }

    /**
     * Never null; empty when the feed held no coast.
     */
    public List<IEMetCoast> getCoasts() {
        return coasts;
    }
}
