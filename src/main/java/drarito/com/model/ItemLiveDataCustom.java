package drarito.com.model;

/**
 * One freeze frame row: a name and its value already joined with its unit, shown by
 * AdapterLiveDataCustom.
 */
public class ItemLiveDataCustom {
    private String itemNameLD;
    private String itemValueUnit;

    /**
     * Fixed at construction. The value is empty on the no-freeze-frame message row.
     */
    public ItemLiveDataCustom(String itemNameLD, String itemValueUnit) {
        this.itemNameLD = itemNameLD;
        this.itemValueUnit = itemValueUnit;
    }

    public String getItemNameLD() {
        return itemNameLD;
    }

    public String getItemValueUnit() {
        return itemValueUnit;
    }
}
