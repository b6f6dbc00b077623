/*
 * Defines integer codes for controller buttons, analogue sticks, mouse buttons and keyboard keys,
 * maps key codes to the characters they type, and holds the InputListener that concrete devices
 * report to. Subclasses implement pollInput, and callers attach a listener with setListener. The
 * two character tables are built once when the class is initialised and are read only through
 * getCharForKey, whose flag picks the shifted or unshifted table. The code groups reuse the same
 * numbers, so a code only has meaning alongside the kind of event it arrives with.
 */
package com.jalrilin.photon.input;

import java.util.HashMap;

/**
 * Abstract base for an input source; apart from the static tables, the only state it keeps is the
 * listener.
 */
public abstract class InputDevice
{
	/**
	 * Stick identifiers start at 0, like the controller button codes below, so a stick and a
	 * button can hold equal values and have to be read together with the kind of event they belong
	 * to.
	 */
	public static final int					ANALOGUE_STICK_LEFT							= 0;
	public static final int					ANALOGUE_STICK_RIGHT						= 1;
	/**
	 * UNKNOWN is -1, outside the 0 to 9 range of the real controller buttons, so it cannot collide
	 * with a valid button.
	 */
	public static final int					CONTROLLER_BUTTON_UNKNOWN					= -1;
	public static final int					CONTROLLER_BUTTON_A							= 0;
	public static final int					CONTROLLER_BUTTON_B							= 1;
	public static final int					CONTROLLER_BUTTON_X							= 2;
	public static final int					CONTROLLER_BUTTON_Y							= 3;
	public static final int					CONTROLLER_BUTTON_LEFT_PEAK					= 4;
	public static final int					CONTROLLER_BUTTON_RIGHT_PEAK				= 5;
	public static final int					CONTROLLER_BUTTON_SELECT					= 6;
	public static final int					CONTROLLER_BUTTON_START						= 7;
	public static final int					CONTROLLER_BUTTON_LEFT_ANALOGUE				= 8;
	public static final int					CONTROLLER_BUTTON_RIGHT_ANALOGUE			= 9;

	/**
	 * Mouse buttons also start at 0, so they share values with controller buttons and with KEY_0
	 * to KEY_2.
	 */
	public static final int					MOUSE_BUTTON_LEFT							= 0;
	public static final int					MOUSE_BUTTON_RIGHT							= 1;
	public static final int					MOUSE_BUTTON_MIDDLE							= 2;

