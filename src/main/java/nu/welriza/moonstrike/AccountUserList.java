package nu.welriza.moonstrike;

/**
 * A user list chosen in the settings; it gets its own page on the main screen.
 */
public class AccountUserList {

	/**
	 * Read back with getInt, so it has to fit in an int.
	 */
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
