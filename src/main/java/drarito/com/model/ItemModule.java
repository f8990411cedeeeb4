package drarito.com.model;

/**
 * One row of a module list: a drawable resource id, a short name and a full name.
 */
public class ItemModule {
	/**
	 * Drawable resource id; stays 0 until setHinhModule is called.
	 */
	private int hinhModule;
	private String nameModule;
	private String nameModuleFull;

	public int getHinhModule() {
		return hinhModule;
	}

	public void setHinhModule(int hinhModule) {
		this.hinhModule = hinhModule;
	}

	public String getNameModule() {
		return nameModule;
	}

	public void setNameModule(String nameModule) {
		this.nameModule = nameModule;
	}

	public String getNameModuleFull() {
		return nameModuleFull;
	}

	public void setNameModuleFull(String nameModuleFull) {
		this.nameModuleFull = nameModuleFull;
	}
}
