import java.util.Vector;

/**
 * The pager's list of entries; null entries are allowed. It is created while InventoryPager's
 * static initialiser runs, so the constructor only stores the owner.
 */
public final class ItemList {
	/**
	 * Stored only; nothing here calls back into the pager.
	 */
	private final InventoryPager owner;
	private final Vector entries = new Vector();

	public ItemList(InventoryPager owner) {
		this.owner = owner;
	}

	public void clear() {
		entries.removeAllElements();
	}

	public void add(Object o) {
		entries.addElement(o);
	}

	/**
	 * Shifts later entries up; the index may be from 0 to size().
	 */
	public void insert(Object o, int index) {
		entries.insertElementAt(o, index);
	}

	/**
	 * Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
	 */
	public Object get(int index) {
		return entries.elementAt(index);
	}

	public int size() {
		return entries.size();
	}
}
