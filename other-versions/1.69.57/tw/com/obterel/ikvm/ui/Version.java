/*
 * Publishes a single version string as an interface constant.
 */
package tw.com.obterel.ikvm.ui;

public interface Version {
	/**
	 * Implementing classes can read KVM_ver unqualified.
	 */
	public final static String KVM_ver = "1.69.57";
}
