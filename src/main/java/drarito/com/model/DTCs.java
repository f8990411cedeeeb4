package drarito.com.model;

/**
 * One trouble code row: the SAE code, its definition from the database and its status.
 */
public class DTCs {
	/**
	 * All three stay null until their setter is called, so a row may lack a definition or status.
	 */
	private String dtcSAE;
	private String dtcDefinition;
	private String dtcStatus;

	public String getDtcSAE() {
		return dtcSAE;
	}

	public void setDtcSAE(String dtcSAE) {
		this.dtcSAE = dtcSAE;
	}

	public String getDtcDefinition() {
		return dtcDefinition;
	}

	public void setDtcDefinition(String dtcDefinition) {
		this.dtcDefinition = dtcDefinition;
	}

	public String getDtcStatus() {
		return dtcStatus;
	}

	public void setDtcStatus(String dtcStatus) {
		this.dtcStatus = dtcStatus;
	}
}
