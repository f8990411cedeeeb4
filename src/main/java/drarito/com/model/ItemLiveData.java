package drarito.com.model;

/**
 * One live data row: a PID's name, its decoded value and its unit, shown by AdapterLiveData.
 */
public class ItemLiveData {
    private String itemNameLD;
    private String itemValue;
    private String itemUnit;

    /**
     * All three are fixed here. LiveDataActivity passes an empty value and unit for its no-data
     * row.
     */
    public ItemLiveData(String itemNameLD, String itemValue, String itemUnit) {
        this.itemNameLD = itemNameLD;
        this.itemValue = itemValue;
        this.itemUnit = itemUnit;
    }

    public String getItemNameLD() {
        return itemNameLD;
    }

    public String getItemValue() {
        return itemValue;
    }

    public String getItemUnit() {
        return itemUnit;
    }
}