	/**
	 * Key codes are grouped by hundreds: digits 0 to 9, numpad 100 to 109, function keys 201 to
	 * 212, arrows from 300, brackets and modifiers from 400, other keys 501 to 548, and letters
	 * 901 to 926, where each letter is 900 plus its position in the alphabet (A is 901, Z is 926).
	 * UNLABELED sits at 547 inside the 501 to 548 run.
	 */
	public static final int					KEY_UNLABELED								= 547;
	public static final int					KEY_0										= 0;
	public static final int					KEY_1										= 1;
	public static final int					KEY_2										= 2;
	public static final int					KEY_3										= 3;
	public static final int					KEY_4										= 4;
	public static final int					KEY_5										= 5;
	public static final int					KEY_6										= 6;
	public static final int					KEY_7										= 7;
	public static final int					KEY_8										= 8;
	public static final int					KEY_9										= 9;
	/**
	 * Each numpad digit is the top-row digit code plus 100; for example, KEY_NUMPAD_7 is 107.
	 */
	public static final int					KEY_NUMPAD_0								= 100;
	public static final int					KEY_NUMPAD_1								= 101;
	public static final int					KEY_NUMPAD_2								= 102;
	public static final int					KEY_NUMPAD_3								= 103;
	public static final int					KEY_NUMPAD_4								= 104;
	public static final int					KEY_NUMPAD_5								= 105;
	public static final int					KEY_NUMPAD_6								= 106;
	public static final int					KEY_NUMPAD_7								= 107;
	public static final int					KEY_NUMPAD_8								= 108;
	public static final int					KEY_NUMPAD_9								= 109;
	public static final int					KEY_A										= 901;
	public static final int					KEY_B										= 902;
	public static final int					KEY_C										= 903;
	public static final int					KEY_D										= 904;
	public static final int					KEY_E										= 905;
	public static final int					KEY_F										= 906;
	public static final int					KEY_G										= 907;
	public static final int					KEY_H										= 908;
	public static final int					KEY_I										= 909;
	public static final int					KEY_J										= 910;
	public static final int					KEY_K										= 911;
	public static final int					KEY_L										= 912;
	public static final int					KEY_M										= 913;
	public static final int					KEY_N										= 914;
	public static final int					KEY_O										= 915;
	public static final int					KEY_P										= 916;
	public static final int					KEY_Q										= 917;
	public static final int					KEY_R										= 918;
	public static final int					KEY_S										= 919;
	public static final int					KEY_T										= 920;
	public static final int					KEY_U										= 921;
	public static final int					KEY_V										= 922;
	public static final int					KEY_W										= 923;
	public static final int					KEY_X										= 924;
	public static final int					KEY_Y										= 925;
	public static final int					KEY_Z										= 926;
	public static final int					KEY_LEFT									= 300;
	public static final int					KEY_RIGHT									= 301;
	public static final int					KEY_UP										= 302;
	public static final int					KEY_DOWN									= 304;
	/**
	 * Each function key code is 200 plus the key number, so KEY_F12 is 212.
	 */
	public static final int					KEY_F1										= 201;
	public static final int					KEY_F2										= 202;
	public static final int					KEY_F3										= 203;
	public static final int					KEY_F4										= 204;
	public static final int					KEY_F5										= 205;
	public static final int					KEY_F6										= 206;
	public static final int					KEY_F7										= 207;
	public static final int					KEY_F8										= 208;
	public static final int					KEY_F9										= 209;
	public static final int					KEY_F10										= 210;
	public static final int					KEY_F11										= 211;
	public static final int					KEY_F12										= 212;
	public static final int					KEY_ADD										= 501;
	public static final int					KEY_APOSTROPHE								= 502;
	public static final int					KEY_APPS									= 503;
	public static final int					KEY_AT										= 504;
	public static final int					KEY_AX										= 505;
	public static final int					KEY_BACK									= 506;
	public static final int					KEY_BACKSLASH								= 507;
	public static final int					KEY_CAPITAL									= 508;
	public static final int					KEY_CIRCUMFLEX								= 509;
	public static final int					KEY_CLEAR									= 510;
	public static final int					KEY_COLON									= 511;
	public static final int					KEY_COMMA									= 512;
	public static final int					KEY_CONVERT									= 513;
	public static final int					KEY_DECIMAL									= 514;
	public static final int					KEY_DELETE									= 515;
	public static final int					KEY_DIVIDE									= 516;
	public static final int					KEY_END										= 517;
	public static final int					KEY_EQUALS									= 518;
	public static final int					KEY_ESCAPE									= 519;
	public static final int					KEY_FUNCTION								= 520;
	public static final int					KEY_GRAVE									= 521;
	public static final int					KEY_HOME									= 522;
	public static final int					KEY_INSERT									= 523;
	public static final int					KEY_KANA									= 524;
	public static final int					KEY_KANJI									= 525;
	public static final int					KEY_MINUS									= 526;
	public static final int					KEY_MULTIPLY								= 527;
	public static final int					KEY_NEXT									= 528;
	public static final int					KEY_NOCONVERT								= 529;
	public static final int					KEY_NUMLOCK									= 530;
	public static final int					KEY_PAUSE									= 531;
	public static final int					KEY_PERIOD									= 532;
	public static final int					KEY_POWER									= 533;
	public static final int					KEY_PRIOR									= 534;
	public static final int					KEY_RETURN									= 535;
	public static final int					KEY_SCROLL									= 536;
	public static final int					KEY_SECTION									= 537;
	public static final int					KEY_SEMICOLON								= 538;
	public static final int					KEY_SLASH									= 539;
	public static final int					KEY_SLEEP									= 540;
	public static final int					KEY_SPACE									= 541;
	public static final int					KEY_STOP									= 542;
	public static final int					KEY_SUBTRACT								= 543;
	public static final int					KEY_SYSRQ									= 544;
	public static final int					KEY_TAB										= 545;
	public static final int					KEY_UNDERLINE								= 546;
	public static final int					KEY_YEN										= 548;
	public static final int					KEY_BRACKET_LEFT							= 400;
	public static final int					KEY_BRACKET_RIGHT							= 401;
	/**
	 * ALT, META, CONTROL and SHIFT have codes but no entry in either character table, so
	 * getCharForKey returns null for them.
	 */
	public static final int					KEY_ALT										= 402;
	public static final int					KEY_META										= 404;
	public static final int					KEY_CONTROL									= 410;
	public static final int					KEY_SHIFT									= 406;

	/**
	 * Unshifted table, built during class initialisation. The KEY_ constants it uses are
	 * compile-time constants, so their values are already fixed when generateKeyChars runs, even
	 * though they are declared in this same class.
	 */
	private static HashMap<Integer,Character>	KEY_CHARS								= generateKeyChars(false);

	/**
	 * Shifted table, built by the same method with capital set to true.
	 */
	private static HashMap<Integer,Character>	CAPITAL_KEY_CHARS						= generateKeyChars(true);

