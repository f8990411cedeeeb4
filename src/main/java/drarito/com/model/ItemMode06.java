/*
 * Holds one mutable row of the mode 06 list. Mode06Activity creates it with the empty constructor
 * and fills it through setters, either from a CAN record or from a test line on another bus. Every
 * id, value and limit is stored as display text, so the adapter does no scaling. The pass or fail
 * decision is made before the row is built and kept as an icon id.
 */
package drarito.com.model;

/**
 * One mode 06 (on-board monitoring) test result, shown by AdapterMode06. On CAN the identifiers
 * are the OBDMID and the test id; on other buses the test id and the component id.
 * imgStatusMode06 is a drawable resource id.
 */
public class ItemMode06 {
    private String tIDorOBDMID;
    private String fullDescription;
    private String cIDorTEID;
    private String testIdfullDescription;
    /**
     * Value, minimum and maximum hold scaled numbers, raw integers, or "-" for the side that a
     * non-CAN limit does not give.
     */
    private String valueMode06;
    private String minMode06;
    private String maxMode06;
    private String txtUnit;
    private int imgStatusMode06;

    /**
     * Fields that are never set stay null and the icon stays 0, as on the no-data row, where only
     * the id and the description are set.
     */
    public ItemMode06() {
    }

    public String getTIDorOBDMID() {
        return tIDorOBDMID;
    }

    public void setTIDorOBDMID(String tIDorOBDMID) {
        this.tIDorOBDMID = tIDorOBDMID;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getCIDorTEID() {
        return cIDorTEID;
    }

    public void setCIDorTEID(String cIDorTEID) {
        this.cIDorTEID = cIDorTEID;
    }

    public String getTestIdfullDescription() {
        return testIdfullDescription;
    }

    public void setTestIdfullDescription(String testIdfullDescription) {
        this.testIdfullDescription = testIdfullDescription;
    }

    public String getValueMode06() {
        return valueMode06;
    }

    public void setValueMode06(String valueMode06) {
        this.valueMode06 = valueMode06;
    }

    public String getMinMode06() {
        return minMode06;
    }

    public void setMinMode06(String minMode06) {
        this.minMode06 = minMode06;
    }

    public String getMaxMode06() {
        return maxMode06;
    }

    public void setMaxMode06(String maxMode06) {
        this.maxMode06 = maxMode06;
    }

    public String getTxtUnit() {
        return txtUnit;
    }

    public void setTxtUnit(String txtUnit) {
        this.txtUnit = txtUnit;
    }

    public int getImgStatusMode06() {
        return imgStatusMode06;
    }

    public void setImgStatusMode06(int imgStatusMode06) {
        this.imgStatusMode06 = imgStatusMode06;
    }
}
