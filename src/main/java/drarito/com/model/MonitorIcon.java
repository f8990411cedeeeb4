/*
 * Holds one readiness row built by IMReadinessActivity: a label, the text of the second column (on
 * or off, a code count, the ignition type or the monitor kind) and two icons. The constructor
 * fixes every value and nothing changes them afterward.
 */
package drarito.com.model;

/**
 * One I/M readiness row, shown by AdapterMonitorIcon. Both icons are drawable resource ids; 0
 * leaves the image empty.
 */
public class MonitorIcon {
    private String nameMonitor;
    private String kindOfMonitor;
    private int imgCheckSupport;
    private int imgComplectStatus;

    public MonitorIcon(String nameMonitor, String kindOfMonitor, int imgCheckSupport,
                       int imgComplectStatus) {
        this.nameMonitor = nameMonitor;
        this.kindOfMonitor = kindOfMonitor;
        this.imgCheckSupport = imgCheckSupport;
        this.imgComplectStatus = imgComplectStatus;
    }

    public String getNameMonitor() {
        return nameMonitor;
    }

    public String getKindOfMonitor() {
        return kindOfMonitor;
    }

    public int getImgCheckSupport() {
        return imgCheckSupport;
    }

    public int getImgComplectStatus() {
        return imgComplectStatus;
    }
}
