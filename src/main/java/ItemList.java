/*
 * Draws a scrolling list of ListEntry rows five at a time and tracks the selection with three
 * linked indices: the selected item, the cursor row within the visible window (0 to 4), and the
 * first visible item. The navigation methods change these indices, and paint clamps the window so
 * it stays inside the list before drawing the highlight bar and rows. Methods that insert, remove
 * or reorder items reset all three indices to the top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ItemList {
	int selectedIndex = 0;// 当前选中元素的索引
	int cursorRow = 0;// 选中元素在可见区域中的行，最大为4，最小为0，用于定位选择条
	int firstVisible = 0;// 最上面可见的元素索引


	Vector items = new Vector(1, 1);
	/**
	 * The pixel y at which the list starts; paint offsets every row and the highlight bar from it.
	 */
	private int originY;
	boolean visible = true;// 当前是否可见
	boolean highlightSelection = true;

	public final int getOriginY() {
		return originY;
	}

	public final void setOriginY(int originY) {
		this.originY = originY;
	}

	/**
	 * Rows are 15 pixels tall with a 1-pixel margin, so each row takes 16 pixels, and lastRow 4
	 * means five rows are shown.
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		final int cellHeight = 15;
		final int margin = 1;
		final int cellXOffset = 1;
		int lastVisible;

		final int lastRow = 4;
		if (items.size() == 0) {
			firstVisible = cursorRow = selectedIndex = 0;
			return;
		}
		if (firstVisible < 0)
			firstVisible = 0;
		// With 3 items and firstVisible 0, lastVisible 4 exceeds 2, so lastVisible becomes 2 and
		// firstVisible becomes -2, which is clamped to 0. With 10 items and firstVisible 7, the
		// window becomes items 5 to 9.
		lastVisible = firstVisible + lastRow;
		if (lastVisible > items.size() - 1) {
			firstVisible = (lastVisible = items.size() - 1) - lastRow;

			if (firstVisible < 0)
				firstVisible = 0;
		}

		int cellYOffset = originY + margin;
		// With cursorRow 2 the bar starts at originY+33.
		int y = originY + margin + cursorRow * (cellHeight + margin);

		if (highlightSelection) {
			g.setColor(0x899bff);
			g.fillRect(margin, y, 126, cellHeight + margin);
		}
		cellYOffset = cellYOffset + margin;
		ListEntry sel = getSelected();
		// The selected flag is set only for the duration of this paint so the entry draws white
		// text, and it is cleared after the loop. sel cannot be null here because the list was
		// checked to be non-empty.
		if (highlightSelection) {
			sel.selected = true;
		}

		for (int i = firstVisible; i <= lastVisible; i++) {
			ListEntry current = (ListEntry) items.elementAt(i);
			current.paint(cellXOffset, cellYOffset, g);
			cellYOffset = cellYOffset + cellHeight + margin;
		}
		if (sel != null) {
			sel.selected = false;
		}
	}

	public final void appendAll(Vector vector) {
		items.ensureCapacity(vector.size() + items.size());
		for (int i = 0; i < vector.size(); i++) {
			items.addElement(vector.elementAt(i));
		}
	}

	public final void addFirst(ListEntry entry) {
		items.insertElementAt(entry, 0);
		selectedIndex = cursorRow = firstVisible = 0;
	}

	public final void append(ListEntry entry) {
		items.addElement(entry);
	}

	public final void moveUp() {
		if (selectedIndex > 0) {
			selectedIndex--;
		}
		if (cursorRow > 0) {
			cursorRow--;
			return;
		}
		// At the top row, scrolling up can make firstVisible negative; paint clamps it back to 0.
		if (cursorRow == 0)
			firstVisible--;
	}

	public final void moveDown() {
		if (selectedIndex < items.size() - 1) {
			selectedIndex++;
		}
		if (cursorRow < 4) {
			cursorRow++;
		} else if (cursorRow == 4)
			firstVisible++;
		// With fewer than five items, the cursor row snaps to the selected index so the bar never
		// passes the last item. For example, with 3 items at index 2, cursorRow would go to 3 and
		// is set back to 2.
		if ((items.size() < 5) && (selectedIndex == (items.size() - 1))) {
			cursorRow = selectedIndex;
		}
	}

	public final void pageDown() {
		if (items.size() < 5) {
			return;
		}
		// Jumps five items. If the window passes the last page, it is pinned there with the last
		// item selected; for example, 12 items with firstVisible 5 give firstVisible 7,
		// selectedIndex 11 and cursorRow 4.
		selectedIndex = selectedIndex + 5;
		firstVisible = firstVisible + 5;
		if (firstVisible > (items.size() - 5)) {
			firstVisible = items.size() - 5;
			selectedIndex = items.size() - 1;
			cursorRow = 4;
		}
	}

	public final void pageUp() {
		if (items.size() < 5) {
			return;
		}
		// Going back past the top returns to the start of the list.
		selectedIndex = selectedIndex - 5;
		firstVisible = firstVisible - 5;
		if (firstVisible < 0) {
			reset();
		}
	}

	public final void reset() {
		firstVisible = selectedIndex = cursorRow = 0;
	}

	/**
	 * With 8 items this selects index 7 on cursor row 4, with firstVisible 3.
	 */
	public final void selectLast() {
		selectedIndex = items.size() - 1;
		if (items.size() < 5) {
			cursorRow = selectedIndex;
			firstVisible = 0;
		} else {
			cursorRow = 4;
			firstVisible = items.size() - 5;
		}
	}

	public final ListEntry getSelected() {
		if (items.size() == 0) {
			return null;
		} else {
			return ((ListEntry) items.elementAt(this.selectedIndex));
		}
	}

	public final ListEntry removeLast() {
		// The list must not be empty, because lastElement throws otherwise.
		ListEntry last = (ListEntry) items.lastElement();
		items.removeElementAt(items.size() - 1);
		selectedIndex = cursorRow = firstVisible = 0;
		return last;
	}

	public final boolean remove(ListEntry entry) {
		// The indices are reset even if the entry is not found.
		selectedIndex = cursorRow = firstVisible = 0;
		return this.items.removeElement(entry);
	}

	public final void moveItem(ListEntry entry, int reposition) {
		int pos = items.indexOf(entry);
		if ((pos != -1) && (pos != reposition)) {
			items.removeElementAt(pos);
			// reposition is applied after the removal, so it is an index into the shortened list.
			items.insertElementAt(entry, reposition);
			selectedIndex = cursorRow = firstVisible = 0;
		}
	}

	public final int size() {
		return items.size();
	}

	public final boolean isAtEnd() {
		// An empty list counts as both at its end and at its start.
		if ((selectedIndex == size() - 1) || size() == 0) {
			return true;
		}
		return false;
	}

	public final boolean isAtStart() {
		if ((selectedIndex == 0) || size() == 0) {
			return true;
		}
		return false;

	}

}
