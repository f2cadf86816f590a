/*
 * Exposes one constant version string through an interface.
 */
package tw.com.obterel.ikvm.ui;

public interface Version 
{
	/**
	 * Interface fields are implicitly final, so this cannot be reassigned.
	 */
	public static String KVM_ver = "1.69.34";
}
