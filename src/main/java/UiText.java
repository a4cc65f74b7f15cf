/*
 * Holds shared text constants: three device fonts, measurements taken from the default font, a
 * table of place names, a table of byte rows and two sets of ending lines. All of them are static
 * and computed once, when the class initialises.
 */
import javax.microedition.lcdui.Font;

public final class UiText {
	public final static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * FONT_HEIGHT is one less than the default font's height, and CHAR_WIDTH is the width of one
	 * full-width CJK character in that font.
	 */
	public static final int FONT_HEIGHT = defaultFont.getHeight() - 1, CHAR_WIDTH = defaultFont.stringWidth("宽");
	private static final int baseline = defaultFont.getBaselinePosition();
	/**
	 * Example: baseline 12 with FONT_HEIGHT 14 gives textTop 12 - 7 = 5.
	 */
	public static final int textTop = baseline - (FONT_HEIGHT >> 1);
	private static final int[] screen = { 0, 0, 240, 320 };
	/**
	 * Index 0 and the last 12 of the 27 entries are empty strings.
	 */
	public static final String[] nameTable = { "",
			"天空之城",
			"地狱",
			"往生之台",
			"地狱宝库",
			"冰封城",
			"冰封之南",
			"雪之村北",
			"雪之村",
			"雪之村南",
			"白原村",
			"白原村南",
			"奥拉洞窟",
			"秘道",
			"地牢",
			"", "", "", "", "", "", "", "", "", "", "", "" };
	/**
	 * Rows differ in length, so each row must be read up to its own length.
	 */
	public static final byte[][] sceneTable = { { 0, 1, 2, 57 },
			{ 3, 4, 58 },
			{ 5, 59 },
			{ 6 },
			{ 7 },
			{ 8 },
			{ 9 },
			{ 10 },
			{ 11, 13 },
			{ 12, 14 },
			{ 15, 44 },
			{ 16, 45 },
			{ 17, 46 },
			{ 18, 47 },
			{ 19 },
			{ 20 },
			{ 21, 23, 25, 48 },
			{ 22, 24, 26, 49 },
			{ 27, 50 },
			{ 28, 51 },
			{ 29, 31, 52 },
			{ 30, 32, 33, 53 },
			{ 34, 54 },
			{ 35, 55 },
			{ 36, 37, 38, 39, 40 },
			{ 41, 42, 43 },
	};
	public static String indent = "  ";
	/**
	 * indent is joined into each first line when the class initialises, so assigning indent later
	 * does not change these lines; the two entries hold the same text.
	 */
	public static String[][] endingTexts =  {
    	{
        	"结局：" +indent,
            "魔神终于被打败了，三界又恢复了和平",
            "女神塞西莉亚为了恢复三界的原本的面貌，用神力净化了一切邪恶生物",
            "三界....",
            "塞梅尔....",
            "伊恩常常会想念塞梅尔，而塞梅尔却永远消失在了三界。",
            "这场旷日持久，影响三界所有生物的三界战争，最终以女神一方胜出。"
        },
        {
        	"结局：" +indent,
            "魔神终于被打败了，三界又恢复了和平",
            "女神塞西莉亚为了恢复三界的原本的面貌，用神力净化了一切邪恶生物",
                "三界....",
                "塞梅尔....",
            "伊恩常常会想念塞梅尔，而塞梅尔却永远消失在了三界。",
            "这场旷日持久，影响三界所有生物的三界战争，最终以女神一方胜出。"
        },
    };
}
