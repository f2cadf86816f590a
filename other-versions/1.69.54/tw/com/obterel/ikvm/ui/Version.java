package tw.com.obterel.ikvm.ui;

/**
 * This interface define the version.
 * 
 */
public interface Version {
	/**
	 * Compile-time constant, so referencing classes inline it; recompile them after changes.
	 */
	public final static String KVM_ver = "1.69.54";
}
