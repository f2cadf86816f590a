package tw.com.obterel.bean;

/**
 * Login account and launch language; the native library reads it through getters.
 */
public class UserInfo {
	private String userName;
	private String password;
	private String language = "ENG";

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
