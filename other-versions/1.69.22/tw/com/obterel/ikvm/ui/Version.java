/*
 * Exposes one version string as a shared interface constant.
 */
package tw.com.obterel.ikvm.ui;

public interface Version {

	/**
	 * Implicitly static final, so compiled callers may inline this value.
	 */
	public String KVM_ver	= "1.69.22";

}
