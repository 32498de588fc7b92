/*
 * Carries two nullable flags; isStandalone reports true whenever umbrella is true, and otherwise
 * returns the stored standalone value, which may be null.
 */
package eu.bratavex.uoamonitorservice.dto;

public class ProfileOptions {
	protected Boolean umbrella;
	protected Boolean standalone;

	public Boolean isUmbrella() {
		return umbrella;
	}

	public void setUmbrella(Boolean umbrella) {
		this.umbrella = umbrella;
	}

	public Boolean isStandalone() {
		if (umbrella != null && umbrella) {
			return true;
		}
		return standalone;
	}

	public void setStandalone(Boolean standalone) {
		this.standalone = standalone;
	}
}
