package tw.com.obterel.ikvm.ui;

/**
 * Constant-only interface. Implementing classes can use KVM_ver without qualification.
 */
public interface Version
{

	/**
	 * the version of iKVM, in the format "x.y.z"
	 */
	public static final String KVM_ver = "1.69.39";
}