	/**
	 * Returns the character a key types, looking in the shifted table when capital is true. For
	 * example, KEY_2 gives '2' unshifted and '@' shifted, and KEY_A gives 'a' or 'A'. Keys with no
	 * entry, such as KEY_F1, KEY_SHIFT or KEY_RETURN, give null, as does a null keyCode, so
	 * callers must handle a null result.
	 */
	public static final Character getCharForKey(final Integer keyCode,final boolean capital)
	{
		final HashMap<Integer,Character> chars=capital?CAPITAL_KEY_CHARS:KEY_CHARS;

		return chars.get(keyCode);
	}

	/**
	 * Builds one character table from key code to character. With capital set, digits and
	 * punctuation get the shifted symbol of a US-style layout, so KEY_1 becomes '!' and KEY_SLASH
	 * becomes '?'. Each call returns a new map, so the two static tables never share state.
	 */
	private static final HashMap<Integer,Character> generateKeyChars(final boolean capital)
	{
		final HashMap<Integer,Character>	chars=new HashMap<Integer,Character>();
		chars.put(KEY_0,capital?')':'0');
		chars.put(KEY_1,capital?'!':'1');
		chars.put(KEY_2,capital?'@':'2');
		chars.put(KEY_3,capital?'#':'3');
		chars.put(KEY_4,capital?'$':'4');
		chars.put(KEY_5,capital?'%':'5');
		chars.put(KEY_6,capital?'^':'6');
		chars.put(KEY_7,capital?'&':'7');
		chars.put(KEY_8,capital?'*':'8');
		chars.put(KEY_9,capital?'(':'9');
		// Numpad digits, space and KEY_AT map to the same character in both tables because capital
		// does not affect them.
		chars.put(KEY_NUMPAD_0,'0');
		chars.put(KEY_NUMPAD_1,'1');
		chars.put(KEY_NUMPAD_2,'2');
		chars.put(KEY_NUMPAD_3,'3');
		chars.put(KEY_NUMPAD_4,'4');
		chars.put(KEY_NUMPAD_5,'5');
		chars.put(KEY_NUMPAD_6,'6');
		chars.put(KEY_NUMPAD_7,'7');
		chars.put(KEY_NUMPAD_8,'8');
		chars.put(KEY_NUMPAD_9,'9');
		chars.put(KEY_A,capital?'A':'a');
		chars.put(KEY_B,capital?'B':'b');
		chars.put(KEY_C,capital?'C':'c');
		chars.put(KEY_D,capital?'D':'d');
		chars.put(KEY_E,capital?'E':'e');
		chars.put(KEY_F,capital?'F':'f');
		chars.put(KEY_G,capital?'G':'g');
		chars.put(KEY_H,capital?'H':'h');
		chars.put(KEY_I,capital?'I':'i');
		chars.put(KEY_J,capital?'J':'j');
		chars.put(KEY_K,capital?'K':'k');
		chars.put(KEY_L,capital?'L':'l');
		chars.put(KEY_M,capital?'M':'m');
		chars.put(KEY_N,capital?'N':'n');
		chars.put(KEY_O,capital?'O':'o');
		chars.put(KEY_P,capital?'P':'p');
		chars.put(KEY_Q,capital?'Q':'q');
		chars.put(KEY_R,capital?'R':'r');
		chars.put(KEY_S,capital?'S':'s');
		chars.put(KEY_T,capital?'T':'t');
		chars.put(KEY_U,capital?'U':'u');
		chars.put(KEY_V,capital?'V':'v');
		chars.put(KEY_W,capital?'W':'w');
		chars.put(KEY_X,capital?'X':'x');
		chars.put(KEY_Y,capital?'Y':'y');
		chars.put(KEY_Z,capital?'Z':'z');
		chars.put(KEY_SPACE,' ');
		chars.put(KEY_BRACKET_LEFT,capital?'{':'[');
		chars.put(KEY_BRACKET_RIGHT,capital?'}':']');
		chars.put(KEY_BACKSLASH,capital?'|':'\\');
		chars.put(KEY_MINUS,capital?'_':'-');
		chars.put(KEY_EQUALS,capital?'+':'=');
		chars.put(KEY_GRAVE,capital?'~':'`');
		chars.put(KEY_APOSTROPHE,capital?'"':'\'');
		chars.put(KEY_SEMICOLON,capital?':':';');
		chars.put(KEY_SLASH,capital?'?':'/');
		chars.put(KEY_COMMA,capital?'<':',');
		chars.put(KEY_PERIOD,capital?'>':'.');
		chars.put(KEY_AT,'@');

		return chars;
	}

	/**
	 * Implemented by each concrete device; the base class sets no rule on time and lets any
	 * exception reach the caller.
	 */
	public abstract void pollInput(final long time) throws Exception;

	/**
	 * Null until setListener is called; it is protected so subclasses can read it directly.
	 */
	protected InputListener	listener;

	/**
	 * Replaces any previous listener, since only one is held at a time; passing null detaches it.
	 */
	public void setListener(InputListener listener)
	{
		this.listener=listener;
	}
}
