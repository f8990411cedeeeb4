/*
 * Holds one row of the mode 05 oxygen sensor test. Mode05Activity fills it once through the
 * constructor with text that is already scaled and formatted, so the adapter only displays it.
 * There are no setters, so a row never changes after it is built.
 */
package drarito.com.model;

/**
 * One mode 05 (oxygen sensor monitoring) result, shown by AdapterMode5. imgMode05Status is a
 * drawable resource id.
 */
public class ItemMode05 {
    /**
     * Holds the bank and sensor text, or the message text on a placeholder row, whose other
     * strings are empty and whose icon is 0.
     */
    private String o2SensorPossition;
    private String testID;
    private String value;
    private String min;
    private String max;
    private String unit;
    private int imgMode05Status;

    public ItemMode05(String o2SensorPossition, String testID, String value, String min,
                      String max, String unit, int imgMode05Status) {
        this.o2SensorPossition = o2SensorPossition;
        this.testID = testID;
        this.value = value;
        this.min = min;
        this.max = max;
        this.unit = unit;
        this.imgMode05Status = imgMode05Status;
    }

    public String getO2SensorPossition() {
        return o2SensorPossition;
    }

    public String getTestID() {
        return testID;
    }

    public String getValue() {
        return value;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    public String getUnit() {
        return unit;
    }

    public int getImgMode05Status() {
        return imgMode05Status;
    }
}
