/*
 * Holds the viewer's version string as a shared constant.
 */
package tw.com.obterel.ikvm.ui;

public interface Version {
	public static final String KVM_ver = "1.69.52";
}
