package unnamed;

/**
 * Receives the menu item that the user chose.
 */
public interface MenuHandler {
	void handleItem(MenuItem item);
}
