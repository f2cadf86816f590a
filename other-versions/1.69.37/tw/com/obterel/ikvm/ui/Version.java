/*
 * Holds the client version string as an implicitly public static constant.
 */
package tw.com.obterel.ikvm.ui;

public interface Version
{
  static final String KVM_ver = "1.69.37";
}
