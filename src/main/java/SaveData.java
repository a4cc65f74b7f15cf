/*
 * Runs the game's in-game menus and a shared popup dialog for a MIDP (lcdui) game on a 240x320
 * screen, all through static state. open(), update() and drawPopup() run the popup: it grows to a
 * size picked by its kind and then reports the player's choice in result. pushMenu() and popMenu()
 * keep a stack of menu ids, and pushMenu() resets each screen's state when it becomes current.
 * updateMenu() handles input for the top menu only, while drawMenu() paints every menu on the
 * stack from bottom to top. Sub-dialogs such as the save and skill messages set a flag, call
 * open(), and clear the flag once update() has set a result above 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveData {

	/**
	 * Shared inventory pager bound in the static initializer; the equipment, upgrade and shop
	 * screens each switch it to their own category through setCategory before reading items from
	 * it.
	 */
	private static InventoryPager bag;

	/**
	 * Labels of the equipment screen's three tabs; their count becomes the tab cursor's entry
	 * count.
	 */
	private static String[] tabNames;

	/**
	 * The tab row's cursor. Like the other three-byte cursors used with setCursor and navigate,
	 * [0] is the selected entry, [1] the number of entries and [2] the axis (0 = left/right keys,
	 * 1 = up/down keys).
	 */
	private static byte[] tabSel;
	/**
	 * Tab value seen on the previous pass of equipment mode 1, so the bag category is only
	 * switched when the tab actually changes; clearSelection resets it to 0.
	 */
	private static byte lastSelection;

	/**
	 * Set by open() and cleared by update() once the player picks a popup choice.
	 */
	public static boolean active;

	/**
	 * Current popup size, grown by update() toward targetWidth and targetHeight; drawPopup shows
	 * the text only when both have reached the target.
	 */
	private static int width;
	private static int height;
	/**
	 * Popup outcome: 0 while open, 1 for the left choice, 2 for the right choice, 3 for the
	 * alternative confirm keys. Sub-dialogs treat any value above 0 as closed.
	 */
	private static int result;

	/**
	 * Final popup size, picked in open() from kind. For a kind outside 0, 1, 3 and 4 the previous
	 * target stays in place.
	 */
	private static int targetWidth;
	private static int targetHeight;

	/**
	 * Popup body text. A null leftText or rightText hides that label and disables its key in
	 * update().
	 */
	private static String title;
	private static String leftText;
	private static String rightText;

	/**
	 * Vertical scroll of the popup body. It stays at 0 or below and moves one line (FONT_HEIGHT +
	 * 2) at a time.
	 */
	private static int scrollOffset;
	/**
	 * Height of the popup text reported by the last drawPopup; update() compares it with the
	 * visible area to allow scrolling.
	 */
	private static int contentHeight;
	/**
	 * Popup layout: 0 is a four-line message box, 1 and 4 are 210x145, and 3 is near full screen.
	 * Kind 4 draws uncoloured text, and kind 3 moves the title down and ignores the result-3 keys.
	 */
	private static int kind;

	/**
	 * State of a second grow animation used through setTargetSize and animateSize. offsetX and
	 * offsetY keep the current box centred on the 240x320 screen.
	 */
	public static int offsetX;
	public static int offsetY;
	public static int curWidth;
	public static int curHeight;
	public static int fullWidth;
	public static int fullHeight;

	/**
	 * Menu just below the top of the stack, or -1 when the stack holds one entry.
	 */
	private static int prevMenu;
	/**
	 * Menu id on top of the stack; updateMenu dispatches on it, and it is -1 once the stack is
	 * empty.
	 */
	private static int currentMenu;

	/**
	 * Menu ids in push order, with capacity 15; stackTop indexes the top and is -1 when empty.
	 */
	private static int[] menuStack;
	private static int stackTop;
	private static Hero2 player;
	/**
	 * Scratch rectangle (x, y, width, height) reused by the drawing code for MotionTables parts.
	 */
	private static short[] rect;

	/**
	 * Cycles 0 to 6, advancing once per updateMenu call.
	 */
	private static int frame;
	/**
	 * Hero stat values as strings, filled by loadLabels when menu 3 or 5 is pushed; index 5 holds
	 * vars[11], the gold.
	 */
	private static String[] labels;

	/**
	 * Animation state for the status portrait; advanceFrame updates it and [0] is the frame drawn.
	 */
	private static short[] portraitAnim;
	/**
	 * Two-option action menu in the equipment screen: actionIndex 0 uses or equips the item, 1
	 * opens the quantity prompt that sells it.
	 */
	private static boolean actionMenuOpen;
	private static int actionIndex;

	/**
	 * Sell quantity, kept between 1 and the current item's level, which serves as its stack count.
	 */
	private static boolean quantityOpen;
	private static int quantity;
	/**
	 * Unequip confirmation on the equipped-slot row; confirmText is its message.
	 */
	private static boolean confirmOpen;
	private static String confirmText;
	private static boolean levelLowOpen;

	/**
	 * Per-stat change that the highlighted equipment would cause, from getItemDelta; menu 5
	 * appends it to the stat labels, and it is zeroed whenever no equipment is highlighted.
	 */
	private static short statBonus[];

	/**
	 * Focus inside the equipment screen: 0 the six equipped slots, 1 the tab row, 2 the bag items.
	 */
	private static byte mode;
	/**
	 * Cursor over the six equipped slots, which map to hero vars[25] to vars[30].
	 */
	private static byte[] slotSel;
	private static boolean unusableOpen;
	private static String unusableText;

	/**
	 * Cursor over the four upgrade slots. upgradeSlots holds the item code placed in each slot, or
	 * -1 when empty: slot 1 holds a weapon code from the items table, and the others hold material
	 * codes from buffs.
	 */
	private static byte[] upgradeSel;
	private static short[] upgradeSlots;
	/**
	 * 0 while choosing an upgrade slot, 2 while picking an item from the bag for it.
	 */
	private static byte upgradeStep;
	/**
	 * Skill-screen message flags; while any is set, input waits for the popup result.
	 */
	private static boolean notEnoughPoints;
	private static boolean skillMaxed;
	/**
	 * Upgrade flow flags: the confirm box, the wrong-material box, and the confirmed upgrade whose
	 * animation drawUpgrade plays before applying it.
	 */
	private static boolean upgradeConfirmOpen;
	private static boolean materialMissing;
	private static boolean upgradeDone;
	private static boolean skillUpgradedOpen;
	/**
	 * One entry per world-map cell; drawMap draws a cell only when its entry is 0 or above.
	 */
	public static byte[] unlockFlags;

	/**
	 * Skill cursor: two entries moved with the up/down keys. skillIndex copies its selection each
	 * pass.
	 */
	private static byte[] skillSel;
	private static int skillIndex;
	/**
	 * Points invested per confirm. It grows by one each pass while the confirm key is held.
	 */
	private static int investAmount;
	private static boolean skillNotLearnedOpen;
	/**
	 * Quest-list tab cursor: 0 lists active quests, 1 lists completed ones.
	 */
	private static byte[] subSel;
	/**
	 * Each row is {title with status suffix, description}; the title is listed and the description
	 * fills the detail view.
	 */
	private static String[][] listEntries;
	/**
	 * Nine-byte pager: [0] row in the window, [1] page, [2] page count, [3] page size (5), [4]
	 * items on the last page, [5] and [6] fixed at -1 and 2, [7] row height, [8] window offset
	 * inside the page.
	 */
	private static byte[] listPager;
	private static boolean detailOpen;

	/**
	 * Entry shown in the quest detail view, taken from selectedIndex when it opened.
	 */
	private static int detailIndex;
	/**
	 * Main menu cursor over six entries; up and down move it by two, left and right by one.
	 */
	private static byte[] menu9Sel;
	private static String[] menuNames;
	/**
	 * Main menu entry last selected, passed to drawPart so the motion highlights it.
	 */
	private static int chosenOption;
	/**
	 * Phases of the main menu's open and close motions; input waits while either is running.
	 */
	private static boolean menuOpening;
	private static boolean menuClosing;
	/**
	 * Names of the teleport destinations, listed in order for map ids 36 upward.
	 */
	private static String[] mapNames;
	/**
	 * Teleport cursor; mapCount is the number of reachable destinations, from 0 to 5.
	 */
	private static byte[] mapSel;
	private static byte mapCount;
	private static byte filter;
	/**
	 * 0 sells from the items table, 1 from buffs; it picks the bag category, the icon base and
	 * whether buying adds an item or a buff.
	 */
	private static byte shopMode;
	/**
	 * Shop buy prompt and the not-enough-gold message; quantityChoice is the amount, from 1 to
	 * 999.
	 */
	private static boolean quantityPromptOpen;
	private static boolean insufficientGoldOpen;
	private static String goldShortText;
	private static int quantityChoice;
	/**
	 * Load-screen messages for an empty slot and a failed load.
	 */
	private static boolean saveEmptyOpen;
	private static boolean loadErrorOpen;
	public static Image image;
	/**
	 * Save-screen messages: overwrite question, error and success.
	 */
	private static boolean overwriteOpen;
	private static boolean saveErrorOpen;
	private static boolean saveFlag;
	private static boolean saveDoneOpen;
	/**
	 * Selected save slot, 0 or 1; World is given the slot number plus 1.
	 */
	private static int saveSlotSel;
	private static String[] slotLabels;
	public static boolean inputLocked;

	/**
	 * Sets the pager to row 0 on page 0 with pages of 5, whatever itemsPerPage holds. For example,
	 * 12 items give 3 pages with 2 on the last, 10 items give 2 pages with 5 on the last, and 0
	 * items give 0 pages.
	 */
	private static void initPager(byte[] pager, int totalItems, int itemsPerPage, byte padding, byte menuId, int rowHeight) {
		pager[0] = 0;
		pager[1] = 0;
		pager[7] = (byte) rowHeight;
		byte totalPages = (byte) (totalItems / 5);
		if (totalItems % 5 != 0) {
			totalPages++;
		}
		pager[2] = totalPages;
		pager[3] = 5;

		// An exact multiple of 5 has a full last page rather than 0 items on it.
		byte lastPageItems = (byte) (totalItems % 5);
		if (totalItems != 0 && totalItems % 5 == 0) {
			lastPageItems = pager[3];
		}
		pager[4] = lastPageItems;
		pager[5] = -1;
		pager[6] = 2;
		pager[8] = 0;
	}

	/**
	 * Rebuilds the item count from the page fields: 3 pages with 2 on the last gives (3 - 1) * 5 +
	 * 2 = 12.
	 */
	private static int itemCount(byte[] pager) {
		if (pager[2] == 0) return 0;
		return (pager[2] - 1) * pager[3] + pager[4];
	}

	/**
	 * Page size, except on the last page, where it is the remainder kept in [4].
	 */
	private static byte itemsOnPage(byte[] pager) {
		if (pager[2] == 0) return 0;
		if (pager[1] == pager[2] - 1) return pager[4];
		return pager[3];
	}

	/**
	 * Absolute list index of the cursor: page 1, offset 0, row 3 gives 1 * 5 + 0 + 3 = 8.
	 */
	private static byte selectedIndex(byte[] pager) {
		return (byte) (pager[1] * pager[3] + pager[8] + pager[0]);
	}

	/**
	 * Absolute index of the window's first row, used by drawList to pick entries.
	 */
	private static byte pageOffset(byte[] pager) {
		return (byte) (pager[1] * pager[3] + pager[8]);
	}

	/**
	 * Puts the cursor on entry 0 with the given entry count and axis.
	 */
	private static void setCursor(byte[] cursor, int count, int axis) {
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) axis;
	}

	/**
	 * Also resets lastSelection, so the equipment tab logic sees tab 0 as already applied.
	 */
	private static void clearSelection(byte[] cursor) {
		cursor[0] = 0;
		lastSelection = 0;
	}

	// Returns -1 on confirm, -2 on cancel, -4 to -7 for the direction moved, -3 otherwise.
	private static int navigate(byte[] cursor) {
		int outcome = -3;

		if ((cursor[2] == 0) && Input.isPressed(4) || ((cursor[2] == 1) && Input.isPressed(1))) {
			// Steps back one entry, wrapping to the last: with 3 entries, 0 becomes 2.
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
			if (cursor[2] == 0)
				outcome = -7;
			if (cursor[2] == 1)
				outcome = -4;
		}

		if ((cursor[2] == 0) && Input.isPressed(8) || ((cursor[2] == 1) && Input.isPressed(2))) {
			// Steps forward one entry, wrapping to the first: with 3 entries, 2 becomes 0.
			cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
			if (cursor[2] == 0)
				outcome = -6;
			if (cursor[2] == 1)
				outcome = -5;
		}

		// Checked after movement, so confirm or cancel pressed on the same pass overrides the
		// direction code.
		if (Input.isPressed(20480)) {
			outcome = -1;
		} else if (Input.isPressed(8192) || Input.isPressed(32768)) {
			outcome = -2;
		}
		return outcome;
	}

	/**
	 * Starts a popup at zero size with no scroll. Its width and height then grow in update() to
	 * the target that kind selects here.
	 */
	public static void open(String title, String leftText, String rightText, int kind) {
		SaveData.title = title;
		SaveData.leftText = leftText;
		SaveData.rightText = rightText;

		// An empty-string literal hides the label like null. The test compares references (==), so
		// it matches the "" literal that callers such as the skill screen pass.
		if (leftText == "") SaveData.leftText = null;
		if (rightText == "") SaveData.rightText = null;

		width = 0;
		height = 0;
		result = 0;
		active = true;
		scrollOffset = 0;
		SaveData.kind = kind;

		switch (kind) {
		case 1:
		case 4:
			targetWidth = 210;
			targetHeight = 145;
			break;
		case 0:
			targetWidth = 210;
			// Four text lines plus 3 px: the addition binds before the shift, so with FONT_HEIGHT
			// 16 this is (18 << 2) + 3 = 75.
			targetHeight = (UiText.FONT_HEIGHT + 2 << 2) + 3;
			break;
		case 3:
			targetWidth = 238;
			targetHeight = 318;
			break;
		}

		short[] bounds = new short[]{
				(short) (240 - targetWidth >> 1),
				(short) ((320 + targetHeight >> 1) - UiText.FONT_HEIGHT),
				(short) (UiText.CHAR_WIDTH << 2),
				320
		};

		short[] bounds2 = new short[]{
				(short) ((240 + targetWidth >> 1) - (UiText.CHAR_WIDTH << 2)),
				(short) ((320 + targetHeight >> 1) - UiText.FONT_HEIGHT),
				(short) (UiText.CHAR_WIDTH << 2),
				320
		};
	}

	/**
	 * Draws a three-line frame centred on the 240x320 screen at the current size, and the text
	 * only once the full size is reached.
	 */
	public static void drawPopup(Graphics graphics) {
		int left = (240 - width) / 2;
		int top = (320 - height) / 2;

		MathUtil.fillPanel(graphics, left + 3, top + 3, width - 4, height - 4, 7400946);
		drawRectColor(graphics, left, top, width, height, 2303268);
		drawRectColor(graphics, left + 1, top + 1, width - 2, height - 2, 9496760);
		drawRectColor(graphics, left + 2, top + 2, width - 4, height - 4, 1341075);

		if (width < targetWidth || height < targetHeight)
			return;

		graphics.setColor(15132164);

		if (title != null) {
			int titleOffset = 0;
			// Kind 3 shifts the body down 12 px. The body height always leaves 22 px at the bottom
			// for the choice labels.
			if (kind == 3) titleOffset += 12;
			if (kind == 4) {
				contentHeight = MathUtil.drawScrollText(graphics, title, scrollOffset, left + 3, top + titleOffset + 5,
						width - 8, height - 22 - titleOffset, 20);
			} else {
				contentHeight = MathUtil.drawScrollTextColored(graphics, title, scrollOffset, left + 3, top + titleOffset + 5,
						width - 8, height - 22 - titleOffset, 17, 6961408, 16777215);
			}
		}

		if (leftText != null) {
			// Anchors 36 and 40 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in
			// the bottom corners.
			MathUtil.drawOutlinedText(graphics, leftText, left + 4, top + height - 2, 36, 16777215, 0);
		}
		if (rightText != null) {
			MathUtil.drawOutlinedText(graphics, rightText, left + width - 4, top + height - 2, 40, 16777215, 0);
		}
	}

	/**
	 * Each call first grows the popup by 50 px per axis, clamped, clearing input so no key acts
	 * mid-animation. A 210x145 target takes five calls (50, 100, 150, 200, 210 wide). After that
	 * it checks the choice keys and then the scroll keys.
	 */
	public static void update() {
		if (width < targetWidth || height < targetHeight) {
			width += 50;
			if (width > targetWidth) width = targetWidth;
			height += 50;
			if (height > targetHeight) height = targetHeight;
			Input.clear();
			return;
		}

		if (Input.isPressed(4096) && leftText != null) {
			result = 1;
			active = false;
			Input.clear();
			return;
		}

		if (Input.isPressed(8192) && rightText != null) {
			result = 2;
			active = false;
			Input.clear();
			return;
		}

		// These keys choose like the left label (result 3) but do nothing in a kind 3 popup.
		if ((Input.isPressed(128) || Input.isPressed(16384)) && leftText != null) {
			if (kind == 3) return;
			result = 3;
			active = false;
			Input.clear();
			return;
		}

		if (Input.isPressed(1)) {
			// Scrolls up one line only when the text overflows, and snaps back to 0 instead of
			// going positive.
			if (contentHeight >= height - 22 && (scrollOffset += UiText.FONT_HEIGHT + 2) > 0) {
				scrollOffset = 0;
			}
			return;
		}

		// Scrolls down while text remains below the window: with height 145 the view is 123 px, so
		// content 200 at offset -72 (72 + 123 = 195 < 200) moves once more to -90.
		if (Input.isPressed(2) && contentHeight >= height - 22 &&
				Math.abs(scrollOffset) + (height - 22) < contentHeight) {
			scrollOffset -= UiText.FONT_HEIGHT + 2;
		}
	}

	/**
	 * Resets the second grow animation to zero size, with a full size of 192 wide and the given
	 * height.
	 */
	public static void setTargetSize(int width, int height) {
		fullWidth = 192;
		fullHeight = height;
		offsetX = 0;
		offsetY = 0;
		curWidth = 0;
		curHeight = 0;
	}

	/**
	 * Grows the box by 60 px per axis per call, clamped, and recentres it. Toward 192x150 it
	 * returns true four times (widths 60, 120, 180, 192) and false afterwards.
	 */
	public static boolean animateSize() {
		if (curWidth >= fullWidth && curHeight >= fullHeight)
			return false;

		curWidth += 60;
		curHeight += 60;

		if (curWidth > fullWidth) curWidth = fullWidth;
		if (curHeight > fullHeight) curHeight = fullHeight;

		offsetX = (240 - curWidth) / 2;
		offsetY = (320 - curHeight) / 2;
		return true;
	}

	public static boolean isFullySized() {
		if (curWidth == fullWidth && curHeight == fullHeight) return true;
		return false;
	}

	public static void setPlayer(Hero2 hero) {
		player = hero;
	}

	/**
	 * Handles one pass of input for the menu on top of the stack. Each screen returns to the main
	 * menu (9) with popMenu followed by pushMenu(9).
	 */
	public static void updateMenu() {
		if (++frame > 6) frame = 0;

		switch (currentMenu) {
		case 0:
		case 1:
		case 2:
			// Menus 0 to 2 take no input here.
			return;
		case 3:
			if (Input.isPressed(8192)) {
				popMenu();
				pushMenu(9);
			}
			return;
		case 5:
			// Open dialogs are checked before the screen itself in this order: unequip confirm,
			// unusable, level too low, quantity, action menu. Only when none is open do the mode
			// keys run.
			if (confirmOpen) {
				if (Input.isPressed(20480)) {
					// Equipped slots store an item key in vars[25..30], with -1 for empty. The
					// items table is keyed by that number written as a decimal string.
					Item item = (Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[25 + slotSel[0]]).append("").toString());
					World.hero.unequipItem(item);
					bag.refresh();
					confirmOpen = false;
				}
				if (Input.isPressed(8192)) confirmOpen = false;
			} else if (unusableOpen) {
				if (Input.isPressed(8192)) unusableOpen = false;
			} else if (levelLowOpen) {
				if (Input.isPressed(8192)) levelLowOpen = false;
			} else if (quantityOpen) {
				// Keeps the quantity between 1 and the stack count held in the item's level.
				if (Input.isPressed(4)) {
					if (quantity > 1) quantity--;
					else quantity = 1;
				} else if (Input.isPressed(8)) {
					if (quantity < bag.getCurrent().getLevel()) quantity++;
					else quantity = bag.getCurrent().getLevel();
				} else if (Input.isPressed(20480)) {
					// Tab 0 takes the items from the item table and other tabs from buffs. Either
					// way the hero gets half the buy price per unit, rounded down: 3 units at 25
					// gives 37.
					if (tabSel[0] == 0) {
						player.removeItemCount(bag.getCurrent(), quantity);
					} else {
						player.reduceBuffBy(bag.getCurrent(), quantity);
					}
					player.addGold(quantity * bag.getCurrent().getBuyPrice() / 2);
					quantityOpen = false;
					bag.refresh();
				} else if (Input.isPressed(8192)) {
					quantityOpen = false;
				}
			} else if (actionMenuOpen) {
				if (Input.isPressed(1) || Input.isPressed(2)) {
					// Either vertical key toggles between the two options.
					actionIndex = actionIndex == 0 ? 1 : 0;
				}
				if (Input.isPressed(20480)) {
					switch (actionIndex) {
					case 0:
						actionMenuOpen = false;
						if (tabSel[0] == 0) {
							// equipItem() returning false shows the level-too-low message. A kind 4
							// entry outside the equipment tab cannot be used.
							if (!World.hero.equipItem(bag.getCurrent())) levelLowOpen = true;
						} else if (bag.getCurrent().getKind() == 4) {
							unusableOpen = true;
						} else {
							World.hero.removeBuff(bag.getCurrent());
						}
						bag.refresh();
						break;
					case 1:
						actionMenuOpen = false;
						quantityOpen = true;
						quantity = 1;
						break;
					}
				}
				if (Input.isPressed(8192)) actionMenuOpen = false;
			} else {
				switch (mode) {
				case 0:
					// Confirm on a filled slot asks to unequip; an empty slot (-1) ignores it.
					if (Input.isPressed(20480) && World.hero.vars[25 + slotSel[0]] != -1) {
						confirmOpen = true;
						Input.clear();
						break;
					}
					// Only slots 4 and 5 lead down to the tab row.
					if (Input.isPressed(2) && (slotSel[0] == 5 || slotSel[0] == 4)) {
						mode = 1;
						Input.clear();
						break;
					}
					navigate(slotSel);
					break;
				case 1:
					if (Input.isPressed(1)) {
						mode = 0;
						// Leaving the tabs upward lands on the last equipped slot.
						slotSel[0] = (byte) (slotSel[1] - 1);
						Input.clear();
						break;
					}
					if (Input.isPressed(2)) {
						mode = 2;
						bag.clampScroll(0);
						Input.clear();
						break;
					}

					navigate(tabSel);

					byte selection;
					// Tabs 0, 1 and 2 switch the bag to categories 6, 5 and 8.
					if ((selection = tabSel[0]) != lastSelection) {
						lastSelection = selection;
						switch (selection) {
						case 0:
							bag.setCategory(6, true);
							break;
						case 1:
							bag.setCategory(5, true);
							break;
						case 2:
							bag.setCategory(8, true);
							break;
						}
						Input.clear();
					}
					break;
				case 2:
					if (bag.getSize() > 0) {
						// Moving up from an absolute index below 6 returns focus to the tab row.
						if (Input.isPressed(1) && bag.getAbsoluteIndex() < 6) {
							mode = 1;
							Input.clear();
							break;
						}

						bag.moveCursor();
						Item item = bag.getCurrent();

						if (Input.isPressed(20480) && item != null) {
							Input.clear();
							// A kind 1 item on tab 1 shows the unusable message instead of the
							// action menu.
							if (tabSel[0] == 1 && item.getKind() == 1) {
								unusableOpen = true;
								break;
							}
							actionMenuOpen = true;
							actionIndex = 0;
						}
					} else {
						// An empty bag sends focus back to the tab row.
						mode = 1;
						Input.clear();
					}
					break;
				}

				// The stat preview is only computed for the equipment tab while an item is
				// highlighted in the bag.
				if (mode == 2 && tabSel[0] == 0 && bag.getCurrent() != null) {
					statBonus = World.hero.getItemDelta(bag.getCurrent());
				} else {
					clearStatBonus();
				}

				// Cancel from any mode, with no dialog open, returns to the main menu.
				if (Input.isPressed(8192)) {
					popMenu();
					pushMenu(9);
				}
			}
			return;
		case 7:
			// A result above 0 from the popup clears all four skill message flags together.
			if (notEnoughPoints || skillMaxed || skillUpgradedOpen || skillNotLearnedOpen) {
				if (result > 0) {
					notEnoughPoints = false;
					skillMaxed = false;
					skillUpgradedOpen = false;
					skillNotLearnedOpen = false;
				}
				return;
			}

			// While the confirm key is held the amount grows by one each pass; otherwise it is
			// reset to 2, so a long hold invests faster and faster.
			if (Input.isHeld(20480)) {
				investAmount++;
			} else {
				investAmount = 2;
			}

			int direction = navigate(skillSel);
			skillIndex = skillSel[0];

			// Invests on a confirm press and again on every pass the key stays held.
			if (direction == -1 || Input.isHeld(20480)) {
				switch (skillIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (!Skills.isUnlocked(skillIndex)) {
						skillNotLearnedOpen = true;
						open("\u6280\u80fd\u8fd8\u672a\u5b66\u4e60", "\u786e\u5b9a", "", 0);
						return;
					}
					if (Skills.isMaxed(skillIndex)) {
						skillMaxed = true;
						open("\u5df2\u7ecf\u5230\u8fbe\u6280\u80fd\u4e0a\u9650", "\u786e\u5b9a", "", 0);
						return;
					}

					int expNow = player.getExp();
					// A request larger than the pool invests everything left and empties
					// vars[24]. Otherwise the request is deducted from vars[24].
					int diff = expNow - investAmount;

					int points;
					if (diff < 0) {
						points = expNow;
						player.vars[24] = 0;
					} else {
						points = investAmount;
						player.vars[24] = diff;
					}

					// If the pool fell short, the message opens but the remaining points are still
					// invested: a pool of 5 against a request of 8 invests 5 and leaves 0.
					if (investAmount != points) {
						investAmount = points;
						notEnoughPoints = true;
						open("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9", "\u786e\u5b9a", "", 0);
					}

					// vars[51 + i] holds skill i's progress toward the level cost from parameter
					// 11.
					player.vars[51 + skillIndex] += investAmount;
					int total = player.vars[51 + skillIndex];
					int cost = Skills.getParam(skillIndex, 11);

					// Points beyond the cost are refunded and the progress restarts at 0. With
					// progress 18, an investment of 3 and a cost of 20, 1 point returns.
					if (total >= cost) {
						player.addExp(total - cost);
						player.vars[51 + skillIndex] = 0;
						Skills.levelUp((byte) skillIndex);
						skillUpgradedOpen = true;
						open("\u6280\u80fd\u63d0\u5347\u4e00\u7ea7", "\u786e\u5b9a", "", 0);
					}
					return;
				default:
					return;
				}
			} else if (direction == -2) {
				popMenu();
				pushMenu(9);
				Input.clear();
			}

			return;
		case 8:
			// The detail view only listens for the close key.
			if (detailOpen) {
				if (Input.isPressed(8192)) detailOpen = false;
				break;
			}

			direction = navigate(subSel);
			// Left or right switches the quest tab and rebuilds the list.
			if (direction == -7 || direction == -6) {
				buildList();
			} else if (direction == -2) {
				popMenu();
				World.setState((byte) 4);
				Input.clear();
				break;
			}

			// Paged list movement, wrapping at both ends.
			byte[] list = listPager;
			// Down: on the window's last line, the offset [8] scrolls, and once it is at the end
			// too the page advances. Passing the last item in any of these paths resets row,
			// offset and page to the start.
			if (Input.isPressed(2)) {
				if (list[2] > 0) {
					if (list[0] > itemsOnPage(list) - 2) {
						if (list[8] > itemsOnPage(list) - 2) {
							list[8] = 0;
							list[1]++;
							if (selectedIndex(list) >= itemCount(list)) {
								list[0] = 0;
								list[8] = 0;
								list[1] = 0;
							}
						} else if (list[2] != 1 && selectedIndex(list) < itemCount(list) - 1) {
							list[8]++;
						} else {
							list[0] = 0;
							list[8] = 0;
							list[1] = 0;
						}
					} else if (selectedIndex(list) >= itemCount(list) - 1) {
						list[0] = 0;
						list[8] = 0;
						list[1] = 0;
					} else {
						list[0]++;
					}
					direction = -5;
				} else {
					direction = -3;
				}
			} else if (Input.isPressed(1)) {
				// Up: at row 0 with offset 0 the page goes back. Going back before page 0 wraps to
				// the final part of the list, and a one-page list wraps to its last row.
				if (list[2] > 0) {
					if (list[0] <= 0) {
						if (list[8] <= 0) {
							list[1]--;
							if (list[1] < 0) {
								if (list[2] == 1) {
									list[1] = (byte) (list[2] - 1);
									list[0] = (byte) (itemsOnPage(list) - 1);
									list[8] = 0;
								} else {
									list[1] = (byte) (list[2] - 2);
									list[0] = (byte) (itemsOnPage(list) - 1);
									list[8] = list[4];
								}
							} else {
								list[8] = (byte) (itemsOnPage(list) - 1);
							}
						} else {
							list[8]--;
						}
					} else {
						list[0]--;
					}
					direction = -4;
				} else {
					direction = -3;
				}
			} else if (Input.isPressed(20480)) {
				direction = -1;
			} else if (Input.isPressed(8192) || Input.isPressed(32768)) {
				direction = -2;
			} else {
				direction = -3;
			}

			// Confirm opens the detail view only when the list has entries.
			if (direction == -1 && itemCount(listPager) > 0) {
				detailIndex = selectedIndex(listPager);
				detailOpen = true;
			}
			return;
		case 9:
			// Input is ignored until drawMenu clears menuOpening, which happens when the menu's
			// opening animation has finished.
			if (!menuOpening) {
				// Cancel starts the closing motion; the menu pops and the game returns to state 4
				// once motion 13 part 3 has finished.
				if (menuClosing) {
					if (MotionTables.isFinished(13, 3)) {
						menuClosing = false;
						popMenu();
						World.setState((byte) 4);
						Input.clear();
					}
					break;
				}

				// Moves through the menu entries by one or by two, wrapping around.
				byte[] sel = menu9Sel;
				direction = -3;
				if (Input.isPressed(4)) {
					sel[0] = --sel[0] < 0 ? (byte) (sel[1] - 1) : sel[0];
					direction = -7;
				} else if (Input.isPressed(1)) {
					// Up moves back two entries with wrap: with 6 entries, 1 becomes 1 + 6 - 2 = 5
					// and 3 becomes 1.
					sel[0] = sel[0] - 2 < 0 ? (byte) (sel[0] + sel[1] - 2) : (byte) (sel[0] - 2);
					direction = -4;
				} else if (Input.isPressed(8)) {
					sel[0] = ++sel[0] > sel[1] - 1 ? (byte) 0 : sel[0];
					direction = -6;
				} else if (Input.isPressed(2)) {
					// Down moves forward two entries with wrap: with 6 entries, 5 becomes 5 + 2 -
					// 6 = 1.
					sel[0] = sel[0] + 2 > sel[1] - 1 ? (byte) (sel[0] + 2 - sel[1]) : (byte) (sel[0] + 2);
					direction = -5;
				}
				if (Input.isPressed(20480)) {
					direction = -1;
				} else if (Input.isPressed(8192) || Input.isPressed(32768)) {
					direction = -2;
				}

				chosenOption = menu9Sel[0];
				if (direction == -1) {
					// Entries open status (3), equipment (5), upgrade (15), skills (7), game state
					// 7, and map (11). The main menu is popped first, so it is not left under the
					// new screen.
					switch (chosenOption) {
					case 0:
						popMenu();
						pushMenu(3);
						break;
					case 1:
						popMenu();
						pushMenu(5);
						break;
					case 2:
						popMenu();
						pushMenu(15);
						break;
					case 3:
						popMenu();
						pushMenu(7);
						break;
					case 4:
						popMenu();
						World.setState((byte) 7);
						break;
					case 5:
						popMenu();
						pushMenu(11);
						break;
					}
					Input.clear();
					break;
				}
				if (direction == -2) {
					menuClosing = true;
				}
			}
			return;
		case 11:
			if (Input.isPressed(8192)) {
				popMenu();
				pushMenu(9);
				Input.clear();
			}
			return;
		case 12:
			updateShop();
			return;
		case 13:
			if (saveEmptyOpen) {
				if (result > 0) saveEmptyOpen = false;
			} else if (loadErrorOpen) {
				if (result > 0) loadErrorOpen = false;
			} else if (Input.isPressed(20480)) {
				// Only a used slot is loaded; an empty one opens a message instead.
				if (World.slotUsed[saveSlotSel]) {
					// The current map id is kept before loading so it can become prevMapId, unless
					// the menu was opened from state 2.
					int savedMapId = World.mapId;
					if (!World.loadGame("smarpg_Name", saveSlotSel + 1)) {
						loadErrorOpen = true;
						open("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
					} else {
						if (World.lastState != 2)
							World.prevMapId = savedMapId;
						popMenu();
						World.resumeGame();
					}
				} else {
					saveEmptyOpen = true;
					open("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
				}
				Input.clear();
			} else if (Input.isPressed(8192)) {
				popMenu();
				World.setState(World.lastState);
				Input.clear();
			} else if (Input.isPressed(2)) {
				// Down picks slot 1 and up slot 0; the MathUtil scroll is reset so the newly
				// selected label scrolls from its start.
				saveSlotSel = 1;
				Input.clear();
				MathUtil.scrollY = 0;
				MathUtil.scrollX = 0;
			} else if (Input.isPressed(1)) {
				MathUtil.scrollY = 0;
				MathUtil.scrollX = 0;
				saveSlotSel = 0;
				Input.clear();
			}
			break;
		case 15:
			updateUpgrade();
			return;
		case 16:
			updateMapSelect();
			return;
		case 111:
			if (saveDoneOpen) {
				if (result > 0) saveDoneOpen = false;
			} else if (overwriteOpen) {
				// Result 1 or 3 confirms the overwrite and 2 cancels it.
				if (result == 1 || result == 3) {
					if (World.saveGame("smarpg_Name", saveSlotSel + 1)) {
						overwriteOpen = false;
						saveDoneOpen = true;
						open("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
						markSaved(saveSlotSel + 1);
					} else {
						saveErrorOpen = true;
						open("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
						overwriteOpen = false;
					}
				} else if (result == 2) {
					overwriteOpen = false;
				}
			} else if (saveErrorOpen) {
				if (result > 0) saveErrorOpen = false;
			} else {
				if (Input.isPressed(2)) {
					MathUtil.scrollY = 0;
					MathUtil.scrollX = 0;
					saveSlotSel = 1;
					Input.clear();
				}

				if (Input.isPressed(1)) {
					MathUtil.scrollY = 0;
					MathUtil.scrollX = 0;
					saveSlotSel = 0;
					Input.clear();
				}

				if (Input.isPressed(20480)) {
					if (World.slotUsed[saveSlotSel]) {
						overwriteOpen = true;
						open("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6", "\u53d6\u6d88", 0);
					} else if (World.saveGame("smarpg_Name", saveSlotSel + 1)) {
						markSaved(saveSlotSel + 1);
						saveDoneOpen = true;
						open("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
					} else {
						saveErrorOpen = true;
						open("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
					}
					Input.clear();
				} else if (Input.isPressed(8192) || Input.isPressed(32768)) {
					popMenu();
					World.setState(World.lastState);
				}
			}
			return;
		}
	}

	/**
	 * Paints every menu from the bottom of the stack up, so screens beneath the top still show
	 * behind it.
	 */
	public static void drawMenu(Graphics graphics) {
		for (int i = 0; i <= stackTop; i++) {
			int id = menuStack[i];
			switch (id) {
			case 3: drawStatus(graphics); break;
			case 7: drawSkills(graphics); break;
			case 9: {
				World.drawBackground(graphics);
				// Motion 13 plays part 2 while opening, part 3 while closing, and otherwise part 1
				// with the chosen entry highlighted.
				if (menuOpening) {
					MotionTables.drawPart(graphics, 13, 2, -1);
					// update() for menu 9 depends on this: it accepts input only once menuOpening
					// has been cleared here.
					if (MotionTables.isFinished(13, 2)) {
						menuOpening = false;
					}
				} else if (menuClosing) {
					MotionTables.drawPart(graphics, 13, 3, -1);
				} else {
					MotionTables.drawPart(graphics, 13, 1, chosenOption);
				}
			} break;
			case 11: drawMap(graphics); break;
			case 8: drawList(graphics); break;
			case 12: drawShop(graphics); break;
			case 15: drawUpgrade(graphics); break;
			case 16: drawMapSelect(graphics); break;
			case 13: drawLoad(graphics); break;
			case 111: drawSave(graphics); break;
			case 5: {
				World.drawBackground(graphics);
				MotionTables.drawPart(graphics, 15, 1, -1);
				rect = MotionTables.getRect((short) 15, (short) 8);
				MotionTables.drawLabel(graphics, labels[5], rect, 1);

				// Stat parts 2 to 7 pair a label with a statBonus index; a positive bonus is shown
				// as "+5" and a negative one keeps its own sign, as in "120-2".
				for (int part = 2; part <= 7; part++) {
					rect = MotionTables.getRect(15, part);
					String text = null;
					int statIdx = -1;

					switch (part) {
					case 7: text = labels[3]; statIdx = 0; break;
					case 6: text = labels[4]; statIdx = 9; break;
					case 5: text = labels[1]; statIdx = 6; break;
					case 4: text = labels[0]; statIdx = 5; break;
					case 3: text = labels[9]; statIdx = 4; break;
					case 2: text = labels[8]; statIdx = 2; break;
					}

					if (statIdx != -1) {
						if (statBonus[statIdx] > 0) {
							text = new StringBuffer().append(text).append("+").append(statBonus[statIdx]).toString();
						} else if (statBonus[statIdx] < 0) {
							text = new StringBuffer().append(text).append(statBonus[statIdx]).toString();
						}
					}
					MotionTables.drawLabel(graphics, text, rect, 1);
				}

				for (int part = 9; part <= 14; part++) {
					switch (part) {
					// Parts 9 to 14 show the items in equipped slots vars[25] to vars[30]; item
					// icons use 2000 + index.
					case 9: if (World.hero.vars[25] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[25]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					case 10: if (World.hero.vars[26] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[26]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					case 11: if (World.hero.vars[27] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[27]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					case 12: if (World.hero.vars[28] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[28]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					case 13: if (World.hero.vars[29] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[29]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					case 14: if (World.hero.vars[30] != -1) MotionTables.drawIcon(graphics, 2000 + ((Item) World.hero.items.get(new StringBuffer().append(World.hero.vars[30]).append("").toString())).getIndex(), MotionTables.getRect(15, part)); break;
					}

					// The slot cursor only shows in mode 0.
					if (mode == 0 && slotSel[0] == (part - 9)) {
						rect = MotionTables.getRect(15, part);
						MotionTables.drawCursor(graphics, rect);
					}
				}

				// The selected tab is drawn highlighted and gets the cursor in mode 1; the others
				// draw their plain part.
				for (int part = 27; part <= 29; part++) {
					if (tabSel[0] == (part - 27)) {
						MotionTables.drawHighlight(graphics, 15, part);
						if (mode == 1) {
							rect = MotionTables.getRect(15, part);
							MotionTables.drawCursor(graphics, rect);
						}
					} else {
						MotionTables.drawPart(graphics, 15, part, -1);
					}
				}

				if (bag.getSize() > 0) {
					for (int slot = 0; slot < bag.getVisibleCount() && slot < bag.getSize(); slot++) {
						// Tabs other than 0 list buffs, whose icons use 2500 + index.
						if (tabSel[0] != 0) {
							MotionTables.drawIcon(graphics, 2500 + bag.getItem(bag.getTopIndex() + slot).getIndex(), MotionTables.getRect(15, slot + 15));
						} else {
							MotionTables.drawIcon(graphics, 2000 + bag.getItem(bag.getTopIndex() + slot).getIndex(), MotionTables.getRect(15, slot + 15));
						}

						(rect = MotionTables.getRect(15, slot + 15))[0] = (short) (rect[0] + rect[2] - 10);
						rect[1] = (short) (rect[1] + rect[3] - 16);
						rect[2] = 10;
						rect[3] = 16;
						MotionTables.drawLabel(graphics, String.valueOf(bag.getItem(bag.getTopIndex() + slot).getLevel()), rect, 3);

						// The cursor and description tooltip appear on the highlighted cell only
						// while focus is in the bag.
						if (slot == bag.getCursorIndex() && mode == 2) {
							rect = MotionTables.getRect(15, slot + 15);
							MotionTables.drawCursor(graphics, rect);
							rect[0] = (short) (rect[0] + rect[2] / 2);
							MathUtil.drawTooltip(graphics, bag.getItem(bag.getTopIndex() + slot).getDescription(), 100, rect[0], rect[1], 40, 200);
						}
					}
				}

				if (confirmOpen) {
					MathUtil.drawMessageBox(graphics, confirmText, "\u662f", "\u5426", 0, 16777215);
				}
				if (unusableOpen) {
					MathUtil.drawMessageBox(graphics, unusableText, null, "\u8fd4\u56de", 0, 16777215);
				}
				if (levelLowOpen) {
					MathUtil.drawMessageBox(graphics, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 0, 16777215);
				}
				if (actionMenuOpen) {
					for (int part = 0; part <= 5; part++) {
						// One of parts 2 and 3 is left out depending on actionIndex, so the drawn
						// set marks the chosen option.
						if ((actionIndex != 0 || part != 3) && (actionIndex != 1 || part != 2)) {
							MotionTables.drawPart(graphics, 6, part, -1);
						}
					}
				}
				if (quantityOpen) {
					for (int part = 0; part <= 6; part++) {
						if (part == 6) {
							MotionTables.drawPartText(graphics, 7, 6, -1, -1, 0, String.valueOf(quantity), -1);
						} else {
							MotionTables.drawPart(graphics, 7, part, -1);
						}
					}
					rect = MotionTables.getRect((short) 7, (short) 7);
					// Shows the same sale value that confirming pays: quantity times half the buy
					// price, rounded down.
					MotionTables.drawLabel(graphics, String.valueOf(quantity * bag.getCurrent().getBuyPrice() / 2), rect, 1);
				}
			} break;
			}
		}
	}

	/**
	 * If the menu is already on the stack, the stack is cut back to it rather than duplicated:
	 * with [9, 5], pushing 9 leaves [9]. Otherwise the menu is pushed. Either way the new top's
	 * screen state is then reset below.
	 */
	public static void pushMenu(int menu) {
		boolean found = false;

		for (int i = 0; i <= stackTop; i++) {
			if (menuStack[i] == menu) {
				found = true;
				stackTop = i;
				currentMenu = menuStack[stackTop];

				if (stackTop > 0) {
					prevMenu = menuStack[stackTop - 1];
				} else {
					prevMenu = -1;
				}
				break;
			}
		}

		if (!found) {
			prevMenu = currentMenu;
			currentMenu = menu;
			menuStack[++stackTop] = currentMenu;
		}

		switch (currentMenu) {
		default: return;
		case 8: {
			setCursor(subSel, 2, 0);
			// Builds the active-quest list. Quest states 99 and 100 and any other value each get
			// their own status suffix, and the description comes from the next questTexts entry.
			int[] ids = World.getActiveQuests();
			listEntries = new String[ids.length][2];

			for (int i = 0; i < ids.length; i++) {
				listEntries[i][0] = World.questTexts[ids[i] * 2];
				if (World.questStates[ids[i]] == 99) {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u672a\u63d0\u4ea4)").toString();
				} else if (World.questStates[ids[i]] == 100) {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u5df2\u5b8c\u6210)").toString();
				} else {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u672a\u5b8c\u6210)").toString();
				}
				listEntries[i][1] = World.questTexts[ids[i] * 2 + 1];
			}

			initPager(listPager, listEntries.length, 5, (byte) -1, (byte) 2, UiText.FONT_HEIGHT);
			detailOpen = false;
		}
		return;
		case 9: {
			// Starts the opening motion; updateMenu ignores input until drawMenu sees it finish.
			player = World.hero;
			menuOpening = true;
			menuClosing = false;
		}
		return;
		case 15: {
			upgradeStep = 0;
			setCursor(upgradeSel, 4, 0);
			upgradeConfirmOpen = false;
			materialMissing = false;
			upgradeDone = false;
			skillUpgradedOpen = false;

			// Empties all four upgrade slots and shows materials (category 8) first.
			for (int i = 0; i < upgradeSlots.length; i++) {
				upgradeSlots[i] = -1;
			}
			bag.setCategory(8, true);
		}
		return;
		case 5:
			// Closes every dialog, snapshots the stat labels and starts with focus on tab 0 of the
			// tab row.
			actionMenuOpen = false;
			unusableOpen = false;
			quantityOpen = false;
			confirmOpen = false;
			clearStatBonus();
			levelLowOpen = false;
			loadLabels();
			setCursor(slotSel, 6, 0);
			mode = 1;

			setCursor(tabSel, tabNames.length, 0);
			bag.setCategory(6, true);
			return;
		case 3:
			loadLabels();
			return;
		case 11: return;
		case 12:
			// Shop mode 0 shows category 9 and mode 1 category 10.
			switch (shopMode) {
			case 0: bag.setCategory(9, true); break;
			case 1: bag.setCategory(10, true); break;
			}
			return;
		case 13:
			saveEmptyOpen = false;
			loadErrorOpen = false;
			saveSlotSel = 0;
			// Slot flags and labels are reloaded each time the load screen opens.
			World.refreshSlots();
			slotLabels = World.getSlotLabels();
			break;
		case 16:
			// The number of reachable maps is switches[85], capped at 5 and 0 when not positive.
			if (World.switches[85] >= 5) {
				mapCount = 5;
			} else if (World.switches[85] >= 4) {
				mapCount = 4;
			} else if (World.switches[85] >= 3) {
				mapCount = 3;
			} else if (World.switches[85] >= 2) {
				mapCount = 2;
			} else if (World.switches[85] > 0) {
				mapCount = 1;
			} else {
				mapCount = 0;
			}

			setCursor(mapSel, mapCount, 1);
			return;
		case 111:
			saveSlotSel = 0;
			overwriteOpen = false;
			saveErrorOpen = false;
			saveFlag = false;
			saveDoneOpen = false;
			// Reloads the information of both save slots, numbered 1 and 2.
			refreshSlot(1);
			refreshSlot(2);
			return;
		case 7:
			player = World.hero;
			// The skill cursor has two entries moved with the up/down keys.
			setCursor(skillSel, 2, 1);
			return;
		}
	}

	/**
	 * Removing the last entry leaves currentMenu -1 and keeps stackTop at -1 on further calls.
	 */
	public static void popMenu() {
		if (--stackTop >= 0) {
			currentMenu = menuStack[stackTop];
			if (stackTop > 0) {
				prevMenu = menuStack[stackTop - 1];
			} else {
				prevMenu = -1;
			}
		} else {
			currentMenu = -1;
			if (stackTop < -1) stackTop = -1;
		}
	}

	private static void fillArea(Graphics graphics, short[] rect, int color) {
		fillRectColor(graphics, rect[0], rect[1], rect[2], rect[3], color);
	}

	/**
	 * Fills one extra pixel on each axis so the fill covers the same area as drawRect's outline of
	 * that size; the previous colour is restored.
	 */
	public static final void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.fillRect(x, y, w + 1, h + 1);
		graphics.setColor(oldColor);
	}

	public static final void drawRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(oldColor);
	}

	/**
	 * The portrait sprite from player.params[6] advances one frame on each draw and is placed
	 * centred 8 px above the bottom of part 2.
	 */
	private static final void drawStatus(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 14, 1, -1);
		short[] area = MotionTables.getRect((short) 14, (short) 2);

		short spriteId = player.params[6];

		Sprite2 sprite;
		(sprite = World.sprites[spriteId]).advanceFrame((short) 2, portraitAnim);
		sprite.draw(graphics, 2, portraitAnim[0], area[0] + (area[2] >> 1), area[1] + area[3] - 8, false, player.offsets);

		for (int i = 3; i <= 11; i++) {
			rect = MotionTables.getRect(14, i);
			String label = null;

			switch (i) {
			case 11: label = labels[3]; break;
			case 6: label = labels[6]; break;
			case 7: label = labels[1]; break;
			case 8: label = labels[0]; break;
			case 9: label = labels[7]; break;
			case 10: label = labels[4]; break;
			case 3: label = labels[8]; break;
			case 4: label = labels[9]; break;
			}

			MotionTables.drawLabel(graphics, label, rect, 1);
		}

		// Part 5 shows labels[5], the gold.
		rect = MotionTables.getRect((short) 14, (short) 5);
		MotionTables.drawLabel(graphics, labels[5], rect, 1);
	}

	private static void clearStatBonus() {
		for (int i = 0; i < statBonus.length; i++) {
			statBonus[i] = 0;
		}
	}

	/**
	 * Values are snapshots taken when menu 3 or 5 is pushed; they are not refreshed while the
	 * screen stays open.
	 */
	private static void loadLabels() {
		player = World.hero;
		labels[0] = String.valueOf(player.vars[8]);
		labels[1] = String.valueOf(player.vars[9]);
		labels[2] = String.valueOf(player.vars[37]);
		labels[3] = String.valueOf(player.vars[2]);
		labels[4] = String.valueOf(player.vars[33]);
		labels[5] = String.valueOf(player.vars[11]);
		labels[6] = String.valueOf(player.vars[0]);
		labels[7] = String.valueOf(player.vars[10]);
		labels[8] = String.valueOf(player.vars[4]);
		labels[9] = String.valueOf(player.vars[6]);
		labels[12] = String.valueOf(player.vars[17]);
	}

	/**
	 * Counts the three material slots (every slot but 1) whose buff index is 7, typeA or typeB.
	 * The upgrade needs all three to match.
	 */
	private static int countMatchingMaterials(int unusedSlot, int typeA, int typeB) {
		int count = 0;

		for (int i = 0; i < upgradeSlots.length; i++) {
			if (i != 1) {
				Item item = (Item) World.hero.buffs.get(new StringBuffer().append(upgradeSlots[i]).append("").toString());
				if (item.getIndex() == 7 || item.getIndex() == typeA || item.getIndex() == typeB) {
					count++;
				}
			}
		}
		return count;
	}

	private static final void updateUpgrade() {
		// Input is ignored while the confirmed upgrade animates in drawUpgrade.
		if (upgradeDone) return;

		if (materialMissing) {
			if (Input.isPressed(8192)) {
				// Closing either message empties all four slots and puts the cursor back on slot
				// 0.
				clearSelection(upgradeSel);
				for (int i = 0; i < upgradeSlots.length; i++) {
					upgradeSlots[i] = -1;
				}
				materialMissing = false;
			}
			return;
		}

		if (upgradeConfirmOpen) {
			if (Input.isPressed(20480)) {
				upgradeDone = true;
				upgradeConfirmOpen = false;
			}
			if (Input.isPressed(8192)) {
				clearSelection(upgradeSel);
				for (int i = 0; i < upgradeSlots.length; i++) {
					upgradeSlots[i] = -1;
				}
				upgradeConfirmOpen = false;
			}
			return;
		}

		switch (upgradeStep) {
		case 0:
			if (Input.isPressed(20480)) {
				// Both choices need a non-empty bag before the picking step starts.
				if (upgradeSel[0] == 1) {
					if (bag.getSize() <= 0) break;
					upgradeStep = 2;
				} else {
					if (bag.getSize() <= 0) break;
					upgradeStep = 2;
				}
				Input.clear();
				break;
			}
			navigate(upgradeSel);
			// Slot 1 browses weapons (category 7) and the other slots browse materials (category
			// 8); the category is reset on every pass.
			if (upgradeSel[0] == 1) {
				bag.setCategory(7, false);
			} else {
				bag.setCategory(8, false);
			}
			break;
		case 1:
		case 2:
			bag.moveCursor();

			if (Input.isPressed(20480)) {
				if (bag.getCurrent() != null) {
					// The item's level serves as its owned count, minus copies already placed:
					// owning 2 with both already in slots leaves 0, so it is not placed again.
					int qty = bag.getCurrent().getLevel();
					short code = bag.getCurrent().getCode();

					for (int i = 0; i < upgradeSlots.length; i++) {
						if (upgradeSlots[i] == code) qty--;
					}

					if (qty > 0) {
						upgradeSlots[upgradeSel[0]] = code;
					}
					upgradeStep = 0;
				}
				Input.clear();
			}
			break;
		}

		if (Input.isPressed(8192)) {
			popMenu();
			pushMenu(9);
		}

		// The upgrade is only checked once every slot is filled.
		for (int i = 0; i < upgradeSlots.length; i++) {
			if (upgradeSlots[i] == -1) return;
		}

		int matches = 0;
		// The weapon code picks which material indexes count. Any other code leaves matches at 0
		// and shows the wrong-material message.
		switch (upgradeSlots[1]) {
		case 1:
		case 2:
		case 3:
		case 0:
			matches = countMatchingMaterials(7, 8, 9);
			break;
		case 27:
			matches = countMatchingMaterials(7, 8, 8);
			break;
		case 28:
			matches = countMatchingMaterials(7, 9, 9);
			break;
		case 29:
			matches = countMatchingMaterials(7, 7, 9);
			break;
		case 30:
			matches = countMatchingMaterials(7, 8, 7);
			break;
		}

		if (matches >= 3) {
			upgradeConfirmOpen = true;
		} else {
			materialMissing = true;
		}
	}

	/**
	 * Slot 1's icon comes from the items table (2000 + index); material slots come from buffs
	 * (2500 + index).
	 */
	private static final void drawUpgrade(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 17, 1, -1);

		for (int i = 0; i < upgradeSlots.length; i++) {
			if (upgradeSlots[i] != -1) {
				String code = String.valueOf(upgradeSlots[i]);
				if (i == 1) {
					MotionTables.drawIcon(graphics, 2000 + ((Item) player.items.get(code)).getIndex(), MotionTables.getRect(17, i + 3));
				} else {
					MotionTables.drawIcon(graphics, 2500 + ((Item) player.buffs.get(code)).getIndex(), MotionTables.getRect(17, i + 3));
				}
			}

			if (i == upgradeSel[0] && upgradeStep == 0) {
				MotionTables.drawCursor(graphics, MotionTables.getRect(17, i + 3));
			}
		}

		if (bag.getSize() > 0) {
			for (int i = 0; i < bag.getVisibleCount() && i < bag.getSize(); i++) {
				if (bag.getCategory() == 8) {
					MotionTables.drawIcon(graphics, 2500 + bag.getItem(bag.getTopIndex() + i).getIndex(), MotionTables.getRect(17, i + 7));
				} else {
					MotionTables.drawIcon(graphics, 2000 + bag.getItem(bag.getTopIndex() + i).getIndex(), MotionTables.getRect(17, i + 7));
				}

				(rect = MotionTables.getRect(17, i + 7))[0] = (short) (rect[0] + rect[2] - 10);
				rect[1] = (short) (rect[1] + rect[3] - 16);
				rect[2] = 10;
				rect[3] = 16;
				MotionTables.drawLabel(graphics, String.valueOf(bag.getItem(bag.getTopIndex() + i).getLevel()), rect, 3);

				if (i == bag.getCursorIndex() && upgradeStep != 0) {
					rect = MotionTables.getRect(17, i + 7);
					MotionTables.drawCursor(graphics, rect);
					rect[0] = (short) (rect[0] + rect[2] / 2);
					MathUtil.drawTooltip(graphics, bag.getItem(bag.getTopIndex() + i).getDescription(), 100, rect[0], rect[1], 40, 200);
				}
			}
		}

		// Once the motion ends, the weapon is replaced and each material loses one unit: codes 0
		// to 3 become 27 to 30, and 27 to 30 become 31 to 34 (code 2 becomes 29).
		if (upgradeDone) {
			MotionTables.drawPart(graphics, 17, 2, -1);
			if (MotionTables.isFinished(17, 2)) {
				for (int i = 0; i < upgradeSlots.length; i++) {
					if (i == 1) {
						player.removeItem(upgradeSlots[i], 1);
						switch (upgradeSlots[i]) {
						case 0:
						case 1:
						case 3:
						case 2:
							player.addWeapon((short) (27 + upgradeSlots[i]));
							break;
						case 27:
						case 28:
						case 29:
						case 30:
							player.addWeapon((short) (4 + upgradeSlots[i]));
							break;
						}
					} else {
						player.reduceBuff(upgradeSlots[i], 1);
					}
					bag.refresh();
					upgradeSlots[i] = -1;
				}
				clearSelection(upgradeSel);
				upgradeDone = false;
				return;
			}
		}
		if (upgradeConfirmOpen) {
			MathUtil.drawMessageBox(graphics, "\u786e\u5b9a\u5347\u7ea7\u6b66\u5668\u5417\uff1f", "\u786e\u5b9a", "\u8fd4\u56de", 0, 16777215);
			return;
		}
		if (materialMissing) {
			MathUtil.drawMessageBox(graphics, "\u5347\u7ea7\u6b66\u5668\u6750\u6599\u4e0d\u5bf9\uff1f", null, "\u8fd4\u56de", 0, 16777215);
		}
	}

	private static void drawMap(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 16, 1, -1);

		// Parts 2 to 30 are map cells 0 to 28, and part 31 marks the current cell inside its
		// rectangle.
		for (int i = 2; i <= 30; i++) {
			if (unlockFlags[i - 2] >= 0) {
				MotionTables.drawPart(graphics, 16, i, -1);
			}
			if (World.getMapCell() == (i - 2)) {
				MotionTables.drawPartAt(graphics, 16, 31, MotionTables.getRect(16, i), -1);
			}
		}
	}

	private static void drawSkills(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 0, 1, -1);

		// The selected skill gets its highlight part and a brighter name colour.
		for (int i = 10; i < 12; i++) {
			if (skillSel[0] == (i - 10)) {
				MotionTables.drawPart(graphics, 0, 2 + skillSel[0], -1);
				MotionTables.drawPartText(graphics, 0, i, -1, -1, 15335567, Skills.getName(i - 10), -1);
			} else {
				MotionTables.drawPartText(graphics, 0, i, -1, -1, 4725504, Skills.getName(i - 10), -1);
			}
		}

		rect = MotionTables.getRect((short) 0, (short) 14);
		MotionTables.drawLabel(graphics, String.valueOf(player.vars[24]), rect, 1);

		for (int i = 0; i < 4; i++) {
			int val = player.vars[i + 51];
			int max = Skills.getParam(i, 11);

			// A cost of 0 is shown as a full bar, using the level 3 value of parameter 11 for both
			// numbers.
			if (max == 0) {
				max = Skills.getValueAt(i, 3, 11);
				val = max;
			}

			String text = new StringBuffer().append(val).append("/").append(max).toString();
			rect = MotionTables.getRect(0, i + 6);
			MotionTables.drawLabel(graphics, text, rect, 1);
		}
	}

	/**
	 * Rebuilds the list for the current quest tab; tab 1 marks every entry with the completed
	 * suffix.
	 */
	private static void buildList() {
		if (subSel[0] == 0) {
			int[] ids = World.getActiveQuests();
			listEntries = new String[ids.length][2];

			for (int i = 0; i < ids.length; i++) {
				listEntries[i][0] = World.questTexts[ids[i] * 2];
				if (World.questStates[ids[i]] == 99) {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u672a\u63d0\u4ea4)").toString();
				} else if (World.questStates[ids[i]] == 100) {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u5df2\u5b8c\u6210)").toString();
				} else {
					StringBuffer buffer = new StringBuffer();
					String[] cell = listEntries[i];
					cell[0] = buffer.append(cell[0]).append("(\u672a\u5b8c\u6210)").toString();
				}
				listEntries[i][1] = World.questTexts[ids[i] * 2 + 1];
			}
		} else if (subSel[0] == 1) {
			int[] ids = World.getCompletedQuests();
			listEntries = new String[ids.length][2];

			for (int i = 0; i < ids.length; i++) {
				listEntries[i][0] = World.questTexts[ids[i] * 2];
				StringBuffer buffer = new StringBuffer();
				String[] cell = listEntries[i];
				cell[0] = buffer.append(cell[0]).append("(\u5df2\u5b8c\u6210)").toString();
				listEntries[i][1] = World.questTexts[ids[i] * 2 + 1];
			}
		}

		// Moves back to the first row and page, then recomputes the page fields for the new
		// length.
		listPager[1] = listPager[0] = 0;
		initPager(listPager, listEntries.length, 5, (byte) -1, (byte) 2, UiText.FONT_HEIGHT);
	}

	private static final void drawList(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 12, 1, subSel[0]);

		if (detailOpen) {
			MotionTables.drawPart(graphics, 12, 17, -1);
			MotionTables.drawPartParagraph(graphics, listEntries[detailIndex][1], 12, 18, 6961408, 16777215, 0);
			MotionTables.drawPartText(graphics, 12, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
			return;
		}

		// Row i shows entry pageOffset + i, and the selected row gets highlight part i + 6.
		for (int i = 0; i < itemsOnPage(listPager); i++) {
			if ((pageOffset(listPager) + i) == selectedIndex(listPager)) {
				MotionTables.drawPart(graphics, 12, i + 6, -1);
				MotionTables.drawPartParagraph(graphics, listEntries[pageOffset(listPager) + i][0], 12, i + 11, 15335567, -1, 1);
			} else {
				MotionTables.drawPartText(graphics, 12, i + 11, -1, -1, 4725504, listEntries[pageOffset(listPager) + i][0], -1);
			}
		}
	}

	/**
	 * Confirm teleports to map 36 + selection at the centre of tile (20, 20): with 16 px tiles
	 * that is 20 * 16 + 8 = 328. A different map is queued for state 16; on the same map the
	 * player is moved at once.
	 */
	private static void updateMapSelect() {
		navigate(mapSel);

		// With no reachable maps, confirm does nothing.
		if (Input.isPressed(20480) && mapCount > 0) {
			int mapId = 36 + mapSel[0];
			short px = (short) (20 * TileMap.tileWidth() + (TileMap.tileWidth() >> 1));
			short py = (short) (20 * TileMap.tileHeight() + (TileMap.tileHeight() >> 1));

			if (mapId != World.mapId) {
				World.nextMapId = mapId;
				World.nextX = px;
				World.nextY = py;
				World.nextFacing = 2;
				popMenu();
				World.setState((byte) 16);
				Input.clear();
				return;
			}

			short hx = World.findActor(1).params[8];
			short hy = World.findActor(1).params[9];

			// The value in layer 1's cell under the actor is cleared there and written at the new
			// position.
			int oldIdx = TileMap.getCell((byte) 1, hx, hy);
			TileMap.setCell((byte) 1, hx, hy, (byte) -1);
			World.findActor(1).setPosition(px, py);
			TileMap.setCell((byte) 1, px, py, (byte) oldIdx);

			World.findActor(1).setDirection((short) 2);
			Camera.setTarget(World.findActor(1), true);

			// Each camera actor runs one check and pan step so the view jumps to the new position
			// before scrolling.
			for (int i = 0; i < World.actors.length; i++) {
				Actor actor;
				if ((actor = World.actors[i]) != null && actor instanceof Camera) {
					actor.checkCondition();
					Camera.panStep(true);
				}
			}

			World.scrollTo(Camera.getViewX(), Camera.getViewY());
			TileMap.updateView(Camera.getViewX(), Camera.getViewY(), true);

			popMenu();
			World.setState(World.lastState);
			Input.clear();
		} else if (Input.isPressed(8192)) {
			popMenu();
			World.setState(World.lastState);
			Input.clear();
		}
	}

	private static void drawMapSelect(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 18, 1, -1);

		for (int i = 2; i < 2 + mapCount; i++) {
			int idx;
			if ((idx = i - 2) == mapSel[0]) {
				MotionTables.drawPartText(graphics, 18, i, -1, -1, 15335567, mapNames[idx], -1);
			} else {
				MotionTables.drawPartText(graphics, 18, i, -1, -1, 4725504, mapNames[idx], -1);
			}
		}
	}

	public static void setFilter(byte value) {
		filter = value;
	}

	public static byte getFilter() {
		return filter;
	}

	public static void setShopMode(byte value) {
		shopMode = value;
	}

	private static void updateShop() {
		if (insufficientGoldOpen) {
			if (Input.isPressed(8192)) {
				insufficientGoldOpen = false;
			}
			return;
		}

		if (quantityPromptOpen) {
			if (Input.isPressed(4)) {
				if (quantityChoice > 1) quantityChoice--;
				else quantityChoice = 1;
			} else if (Input.isPressed(8)) {
				// The buy quantity is kept between 1 and 999.
				if (quantityChoice < 999) quantityChoice++;
				else quantityChoice = 999;
			} else if (Input.isPressed(20480)) {
				quantityPromptOpen = false;
				int cost = quantityChoice * bag.getCurrent().getBuyPrice();

				// vars[11] is the gold shown in drawShop. Every copy is bought first and the whole
				// cost is deducted afterwards.
				if (player.vars[11] >= cost) {
					switch (shopMode) {
					case 0:
						for (int i = 0; i < quantityChoice; i++) {
							player.addItem(bag.getCurrent());
						}
						break;
					case 1:
						for (int i = 0; i < quantityChoice; i++) {
							player.addBuff(bag.getCurrent());
						}
						break;
					}
					player.addGold(-cost);
				} else {
					insufficientGoldOpen = true;
				}
			} else if (Input.isPressed(8192)) {
				quantityPromptOpen = false;
			}
			return;
		}

		bag.moveCursor();

		// Confirm opens the quantity prompt for the highlighted item.
		if (Input.isPressed(20480)) {
			quantityPromptOpen = true;
		}

		if (Input.isPressed(8192)) {
			popMenu();
			World.setState(World.lastState);
			Input.clear();
		}
	}

	private static void drawShop(Graphics graphics) {
		World.drawBackground(graphics);
		MotionTables.drawPart(graphics, 1, 1, -1);

		if (bag.getSize() > 0) {
			// Icons use 2500 + index for buffs (mode 1) and 2000 + index otherwise; the
			// highlighted item also shows its name and price.
			for (int i = 0; i < bag.getVisibleCount() && i < bag.getSize(); i++) {
				if (shopMode == 1) {
					MotionTables.drawIcon(graphics, 2500 + bag.getItem(bag.getTopIndex() + i).getIndex(), MotionTables.getRect(1, i + 4));
				} else {
					MotionTables.drawIcon(graphics, 2000 + bag.getItem(bag.getTopIndex() + i).getIndex(), MotionTables.getRect(1, i + 4));
				}

				if (i == bag.getCursorIndex()) {
					MotionTables.drawCursor(graphics, MotionTables.getRect(1, i + 4));
					MotionTables.drawPartText(graphics, 1, 16, -1, -1, 15335567, bag.getItem(bag.getTopIndex() + i).getName(), -1);
					rect = MotionTables.getRect((short) 1, (short) 17);
					MotionTables.drawLabel(graphics, String.valueOf(bag.getItem(bag.getTopIndex() + i).getBuyPrice()), rect, 1);
				}
			}

			MotionTables.drawPartParagraph(graphics, bag.getCurrent().getDescription(), 1, 2, 6961408, 16777215, 0);
		}

		rect = MotionTables.getRect((short) 1, (short) 3);
		MotionTables.drawLabel(graphics, String.valueOf(player.vars[11]), rect, 1);

		if (quantityPromptOpen) {
			for (int i = 0; i <= 6; i++) {
				if (i == 6) {
					MotionTables.drawPartText(graphics, 7, 6, -1, -1, 0, String.valueOf(quantityChoice), -1);
				} else {
					MotionTables.drawPart(graphics, 7, i, -1);
				}
			}
			// Total shown is price times quantity, the amount updateShop checks against gold.
			rect = MotionTables.getRect((short) 7, (short) 7);
			MotionTables.drawLabel(graphics, String.valueOf(bag.getCurrent().getBuyPrice() * quantityChoice), rect, 1);
		}

		if (insufficientGoldOpen) {
			MathUtil.drawMessageBox(graphics, goldShortText, null, "\u8fd4\u56de", 0, 16777215);
		}
	}

	private static void drawLoad(Graphics graphics) {
		// In World state 13 the screen is cleared to black instead of drawing the game background.
		if (World.state != 13) {
			World.drawBackground(graphics);
		} else {
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
		}

		graphics.setColor(592136);
		graphics.fillRect(34, 58, 172, 204);

		MotionTables.drawPart(graphics, 4, 1, -1);
		MotionTables.drawPart(graphics, 4, 7, -1);
		MotionTables.drawPart(graphics, 4, 8, -1);

		rect = MotionTables.getRect((short) 4, (short) 2);
		MathUtil.drawOutlinedText(graphics, "\u8bfb\u53d6\u8bb0\u5f55",
				rect[0] + (rect[2] - graphics.getFont().stringWidth("\u8bfb\u53d6\u8bb0\u5f55") >> 1),
				rect[1] + (rect[3] - UiText.FONT_HEIGHT) / 2, 20, 16777215, 0);

		for (int i = 0; i <= 1; i++) {
			rect = MotionTables.getRect((short) 4, (short) (i + 3));
			if (i == saveSlotSel) {
				fillArea(graphics, rect, 1341075);
			}
			drawSelection(graphics, rect);

			rect = MotionTables.getRect((short) 4, (short) (i + 5));
			graphics.setColor(16777215);

			if (i == saveSlotSel) {
				graphics.setColor(16711680);
				// The selected slot's label is drawn in a box shifted 3 px up and left, matching
				// the unselected label's position.
				MathUtil.drawTextInBox(graphics, slotLabels[i], new short[]{
						(short) (rect[0] - 3),
						(short) (rect[1] - 3),
						rect[2],
						rect[3]
				}, 17, 16777215, 16711680);
			} else {
				MathUtil.drawScrollTextColored(graphics, slotLabels[i], 0, rect[0] - 3, rect[1] - 3, rect[2], rect[3], 17, 6961408, 16777215);
			}
		}
	}

	/**
	 * Draws three bars, each clipped to its filled width: vars[4] over vars[5], vars[6] over
	 * vars[7], and vars[10] over vars[23]. It then restores the full-screen clip before drawing
	 * the frame, level and hero.
	 */
	public static void drawHud(Graphics graphics) {
		short hx = (rect = MotionTables.getRect((short) 8, (short) 12))[0];
		short hy = rect[1];
		short hw = rect[2];
		short hh = rect[3];
		// The bar width is scaled to the current and maximum values: 37 of 120 on a 50 px bar
		// gives 18500 / 120 = 154, then / 10 = 15. vars[5], [7] and [23] must be non-zero.
		int hpW = World.hero.vars[4] * hw * 10 / World.hero.vars[5] / 10;
		graphics.setColor(65280);
		graphics.setClip(hx, hy, hpW, hh);
		graphics.fillRect(hx, hy, hpW, hh);

		short mx = (rect = MotionTables.getRect((short) 8, (short) 13))[0];
		short my = rect[1];
		short mw = rect[2];
		short mh = rect[3];
		int mpW = World.hero.vars[6] * mw * 10 / World.hero.vars[7] / 10;
		graphics.setColor(16711680);
		graphics.setClip(mx, my, mpW, mh);
		graphics.fillRect(mx, my, mpW, mh);

		short ex = (rect = MotionTables.getRect((short) 8, (short) 14))[0];
		short ey = rect[1];
		short ew = rect[2];
		short eh = rect[3];
		int epW = World.hero.vars[10] * ew * 10 / World.hero.vars[23] / 10;
		graphics.setColor(16776960);
		graphics.setClip(ex, ey, epW, eh);
		graphics.fillRect(ex, ey, epW, eh);

		graphics.setClip(0, 0, 240, 320);
		MotionTables.drawPart(graphics, 8, 1, -1);
		MotionTables.drawPart(graphics, 8, 2, -1);

		rect = MotionTables.getRect((short) 8, (short) 8);
		MotionTables.drawLabel(graphics, String.valueOf(World.hero.vars[0]), rect, 1);

		World.hero.draw(graphics);

		MotionTables.drawPart(graphics, 8, 10, -1);
		MotionTables.drawPart(graphics, 8, 11, -1);
	}

	/**
	 * Tab codes 131584 and 131585 pick icon parts 7 and 4 and draw selection part 2 shifted down
	 * by World.menuOffset; 131587 and 131586 draw selection parts 9 and 11 over icon 0.
	 */
	public static final void drawTab(Graphics graphics, int tab) {
		int iconIdx = 0;
		int sel = 2;
		if (tab == 131584) {
			iconIdx = 7;
		} else if (tab == 131585) {
			iconIdx = 4;
		} else if (tab == 131587) {
			sel = 9;
		} else if (tab == 131586) {
			sel = 11;
		}

		MotionTables.drawPart(graphics, 3, iconIdx, -1);

		if (tab == 131584 || tab == 131585) {
			(rect = MotionTables.getRect(3, sel))[1] = (short) (rect[1] + World.menuOffset);
			MotionTables.drawPartAt(graphics, 3, sel, rect, -1);
		} else {
			MotionTables.drawPart(graphics, 3, sel, -1);
		}
	}

	private static void refreshSlot(int slot) {
		World.loadSlotInfo(slot);
		slotLabels = World.getSlotLabels();
	}

	/**
	 * Takes a 1-based slot number, marks that slot used and rebuilds the labels.
	 */
	private static void markSaved(int slot) {
		World.slotUsed[slot - 1] = true;
		slotLabels = World.getSlotLabels();
	}

	private static void drawSave(Graphics graphics) {
		World.drawBackground(graphics);

		MotionTables.drawPart(graphics, 4, 1, -1);
		MotionTables.drawPart(graphics, 4, 7, -1);
		MotionTables.drawPart(graphics, 4, 8, -1);

		rect = MotionTables.getRect((short) 4, (short) 2);
		MathUtil.drawOutlinedText(graphics, "\u5b58\u6863", rect[0] + (rect[2] - graphics.getFont().stringWidth("\u5b58\u6863") >> 1),
				rect[1] + (rect[3] - UiText.FONT_HEIGHT) / 2, 20, 16777215, 0);

		// Slot boxes get four nested outlines, each 1 px further in, and the selected box gets the
		// two-line selection frame.
		for (int i = 3; i <= 4; i++) {
			rect = MotionTables.getRect(4, i);
			fillArea(graphics, rect, 1056528);

			graphics.setColor(4004106);
			graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
			graphics.setColor(2952963);
			graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
			graphics.setColor(1049600);
			graphics.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
			graphics.setColor(1049600);
			graphics.drawRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);

			if (saveSlotSel == (i - 3)) {
				drawSelection(graphics, rect);
			}

			rect = MotionTables.getRect(4, i + 2);
			graphics.setColor(16777215);

			if (saveSlotSel == (i - 3)) {
				MathUtil.drawTextInBox(graphics, slotLabels[i - 3], rect, 17, 16777215, 16711680);
			} else {
				MathUtil.drawScrollTextInBox(graphics, slotLabels[i - 3], 0, rect, 17, 6961408, 16777215);
			}
		}
	}

	/**
	 * Two-line frame: the outer rectangle and a second one inset by 1 px.
	 */
	private static void drawSelection(Graphics graphics, short[] rect) {
		graphics.setColor(9496760);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
		graphics.setColor(1341075);
		graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
	}

	static {
		// Shared screen state starts here: the tab cursor has three entries, the menu stack starts
		// empty with room for 15, and the main menu cursor has six entries. upgradeSlots holds 0s
		// until pushMenu(15) fills it with -1.
		bag = InventoryPager.instance;
		lastSelection = 0;
		tabNames = new String[]{"\u7269\u54c1", "\u88c5\u5907", "\u7279\u6b8a"};
		setCursor((tabSel = new byte[3]), tabNames.length, 0);

		kind = 0;

		menuStack = new int[15];
		stackTop = -1;
		labels = new String[13];
		portraitAnim = new short[2];
		quantity = 1;
		confirmOpen = false;
		confirmText = "\u662f\u5426\u5378\u8f7d\uff1f";
		levelLowOpen = false;
		statBonus = new short[12];
		slotSel = new byte[3];
		unusableOpen = false;
		unusableText = "\u4e0d\u80fd\u4f7f\u7528";
		upgradeSel = new byte[3];
		upgradeSlots = new short[4];
		upgradeDone = false;
		skillUpgradedOpen = false;
		unlockFlags = new byte[30];

		skillSel = new byte[3];
		skillIndex = -1;
		investAmount = 1;
		subSel = new byte[3];

		listPager = new byte[9];
		detailIndex = 0;

		menuNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf", "\u5730\u56fe"};
		setCursor((menu9Sel = new byte[3]), menuNames.length, 0);

		menuOpening = false;
		menuClosing = false;
		mapNames = new String[]{"\u8bd5\u70bc\u4e4b\u5730", "\u7194\u706b\u4e4b\u5fc3", "\u71c3\u70e7\u4e4b\u5730", "\u5c60\u9b54\u70bc\u72f1", "\u955c\u50cf\u4e4b\u5730"};
		mapSel = new byte[3];
		shopMode = 0;
		quantityPromptOpen = false;
		insufficientGoldOpen = false;
		goldShortText = "\u91d1\u5e01\u4e0d\u8db3";
		quantityChoice = 1;
		inputLocked = false;
	}
}
