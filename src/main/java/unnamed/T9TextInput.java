/*
 * Multi-tap text entry for a name buffer and a digit-only number buffer, driven each frame by
 * handleKeys or handleNumberKeys with the elapsed milliseconds. Pressing the same lettered key
 * again within 1000 ms cycles the last character through that key's letters. When the window
 * lapses, the letter is committed and the cursor is shown. Each edit swaps in a new array and
 * calls onTextChanged. Key codes 15, 16 and 17 go to the soft keys and delete. initInput must run
 * first, because it builds the tables.
 */
package unnamed;

public abstract class T9TextInput extends GameObject
{

	public int nameMaxLength;

	public char nameChars[];

	/**
	 * Indexed by key code. Entry 10 is null; code 10 is the case toggle, which is tested before
	 * the letter loop, so the loop never reads that entry.
	 */
	private char keyLetters[][];

	private char digitChars[];

	public char numberChars[];

	/**
	 * -1 when no key is being cycled.
	 */
	private int lastKey;

	private int letterIndex;

	/**
	 * True while the last name character can still change. canAddName refuses while it is set.
	 */
	private boolean composing;

	private boolean lowerCase;

	private int keyHoldTimer;

	private int cursorTimer;

	public boolean cursorVisible;

	private int numberMaxLength;

	public final void initInput()
	{
		digitChars = "0123456789".toCharArray();
		keyLetters = new char[][]
		{
			"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
			"ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
			"tuv8".toCharArray(), "wxyz9".toCharArray(), null, "_".toCharArray()
		};
		nameChars = new char[0];
		numberChars = new char[0];
		lastKey = -1;
		numberMaxLength = 10;
		nameMaxLength = 15;
	}

	public final boolean canAddName()
	{
		return composing == false && nameChars.length < nameMaxLength;
	}

	public final boolean canAddNumber()
	{
		return numberChars.length < numberMaxLength;
	}

	public final boolean deleteName()
	{
		if (nameChars.length != 0)
		{
			char shorter[] = new char[nameChars.length - 1];
			System.arraycopy(nameChars, 0, shorter, 0, nameChars.length - 1);
			nameChars = shorter;
			onTextChanged();
			letterIndex = 0;
			lastKey = -1;
			composing = false;
			return true;
		}
		return false;
	}

	public final boolean deleteNumber()
	{
		if (numberChars.length != 0)
		{
			char shorter[] = new char[numberChars.length - 1];
			System.arraycopy(numberChars, 0, shorter, 0, numberChars.length - 1);
			numberChars = shorter;
			onTextChanged();
			return true;
		}
		return false;
	}

	protected final void handleKeys(int deltaMs)
	{
		if (!composing)
		{
			cursorTimer -= deltaMs;
			if (cursorTimer < 0)
			{
				cursorTimer = 500;
				cursorVisible = !cursorVisible;
				onTextChanged();
			}
		}
		// Toggling case reapplies it to the letter in progress and restarts the 1000 ms window.
		if (isPressed(10))
		{
			lowerCase = !lowerCase;
			if (composing)
			{
				// Safe only while composing, since lastKey then names a letter key and nameChars
				// is non-empty.
				replaceLastChar(keyLetters[lastKey][letterIndex]);
			}
			keyHoldTimer = 1000;
		}
		else if (isPressed(15))
		{
			onLeftSoftKey();
		}
		else if (isPressed(16))
		{
			onRightSoftKey();
		}
		else if (isPressed(17))
		{
			deleteName();
		}
		else
		{
			for (int keyIdx = 0; keyIdx < keyLetters.length; ++keyIdx)
			{
				if (isPressed(keyIdx))
				{
					// Key 2 pressed four times gives a, b, c, then 2, and a fifth press wraps back
					// to a.
					if (lastKey == keyIdx && keyLetters[keyIdx].length > 1)
					{
						letterIndex = (letterIndex + 1) % keyLetters[keyIdx].length;
						replaceLastChar(keyLetters[keyIdx][letterIndex]);
					}
					else if (nameChars.length < nameMaxLength)
					{
						lastKey = keyIdx;
						letterIndex = 0;
						composing = true;
						char letter = keyLetters[keyIdx][0];
						char longer[] = new char[nameChars.length + 1];
						System.arraycopy(nameChars, 0, longer, 0, nameChars.length);
						longer[nameChars.length] = lowerCase ? letter : java.lang.Character.toUpperCase(letter);
						nameChars = longer;
						onTextChanged();
					}
					// Single-letter keys (0, 1 and 11) get a timer of 1. Any positive deltaMs then
					// ends their composition later in this same call.
					keyHoldTimer = keyLetters[keyIdx].length > 1 ? 1000 : 1;
				}
			}
			// This countdown also runs in the call that set the timer, so its first deltaMs is
			// subtracted at once.
			if (keyHoldTimer > 0)
			{
				keyHoldTimer -= deltaMs;
				if (keyHoldTimer <= 0)
				{
					keyHoldTimer = 0;
					lastKey = -1;
					cursorTimer = 500;
					cursorVisible = true;
					letterIndex = 0;
					composing = false;
					onTextChanged();
				}
			}
		}
	}

	protected final void handleNumberKeys(int deltaMs)
	{
		if (!composing)
		{
			cursorTimer -= deltaMs;
			if (cursorTimer < 0)
			{
				cursorTimer = 500;
				cursorVisible = !cursorVisible;
				onTextChanged();
			}
		}
		if (isPressed(15))
		{
			onLeftSoftKey();
		}
		else if (isPressed(16))
		{
			onRightSoftKey();
		}
		else if (isPressed(17))
		{
			deleteNumber();
		}
		else if (numberChars.length < numberMaxLength)
		{
			// Key codes 0 to 9 map directly to the digits 0 to 9.
			for (int keyIdx = 0; keyIdx < digitChars.length; ++keyIdx)
			{
				if (isPressed(keyIdx))
				{
					char digit = digitChars[keyIdx];
					char longer[] = new char[numberChars.length + 1];
					System.arraycopy(numberChars, 0, longer, 0, numberChars.length);
					longer[numberChars.length] = digit;
					numberChars = longer;
					onTextChanged();
				}
			}
		}
	}

	private void replaceLastChar(char ch)
	{
		nameChars[nameChars.length - 1] = lowerCase ? ch : java.lang.Character.toUpperCase(ch);
		onTextChanged();
	}

	public abstract void onTextChanged();

	public abstract void onLeftSoftKey();

	public abstract void onRightSoftKey();

}
