/*
 * Holds the client version string as a shared interface constant.
 */
package tw.com.obterel.ikvm.ui;

public interface Version {
	public static final String KVM_ver		= "1.69.45";
}
