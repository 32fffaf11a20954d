/*
 * Menu and message screens driven by a script resource named "m". loadScreen seeks to a screen's
 * record and reads its mode, and tick later runs buildScreen to read the rest into shared static
 * state (entries, labels, indices, commands) and the MessagePanel. Input handlers only set pending
 * flags, and tick applies them in a fixed order. runActions turns an entry's action mask into
 * screen loads, option cycling, slot writes or a level change. A level change is held in
 * targetLevel and refreshPending until hide applies it. readValue reads all script data from one
 * shared stream, so each read depends on the reads before it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.pelbelix.MIDletBridge;

public final class ScriptScreen implements Screen {
	private static int[]	offsets;
	/**
	 * One row of eight per list entry: 0 is the stored slot, 1 the screen that bit 0 loads, 2 the
	 * action mask, 3 the option count, 4 the entry's first index in labels, 5 the count of pair
	 * bytes, 6 their start in indices, and 7 the entry type.
	 */
	private static int[][]	entries;
	private static String[]	labels;
	/**
	 * Flat list of slot and value bytes in pairs; each entry records its start and length in
	 * columns 6 and 5.
	 */
	private static int[]	indices;
	private static int		entryCount;
	private static int		firstAction;
	private static int		secondAction;
	/**
	 * From the script: 0 builds a list, 1 a text panel, 2 a message box, 3 a text input; 4 to 6
	 * only set a target level, and 7 jumps to another screen.
	 */
	private static int		mode;
	private static DataInputStream	stream;
	private static boolean	buildPending;
	private static boolean	actionPending;
	private static boolean	confirmRequested;
	private static int		moveDirection;
	/**
	 * Signed step for option cycling in runActions bit 2; 1 moves to the next option.
	 */
	private static int		selectPending;
	private static GameView	host;
	private static Command[]	commands;
	private static boolean	refreshPending;
	private static int		targetLevel;
	/**
	 * Filled with ten strings by the constructor.
	 */
	private static String[]	titles = new String[10];
	private StringBuffer	inputBuffer;
	private int				idleTicks;
	private int				inputSlot;
	private int				inputMode;
	private Command			deleteCommand;
	private int				activeIndex = -1;
	/**
	 * False while the shown input text is out of date; tick redraws it and sets this back to true.
	 */
	private boolean			inputCommitted = true;



	public ScriptScreen(GameView view) {
		try {
			host = view;
			stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "m"));
			offsets = new int[9];

			// The first byte counts screens; the table of two bytes per screen that follows is
			// skipped here and read by loadScreen.
			int count = readValue(2);
			readValue(-count << 1);

			for (int i = 0; i < 9; i++) {
				offsets[i] = readValue(4);
			}

			// A 16-bit length of data to skip before the ten title strings, each stored as a
			// length byte and one byte per character.
			readValue(-readValue(3));

			int stringIndex = 0;
			do {
				StringBuffer text = new StringBuffer();
				int charCount = readValue(2);

				for (int c = 0; c < charCount; c++) {
					text.append((char) readValue(2));
				}

				titles[stringIndex] = text.toString();
			} while (++stringIndex < 10);

			stream.close();
			stream = null;

			// One saved selection per screen, indexed by screen number minus one.
			RecordStorage.screenSelections = new int[count];
			loadScreen(4);
		} catch (Exception ex) { }
	}



	private void handleInput(char c) {
		// NUL deletes the last character; onCommand passes it only when the buffer is not empty.
		if (c == '\000') {
			inputBuffer.deleteCharAt(inputBuffer.length() - 1);
			inputCommitted = false;

			// Once the text is empty, updateCommands brings back the BACK command in place of
			// delete.
			if (inputBuffer.length() == 0) {
				updateCommands();
			}
		} else if (inputBuffer.length() < 20) {
			inputBuffer.append(c);
		} else {
			inputBuffer.setCharAt(inputBuffer.length() - 1, c);
		}

		RecordStorage.setStringSlot(inputSlot, inputBuffer.toString());
	}



	/**
	 * The first argument is ignored. The screen given is the one that soft key 2 and confirm
	 * load.
	 */
	public static void setBackScreen(int ignored, int screen) {
		secondAction = screen;
	}



	public static int[] getOffsets() {
		return offsets;
	}



	private void buildScreen() {
		// Reading continues from where loadScreen left the stream, just after the two action
		// screen numbers.
		int style = readValue(2);
		int textId = readValue(3);
		entries = new int[1][8];

		if (mode == 2) {
			MessagePanel.showBox(20, 20, GameMidlet.screenWidth - 40, GameMidlet.screenHeight - 40, 255, style, new int[]{-1, -1, -1});
			MessagePanel.showText(ResourceLoader.getString(textId));
		} else {
			int imageSlot = readValue(4);
			Image backdrop = ResourceLoader.loadImage(imageSlot);
			String title = ResourceLoader.getString(textId);

			// A non-zero flag byte shows the screen without a title.
			if (readValue(1) != 0) {
				title = null;
			}

			int cmdCount = readValue(2);
			commands = new Command[cmdCount];
			int i;

			for (i = 0; i < cmdCount; i++) {
				String label = ResourceLoader.getString(readValue(3));
				// Each command is a 16-bit label id followed by a command type byte.
				Command cmd = new Command(label, readValue(2), 1);
				commands[i] = cmd;
			}

			if (mode == 0) {
				i = 0;
				entryCount = 0;

				// Screen 24 reads no list items here, so its list stays empty.
				if (RecordStorage.getScreen() != 24) {
					int itemCount = readValue(2);
					int centerY = GameMidlet.screenHeight >> 1;
					int fontHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
					int menuHeight = fontHeight * itemCount;
					// menuY lies one list height above the screen centre; with a centre of 160,
					// 16-pixel rows and 5 items it is 80.
					int menuY = centerY - menuHeight;
					MessagePanel.showList(itemCount, backdrop, title, style, 0, menuY, -1, -1, null);
					entries = new int[itemCount][8];

					labels = new String[readValue(2)];
					indices = new int[readValue(2)];

					int labelStart = 0;
					for (int m = 0; m < itemCount; m++) {
						int entryIndex = readValue(2);
						int entryType = readValue(2);

						if (entryType != 0) {
							// A non-zero type byte means the real type comes from the second int
							// slot at the entry index.
							entryType = RecordStorage.getSecondIntSlot(entryIndex);
						}

						entries[entryCount][7] = entryType;

						if (entryType == 1) {
							// Type 1 entries are skipped and not shown: 8 fixed bytes, a slot byte
							// when there are options, two bytes per option label, then the pair
							// bytes; three options skip 1 + 6 bytes. entryCount does not advance,
							// so the next shown entry overwrites the type written above.
							readValue(-8);
							int skipBytes = readValue(2);
							skipBytes = Math.min(1, skipBytes) + (skipBytes << 1);
							readValue(-skipBytes);
							skipBytes = readValue(2);
							readValue(-skipBytes);
						} else {
							entries[entryCount][0] = entryIndex;

							String entryLabel = ResourceLoader.getString(readValue(3));
							Image entryImage = ResourceLoader.loadImage(readValue(4));

							entries[entryCount][1] = readValue(2);
							entries[entryCount][2] = readValue(2);

							int optionCount = readValue(2);
							entries[entryCount][3] = optionCount;
							entries[entryCount][4] = labelStart;

							if (optionCount > 0) {
								int slot = readValue(2);
								// With options, a slot byte replaces the entry index as the stored
								// slot.
								entries[entryCount][0] = slot;
								int option = RecordStorage.getIntSlot(entries[entryCount][0]);
								// The shown label is the option currently stored in the slot, so
								// that value must be below optionCount.
								int shownLabel = labelStart + option;

								for (int index = 0; index < optionCount; index++) {
									// Each option label is the entry label with the option name in
									// brackets, stored one after another from labelStart.
									labels[labelStart] = new StringBuffer().append(entryLabel).append(" [").append(ResourceLoader.getString(readValue(3))).append(
											"]").toString();
									labelStart++;
								}

								entryLabel = labels[shownLabel];
							}

							int pairCount = readValue(2);
							entries[entryCount][5] = pairCount;
							entries[entryCount][6] = i;

							if (pairCount > 0) {
								for (int checkIndex = 0; checkIndex < pairCount; checkIndex++) {
									// i keeps counting across entries, so each entry's pair bytes
									// follow the previous entry's in indices.
									indices[i] = readValue(2);
									i++;
								}
							}

							MessagePanel.addItem(entryCount, entryImage, entryLabel, entryType);
							entryCount++;
						}
					}
				}
			} else {
				String text = null;

				if (mode == 3) {
					String deleteLabel = ResourceLoader.getString(178);
					deleteCommand = new Command(deleteLabel, Command.CANCEL, 1);
					inputSlot = readValue(2);
					inputMode = readValue(2);

					String current = RecordStorage.getStringSlot(inputSlot);
					inputBuffer = new StringBuffer();

					if (current != null) {
						inputBuffer.append(current);
					}

					text = inputBuffer.toString();
					inputCommitted = false;
				} else if (mode == 1) {
					text = ResourceLoader.getString(readValue(3));
				}

				// Modes 1 and 3 use a single entry whose bit 0 target is the screen's first
				// action.
				entries[0][7] = 0;
				entries[0][1] = firstAction;
				entries[0][2] = readValue(2);

				int pairCount = readValue(2);
				entries[0][5] = pairCount;
				indices = new int[pairCount << 1];

				for (i = 0; i < pairCount; i++) {
					indices[i] = readValue(2);
				}

				MessagePanel.showPanel(backdrop, title, style, 0, 0, -1, -1, null);
				MessagePanel.showText(text);
			}

			try {
				stream.close();
			} catch (Exception ex) {
			}

			stream = null;
			// Restores the selection last made on this screen.
			RecordStorage.selectedIndex = RecordStorage.screenSelections[RecordStorage.getScreen() - 1];
			// updateCommands needs commands, which is set above.
			updateCommands();
			MessagePanel.scroll(0);
		}
	}



	private void loadScreen(int screen) {
		// A stream that no build closed (modes 2, 4 to 7) is closed before the next one opens.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "m"));
		// After the count byte the screen table holds a 16-bit offset per screen; for screen 4
		// this skips 7 bytes to that screen's entry. The offset read next is skipped from the end
		// of that entry to reach the record.
		readValue(-(screen * 2 - 1));
		readValue(-readValue(3));
		mode = readValue(2);

		// Mode 7 skips as many bytes as a stored value says, then reads the screen to load from
		// there. It records no screen.
		if (mode == 7) {
			readValue(2);
			readValue(-RecordStorage.getIntSlot(readValue(2)));
			loadScreen(readValue(2));
		} else {
			// Two screen numbers: soft key 1 loads the first; soft key 2, confirm and the mode 2
			// advance load the second.
			firstAction = readValue(2);
			secondAction = readValue(2);

			switch (mode) {
				case 4:
					targetLevel = 1;
					break;

				case 5:
					targetLevel = 2;
					break;

				case 6:
					targetLevel = 3;
					break;

				default:
					targetLevel = 0;
					buildPending = true;
			}

			// Only a level that differs from the current one is recorded for hide to apply, and
			// dirty is cleared along with it.
			if (RecordStorage.getLevel() != targetLevel) {
				RecordStorage.dirty = false;
				refreshPending = true;
			}

			// The screen number later indexes screenSelections in buildScreen and tick.
			RecordStorage.setScreen(screen);
		}

		// Passing the old commands, and the delete command, to host.addCommand clears their soft
		// key slots before the new screen sets its own.
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				if (commands[i] != null) {
					host.addCommand(commands[i]);
				}
			}
		}

		commands = null;
		if (deleteCommand != null) {
			host.addCommand(deleteCommand);
		}
		deleteCommand = null;
	}



	private void updateCommands() {
		// Each command is first removed and then added back with no icon, except BACK while input
		// text is present; in that case the delete command takes its place.
		if (deleteCommand != null) {
			host.addCommand(deleteCommand);
		}

		// Requires commands to be non-null.
		for (int i = 0; i < commands.length; i++) {
			host.addCommand(commands[i]);

			if (mode != 3 || inputBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
				host.addCommandWithIcon(commands[i], null);
			}
		}

		if (mode == 3 && inputBuffer.length() != 0) {
			host.addCommandWithIcon(deleteCommand, null);
		}
	}



	// Each set bit of the mask triggers one action, highest bit first.
	private void runActions(int mask) {
		// value is 2 to the power of bit, and each bit found is subtracted from the mask, so for
		// masks below 256 the test matches that bit. For mask 5, bit 2 runs, then bit 0 with mask
		// 1. Bits 3, 4, 6 and 7 are consumed without an action, and bit 0, which loads a new
		// screen, runs last.
		for (int bit = 7; bit >= 0; bit--) {
			int value = 1;
			for (int shift = 0; shift < bit; shift++) {
				value <<= 1;
			}

			if (mask >= value) {
				// Column 1 of the selected entry, used by bit 0 as a screen number.
				int row = entries[RecordStorage.selectedIndex][1];

				switch (bit) {
					case 0:
						// A screen loaded this way starts with its selection on the first item.
						RecordStorage.screenSelections[row - 1] = 0;
						loadScreen(row);
						break;

					case 1:
						targetLevel = 4;
						// The level change waits until hide.
						refreshPending = true;
						break;

					case 2:
						int cur = RecordStorage.getIntSlot(entries[RecordStorage.selectedIndex][0]);
						int next = cur + selectPending;
						int total = entries[RecordStorage.selectedIndex][3];
						int index;

						// The % operator keeps the sign of next, so stepping back from option 0 of
						// 3 gives -1, which becomes 2; stepping forward from 2 gives 0.
						index = next % total;
						index = index < 0 ? total - 1 : index;

						RecordStorage.setIntSlot(entries[RecordStorage.selectedIndex][0], index);
						MessagePanel.addItem(RecordStorage.selectedIndex, null, labels[index + entries[RecordStorage.selectedIndex][4]], 0);
						MessagePanel.scroll(0);
						break;

					case 5:
						int count = entries[RecordStorage.selectedIndex][5];
						int start = entries[RecordStorage.selectedIndex][6];
						int pos = 0;
						while (pos < count) {
							// Column 5 counts bytes, so each pass writes one slot from a pair; a
							// count of 4 writes two slots.
							RecordStorage.setIntSlot(indices[start + pos], indices[start + pos + 1]);
							pos += 2;
						}
						break;
				}

				mask -= value;
			}
		}

	}



	// Sizes 1 to 4 read a value; a negative size skips that many bytes.
	private static int readValue(int size) {
		// A read error is swallowed and that read gives 0.
		int value = 0;

		try {
			switch (size) {
			case 1:
				value = stream.readByte();
				break;
			case 2:
				// Size 2 is an unsigned byte from 0 to 255; size 3 is a signed 16-bit value.
				value = stream.readUnsignedByte();
				break;
			case 3:
				value = stream.readShort();
				break;
			case 4:
				value = stream.readInt();
				break;
			default:
				stream.skipBytes(-size);
				break;
			}
		} catch (Exception ex) {
		}

		return value;
	}



	public final void onSoftKey(int key) {
		// Either soft key resets the level to 0 before loading.
		RecordStorage.setLevel(0);

		switch (key) {
		case 1:
			loadScreen(firstAction);
			break;

		case 2:
			loadScreen(secondAction);
			break;
		default:
			break;
		}
	}



	public final void start(int newMode, int count, Command[] cmds) {
		mode = newMode;
		// Without a script build, count sets the entry count, or in mode 3 the input mode; input
		// here always uses string slot 0.
		entryCount = count;
		RecordStorage.selectedIndex = 0;

		if (mode == 3) {
			String label = ResourceLoader.getString(178);
			deleteCommand = new Command(label, Command.CANCEL, 1);
			inputMode = count;

			int slot = 0;
			inputSlot = 0;

			String current = RecordStorage.getStringSlot(slot);
			inputBuffer = new StringBuffer();

			if (current != null) {
				inputBuffer.append(current);
			}

			// The trailing underscore marks the input position.
			MessagePanel.showText(new StringBuffer().append(inputBuffer.toString()).append("_").toString());
		}

		commands = cmds;

		if (cmds != null) {
			updateCommands();
		}
	}



	@Override
	public final void paint(Graphics g, boolean repaint) {
		MessagePanel.paint(g);
	}



	@Override
	public final void onCommand(Command command) {
		// BACK confirms, CANCEL deletes a character, OK activates the selection, EXIT runs action
		// bit 1.
		switch (command.getCommandType()) {
		case Command.BACK:
			if (mode == 0 || mode == 1 || mode == 3) {
				confirmRequested = true;
			}
			break;
		case Command.CANCEL:
			if (mode == 3 && inputBuffer.length() != 0) {
				handleInput('\000');
			}
			break;
		case Command.OK:
			actionPending = true;
			break;
		case Command.EXIT:
			runActions(2);
			break;
		default:
			break;
		}
	}



	@Override
	public final void onPointerReleased(int x, int y) {
	}



	@Override
	public final void onPointerPressed(int x, int y) {
		int hit = MessagePanel.hitTest(x, y);

		// Hit code -2 moves the selection by +1, -3 by -1, -4 activates the current item, -1 is
		// ignored, and any other value selects that item and activates it.
		if (hit == -2) {
			moveDirection = 1;
		} else if (hit == -3) {
			moveDirection = -1;
		} else if (hit == -4) {
			actionPending = true;
		} else if (hit != -1) {
			RecordStorage.selectedIndex = hit;
			actionPending = true;
		}
	}



	@Override
	public final void tick(int frameTime, int totalTime) {
		idleTicks -= frameTime;
		// Clamped so the idle countdown never goes below zero.
		idleTicks = Math.max(0, idleTicks);

		// Redraws the input text once idle; inputMode 0 adds a trailing underscore.
		if (idleTicks == 0 && !inputCommitted && mode == 3 && inputBuffer.length() < 20) {
			activeIndex = -1;

			if (inputMode == 0) {
				MessagePanel.showText(new StringBuffer().append(inputBuffer.toString()).append("_").toString());
			} else {
				MessagePanel.showText(inputBuffer.toString());
			}

			MessagePanel.scroll(0);
			inputCommitted = true;
		}

		// Building clears input that arrived before it, so that input is not applied to the new
		// screen's entries.
		if (buildPending) {
			buildScreen();
			buildPending = false;
			moveDirection = 0;
			selectPending = 0;
			actionPending = false;
		}

		if (moveDirection != 0) {
			if (mode == 0) {
				// Moves stay within entryCount, and the new selection is saved for this screen so
				// that returning to it restores the selection.
				if (RecordStorage.selectedIndex + moveDirection >= 0 && RecordStorage.selectedIndex + moveDirection < entryCount) {
					RecordStorage.selectedIndex += moveDirection;
					MessagePanel.scroll(moveDirection);
					RecordStorage.screenSelections[RecordStorage.getScreen() - 1] = RecordStorage.selectedIndex;
				}
			} else if (mode == 2 && moveDirection == 1 && MessagePanel.isAtEnd()) {
				// In mode 2, moving down at the end of the text advances to the second action
				// screen.
				MessagePanel.refresh();
				loadScreen(secondAction);
			} else {
				MessagePanel.scroll(moveDirection);
			}

			moveDirection = 0;
		}

		if (selectPending != 0) {
			// Only a mask of exactly 4 on a type 0 list entry cycles its option here.
			if (mode == 0 && RecordStorage.selectedIndex < entries.length) {
				if (entries[RecordStorage.selectedIndex][2] == 4 && entries[RecordStorage.selectedIndex][7] == 0) {
					runActions(4);
				}
			}

			selectPending = 0;
		}

		if (actionPending) {
			actionPending = false;

			if (mode == 2) {
				MessagePanel.refresh();
				loadScreen(secondAction);
			} else {
				// Entries with a type other than 0 ignore activation.
				if (entries[RecordStorage.selectedIndex][7] == 0) {
					if (entries[RecordStorage.selectedIndex][2] == 4) {
						// Activating an option entry steps it forward by one, then clears the
						// step.
						selectPending = 1;
						runActions(entries[RecordStorage.selectedIndex][2]);
						selectPending = 0;
					} else {
						runActions(entries[RecordStorage.selectedIndex][2]);
					}
				}
			}
		}

		// Confirm is handled last, after any action in this tick.
		if (confirmRequested) {
			loadScreen(secondAction);
			confirmRequested = false;
		}

	}



	@Override
	public final void show() {
	}



	@Override
	public final void hide() {
		if (refreshPending) {
			// The level held by loadScreen or runActions bit 1 is applied only once the screen is
			// hidden.
			MessagePanel.refresh();
			RecordStorage.setLevel(targetLevel);
			refreshPending = false;
		}

	}


}
