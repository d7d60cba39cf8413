/*
 * Holds the integer codes the rest of the program shares: screen and font metrics, key codes,
 * event, command, state and menu ids, Graphics anchor masks, image, sound and text ids, error
 * codes, and small enumerations for layout, items, directions, weather, saving and results. Every
 * member is a public static final compile-time constant, so javac copies each value into the
 * classes that use it, and a changed value only takes effect in classes that are compiled again.
 * Each group is its own numbering space, and the same number appears in many groups, so a code has
 * meaning only when read as a member of its group.
 */
import javax.microedition.lcdui.Canvas;

public class Constants {

    /**
     * Both flags are compile-time false constants, so the compiler drops any if (DEBUG) or if
     * (DEBUG_DRAW) block; turning one on means setting it to true and rebuilding.
     */
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_DRAW = false;

    /**
     * The logical screen is 240 by 320 pixels; subtracting SOFTKEY_HEIGHT leaves 320 - 53 = 267
     * pixels of height.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;

    /**
     * LINE_HEIGHT is FONT_SIZE plus 2 pixels of spacing: 16 + 2 = 18.
     */
    public static final int FONT_SIZE = 16;
    public static final int LINE_HEIGHT = 18;
    public static final int SOFTKEY_HEIGHT = 53;

    /**
     * Released is 0, so a freshly allocated Java int array of key states starts with every key
     * released.
     */
    public static final int KEY_STATE_RELEASED = 0;
    public static final int KEY_STATE_PRESSED = 1;
    /**
     * The navigation, fire and softkey codes are negative, which keeps them apart from the
     * positive character codes that the digit, star and pound constants below hold.
     */
    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SOFT_LEFT = -6;

    /**
     * These are copied from MIDP Canvas, where the digit keys equal the character codes of '0' to
     * '9' (48 to 57), KEY_STAR is 42 and KEY_POUND is 35; being constants there too, they are
     * inlined here.
     */
    public static final int KEY_NUM0 = Canvas.KEY_NUM0;
    public static final int KEY_NUM1 = Canvas.KEY_NUM1;
    public static final int KEY_NUM2 = Canvas.KEY_NUM2;
    public static final int KEY_NUM3 = Canvas.KEY_NUM3;
    public static final int KEY_NUM4 = Canvas.KEY_NUM4;
    public static final int KEY_NUM5 = Canvas.KEY_NUM5;
    public static final int KEY_NUM6 = Canvas.KEY_NUM6;
    public static final int KEY_NUM7 = Canvas.KEY_NUM7;
    public static final int KEY_NUM8 = Canvas.KEY_NUM8;
    public static final int KEY_NUM9 = Canvas.KEY_NUM9;
    public static final int KEY_STAR = Canvas.KEY_STAR;
    public static final int KEY_POUND = Canvas.KEY_POUND;

    /**
     * Every event id is at least 0x10000 (65536), far above the key constants in this class and
     * never negative, so a single int can carry either a key code or an event id without
     * ambiguity.
     */
    public static final int EVENT_NONE = 0x10000;

    public static final int EVENT_INIT = 0x10001;

    public static final int EVENT_START = 0x10002;
    public static final int EVENT_PAUSE = 0x10003;

    public static final int EVENT_RESUME = 0x10004;
    public static final int EVENT_STOP = 0x100005;

    public static final int EVENT_UPDATE = 0x10006;
    public static final int EVENT_DRAW = 0x10007;

    public static final int EVENT_KEY_PRESSED = 0x10008;
    public static final int EVENT_KEY_RELEASED = 0x10009;
    public static final int EVENT_EXIT = 0x1000A;

    /**
     * Command ids are offsets from 97: COMMAND_OK is 97 + 4 = 101 and COMMAND_BACK is 97 + 5 =
     * 102. COMMAND_NONE stays 0, so an int field that was never set reads as no command.
     */
    public static final int COMMAND_NONE = 0;

    public static final int COMMAND_OK = 97 + 4;
    public static final int COMMAND_BACK = 97 + 5;

    /**
     * State ids run 0 to 8 and then 10 to 16, leaving 9 unassigned, so a table indexed directly by
     * state needs at least 17 entries.
     */
    public static final int STATE_LOGO = 0;
    public static final int STATE_SPLASH = 1;
    public static final int STATE_MAIN_MENU = 2;
    public static final int STATE_LOADING = 3;

    public static final int STATE_GAME = 4;
    public static final int STATE_PAUSE = 5;

    public static final int STATE_OPTIONS = 6;
    public static final int STATE_HELP = 7;
    public static final int STATE_ABOUT = 8;

    public static final int STATE_EXIT_CONFIRM = 10;
    public static final int STATE_SOUND_CONFIRM = 11;
    public static final int STATE_PROFILE = 12;
    public static final int STATE_TEAM_SELECT = 13;
    public static final int STATE_RESULT = 14;
    public static final int STATE_SHOP = 15;
    public static final int STATE_TUTORIAL = 16;

    /**
     * Menu ids run 0 to 9 and 11 to 13, with 10 unassigned. They are separate from the STATE ids
     * even where the numbers match; for example, MENU_HELP and STATE_LOADING are both 3.
     */
    public static final int MENU_PLAY = 0;
    public static final int MENU_CONTINUE = 1;
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_HELP = 3;
    public static final int MENU_ABOUT = 4;
    public static final int MENU_EXIT = 5;
    public static final int MENU_SOUND = 6;
    public static final int MENU_PROFILE = 7;
    public static final int MENU_SHOP = 8;
    public static final int MENU_MEDALS = 9;
    public static final int MENU_SETTINGS = 11;
    public static final int MENU_CREDITS = 12;
    public static final int MENU_LANGUAGE = 13;

    /**
     * The scroll steps are signed, so an index moves by plain addition: index + SCROLL_NEXT goes
     * forward one and index + SCROLL_PREVIOUS goes back one.
     */
    public static final int SCROLL_NEXT = 1;
    public static final int SCROLL_PREVIOUS = -1;

    // anchor combinations for Graphics drawing
    public static final int ANCHOR_BOTTOM_HCENTER = 33;
    /**
     * Each anchor ORs together the MIDP Graphics bits HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP
     * 16 and BOTTOM 32: 33 is BOTTOM|HCENTER, 17 is TOP|HCENTER, 36 is BOTTOM|LEFT, 3 is
     * HCENTER|VCENTER, 20 is TOP|LEFT, 24 is TOP|RIGHT, 6 is VCENTER|LEFT and 40 is BOTTOM|RIGHT.
     */
    public static final int ANCHOR_TOP_HCENTER = 17;

    public static final int ANCHOR_BOTTOM_LEFT = 36;
    /**
     * ANCHOR_CENTER and ANCHOR_VCENTER_LEFT contain VCENTER, which MIDP drawString does not accept
     * for text, so TextLayout.drawText remaps both to bottom anchors before it draws.
     */
    public static final int ANCHOR_CENTER = 3;
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_TOP_RIGHT = 24;
    public static final int ANCHOR_VCENTER_LEFT = 6;
    public static final int ANCHOR_BOTTOM_RIGHT = 40;

    /**
     * Image ids run 1 to 17 with no gaps, and none of them is 0.
     */
    public static final int IMG_LOGO = 1;
    public static final int IMG_SPLASH = 2;
    public static final int IMG_MENU_BG = 3;
    public static final int IMG_BUTTONS = 4;
    public static final int IMG_ARROWS = 5;
    public static final int IMG_FONT = 6;
    public static final int IMG_SOFTKEYS = 7;
    public static final int IMG_PLAYER = 8;
    public static final int IMG_BALL = 9;
    public static final int IMG_GOAL = 10;
    public static final int IMG_FIELD = 11;
    public static final int IMG_CROWD = 12;
    public static final int IMG_SCOREBOARD = 13;
    public static final int IMG_ICONS = 14;
    public static final int IMG_ITEMS = 15;
    public static final int IMG_MEDALS = 16;
    public static final int IMG_POPUP = 17;

    /**
     * Sound ids run 30 to 42, which does not overlap the image ids 1 to 17, so the two kinds stay
     * distinguishable even if they are looked up in the same place.
     */
    public static final int SOUND_MENU = 30;
    public static final int SOUND_SELECT = 31;
    public static final int SOUND_BACK = 32;
    public static final int SOUND_KICK = 33;
    public static final int SOUND_WHISTLE = 34;
    public static final int SOUND_GOAL = 35;
    public static final int SOUND_CROWD = 36;
    public static final int SOUND_POST = 37;
    public static final int SOUND_SAVE = 38;
    public static final int SOUND_WIN = 39;
    public static final int SOUND_LOSE = 40;
    public static final int SOUND_DRAW = 41;
    public static final int SOUND_CARD = 42;

    /**
     * Error codes are negative, from -50 down to -66. A method that otherwise returns a count or
     * an index can return one of them, and callers detect failure as a value below zero. The range
     * stays clear of the key codes -1 to -7.
     */
    public static final int ERROR_GENERIC = -50;
    public static final int ERROR_NOT_FOUND = -51;
    public static final int ERROR_IO = -52;
    public static final int ERROR_FORMAT = -53;
    public static final int ERROR_FULL = -54;
    public static final int ERROR_EMPTY = -55;
    public static final int ERROR_LOCKED = -56;
    public static final int ERROR_INVALID_ID = -57;
    public static final int ERROR_INVALID_STATE = -58;
    public static final int ERROR_OUT_OF_RANGE = -59;
    public static final int ERROR_NO_MEMORY = -60;
    public static final int ERROR_TIMEOUT = -61;
    public static final int ERROR_DENIED = -62;
    public static final int ERROR_CANCELLED = -63;
    public static final int ERROR_BUSY = -64;
    public static final int ERROR_UNSUPPORTED = -65;
    public static final int ERROR_CORRUPT = -66;

    /**
     * There are eight layers, ordered from LAYER_BACKGROUND 0 up to LAYER_POPUP 7, so a loop from
     * 0 to 7 visits each layer once, in that order.
     */
    public static final int LAYER_BACKGROUND = 0;
    public static final int LAYER_FIELD = 1;
    public static final int LAYER_SHADOW = 2;
    public static final int LAYER_PLAYERS = 3;
    public static final int LAYER_BALL = 4;
    public static final int LAYER_EFFECTS = 5;
    public static final int LAYER_HUD = 6;
    public static final int LAYER_POPUP = 7;

    /**
     * Popup kinds run 0 to 9 with 6 unassigned. POPUP_NONE is 0, so an unset int field means no
     * popup.
     */
    public static final int POPUP_NONE = 0;
    public static final int POPUP_INFO = 1;
    public static final int POPUP_CONFIRM = 2;
    public static final int POPUP_WARNING = 3;
    public static final int POPUP_ERROR = 4;
    public static final int POPUP_PAUSE = 5;

    public static final int POPUP_SAVE = 7;
    public static final int POPUP_LOAD = 8;
    public static final int POPUP_RESULT = 9;

    /**
     * Text ids are not in declaration order: TEXT_TITLE 30 comes before TEXT_TIME 23, and
     * TEXT_CREDITS is 40. Ids 27 to 29 and 31 to 39 are unassigned.
     */
    public static final int TEXT_PLAY = 1;
    public static final int TEXT_OPTIONS = 2;
    public static final int TEXT_HELP = 3;
    public static final int TEXT_ABOUT = 4;
    public static final int TEXT_EXIT = 5;
    public static final int TEXT_YES = 6;
    public static final int TEXT_NO = 7;
    public static final int TEXT_OK = 8;
    public static final int TEXT_BACK = 9;
    public static final int TEXT_NEXT = 10;
    public static final int TEXT_SOUND_ON = 11;
    public static final int TEXT_SOUND_OFF = 12;
    public static final int TEXT_LOADING = 13;
    public static final int TEXT_PAUSED = 14;
    public static final int TEXT_CONTINUE = 15;
    public static final int TEXT_NEW_GAME = 16;
    public static final int TEXT_SAVE = 17;

    public static final int TEXT_LOAD = 18;
    public static final int TEXT_WIN = 19;
    public static final int TEXT_LOSE = 20;
    public static final int TEXT_DRAW = 21;
    public static final int TEXT_SCORE = 22;
    public static final int TEXT_TITLE = 30;
    public static final int TEXT_TIME = 23;
    public static final int TEXT_HALF_TIME = 24;
    public static final int TEXT_FULL_TIME = 25;
    public static final int TEXT_GOAL = 26;
    public static final int TEXT_CREDITS = 40;

    // code for left alignment
    public static final int ALIGN_LEFT = 0;

    // code for right alignment
    public static final int ALIGN_RIGHT = 1;

    // code for center alignment
    public static final int ALIGN_CENTER = 2;

    // code for center y alignment
    public static final int ALIGN_CENTER_Y = 3;

    // Align Center
    public static final int ALIGN_CENTER_XY = 4;

    // code for top left alignement 
    public static final int CORNER_TOP_LEFT = 0;

    // code for top right alignement 
    public static final int CORNER_TOP_RIGHT = 1;

    // code for bottom left alignement 
    public static final int CORNER_BOTTOM_LEFT = 2;

    // code for bottom right alignement 
    public static final int CORNER_BOTTOM_RIGHT = 3;

    // pressed
    public static final int BUTTON_RELEASED = 0;
    /**
     * The button press, button enable and focus codes all use 0 for their default, so a new int
     * field reads as released, enabled and unfocused.
     */
    public static final int BUTTON_PRESSED = 1;

    // disabled
    public static final int BUTTON_ENABLED = 0;
    public static final int BUTTON_DISABLED = 1;

    // focus
    public static final int FOCUS_NONE = 0;
    public static final int FOCUS_SELECTED = 1;
    public static final int FOCUS_ACTIVE = 2;

    public static final int BUTTON_PADDING = 12;

    // normal 
    public static final int FRAME_NORMAL = 0;

    // select
    public static final int FRAME_SELECT = 1;

    // zoom frame 
    public static final int FRAME_ZOOM = 2;

    // pressed
    public static final int BUTTON_STATE_NORMAL = 0;
    /**
     * BUTTON_STATE folds pressed and disabled into one value from 0 to 2. The separate
     * BUTTON_PRESSED and BUTTON_DISABLED codes, by contrast, are both 1.
     */
    public static final int BUTTON_STATE_PRESSED = 1;
    // disabled
    public static final int BUTTON_STATE_DISABLED = 2;

    // take full width using bg frame 0
    // don't use total width
    // don't use total height
    public static final int LAYOUT_FULL_WIDTH = 0;
    /**
     * Numerically 1 | 2 = 3 equals LAYOUT_FIT, so a bit-mask test on these values cannot tell
     * LAYOUT_FIT apart from the two NO_TOTAL modes combined; they can only be compared for
     * equality.
     */
    public static final int LAYOUT_NO_TOTAL_WIDTH = 1;
    public static final int LAYOUT_NO_TOTAL_HEIGHT = 2;
    public static final int LAYOUT_FIT = 3;
    public static final int LAYOUT_CENTER = 4;

    // character types
    public static final int TYPE_PLAYER = 0;
    /**
     * Type ids run 0 to 17 and 19 to 20, with 18 unassigned.
     */
    public static final int TYPE_GOALKEEPER = 1;
    public static final int TYPE_REFEREE = 2;
    public static final int TYPE_LINESMAN = 3;
    public static final int TYPE_BALL = 4;
    public static final int TYPE_GOAL = 5;
    public static final int TYPE_CORNER_FLAG = 6;
    public static final int TYPE_COACH = 7;
    public static final int TYPE_CROWD = 8;
    public static final int TYPE_CAMERA = 9;
    public static final int TYPE_ARROW = 10;
    public static final int TYPE_CURSOR = 11;
    public static final int TYPE_SHADOW = 12;
    public static final int TYPE_MARKER = 13;
    public static final int TYPE_EFFECT = 14;
    public static final int TYPE_TEXT = 15;
    public static final int TYPE_ITEM = 16;
    public static final int TYPE_OBSTACLE = 17;
    public static final int TYPE_WALL = 19;
    public static final int TYPE_TRIGGER = 20;

    // LEFT Key //
    //Go Back
    public static final int LEFT_KEY_BACK = 0;
    // Go Menu Screen
    public static final int LEFT_KEY_MENU = 1;
    // change profile
    public static final int LEFT_KEY_CHANGE_PROFILE = 2;
    // Edit Profile
    public static final int LEFT_KEY_EDIT_PROFILE = 3;
    // Change Team
    public static final int LEFT_KEY_CHANGE_TEAM = 4;
    // Change Formation
    public static final int LEFT_KEY_CHANGE_FORMATION = 5;
    // Scouting Report
    public static final int LEFT_KEY_SCOUTING_REPORT = 6;
    // Next Icon
    public static final int LEFT_KEY_NEXT = 7;
    // Previous Icon
    public static final int LEFT_KEY_PREVIOUS = 8;

    //item type
    // Boots
    public static final int ITEM_BOOTS = 0;
    // Gloves
    public static final int ITEM_GLOVES = 1;
    // Shirts
    public static final int ITEM_SHIRT = 2;
    // shorts
    public static final int ITEM_SHORTS = 3;
    // socks
    public static final int ITEM_SOCKS = 4;
    // cup
    public static final int ITEM_CUP = 5;
    // medal
    public static final int ITEM_MEDAL = 6;
    //item special
    public static final int ITEM_SPECIAL = 7;
    // total type
    public static final int ITEM_TYPE_COUNT = 13;
    // medal  
    public static final int ITEM_MEDAL_SLOT = 12;

    /**
     * The twelve ids run consecutively from 0 to 11, so a boolean[12], or the low 12 bits of an
     * int, can hold one flag per id.
     */
    public static final int IS_AWAY = 0;
    public static final int IS_HOME = 1;
    public static final int IS_SOUTH = 2;
    public static final int IS_EAST = 3;
    public static final int IS_WEST = 4;
    public static final int IS_PRESS_RIGHT = 5;
    public static final int IS_PRESS_LEFT = 6;
    public static final int IS_PRESS_UP = 7;
    public static final int IS_PRESS_DOWN = 8;
    public static final int IS_PRESS_FIRE = 9;
    public static final int IS_USER_INPUT = 10;
    public static final int IS_SCREENSAVER = 11;

    /**
     * Levels span 0 to 31, which is 32 values. Stats share the top value of 31 but start at 4,
     * giving 28 possible stat values.
     */
    public static final int MIN_LEVEL = 0;
    public static final int MAX_LEVEL = 31;

    public static final int MIN_STAT = 4;
    public static final int MAX_STAT = 31;

    /**
     * Each cap limits its list to 10 entries, so valid indexes are 0 to 9.
     */
    public static final int MAX_PROFILES = 10;
    public static final int MAX_TOURNAMENTS = 10;
    public static final int MAX_SEASONS = 10;
    public static final int MAX_CUPS = 10;

    // Snow 
    public static final int SNOW_NONE = 0;
    /**
     * Snow levels rise from SNOW_NONE 0 to SNOW_HEAVY 3, so a larger value compares as heavier
     * snow.
     */
    public static final int SNOW_LIGHT = 1;
    public static final int SNOW_MEDIUM = 2;
    public static final int SNOW_HEAVY = 3;

    public static final int SNOW_DURATION = 700;
    // player state
    public static final int PLAYER_STATE_NORMAL = 0;
    /**
     * Player state ids skip 2: WAIT is 1 and PREV_WALK is 3.
     */
    public static final int PLAYER_STATE_WAIT = 1;

    public static final int PLAYER_STATE_PREV_WALK = 3;
    public static final int PLAYER_STATE_PREV_TURN = 4;

    // player walk
    public static final int WALK_COLLISION_ENABLED = 0;
    /**
     * Walk collision uses 0 for enabled, the reverse of SWITCH_ON 1 and SWITCH_OFF 0, so values
     * from the two groups must not be interchanged.
     */
    public static final int WALK_COLLISION_DISABLED = 1;

    // collision
    public static final int COLLISION_HIT = 1;

    //direction  
    public static final int DIR_UP = 0;
    /**
     * The eight directions take 0 to 7 and DIR_CENTER takes 8. DIR_COUNT, 9, counts all of them,
     * so an array of DIR_COUNT entries can be indexed by any DIR value.
     */
    public static final int DIR_DOWN = 1;
    public static final int DIR_LEFT = 2;
    public static final int DIR_RIGHT = 3;
    public static final int DIR_UP_LEFT = 4;
    public static final int DIR_UP_RIGHT = 5;
    public static final int DIR_DOWN_LEFT = 6;
    public static final int DIR_DOWN_RIGHT = 7;

    public static final int DIR_CENTER = 8;
    public static final int DIR_COUNT = 9;
    /**
     * Shot kinds and free kick kinds both start at 1, which leaves 0 outside both sets.
     */
    public static final int SHOT_LOW = 1;
    public static final int SHOT_HIGH = 2;
    public static final int SHOT_CURVE_LEFT = 3;
    public static final int SHOT_CURVE_RIGHT = 4;
    public static final int SHOT_LOB = 5;
    public static final int SHOT_POWER = 6;

    // Freekick type //
    public static final int FREEKICK_DIRECT = 1;
    public static final int FREEKICK_INDIRECT = 2;
    public static final int FREEKICK_PENALTY = 3;
    public static final int FREEKICK_CORNER = 4;

    // Physic Frames //
    public static final int PHYSIC_FRAME_STAND = 0;
    public static final int PHYSIC_FRAME_RUNNING = 1;
    public static final int PHYSIC_FRAME_45 = 2;
    public static final int PHYSIC_FRAME_HEADER_WAIT = 3;
    public static final int PHYSIC_FRAME_HEADER = 4;
    public static final int PHYSIC_FRAME_SLIDE = 5;
    public static final int PHYSIC_FRAME_HALT = 6;
    public static final int PHYSIC_FRAME_WAIT = 7;

    /**
     * BALL_OWNER_NONE is 0, so an unset owner reads as none. BALL_OWNER_HOME 1 and BALL_OWNER_AWAY
     * 2 do not match IS_HOME 1 and IS_AWAY 0 for the away side.
     */
    public static final int BALL_OWNER_NONE = 0;
    public static final int BALL_OWNER_HOME = 1;
    public static final int BALL_OWNER_AWAY = 2;
    public static final int BALL_OWNER_LOOSE = 3;
    public static final int SWITCH_ON = 1;
    public static final int SWITCH_OFF = 0;

    public static final int OUTFIELD_PLAYERS = 10;

    // Formation Colors
    public static final int FORMATION_COLOR_DEFAULT = 0;
    public static final int FORMATION_COLOR_SELECTED = 1;
    public static final int FORMATION_COLOR_DISABLED = 2;

    //SAVE CODES
    public static final int SAVE_GENERAL = 0;
    /**
     * Save codes cover 0 to 5, 7 to 14 and 19 to 23, leaving 6 and 15 to 18 unassigned. Each code
     * is distinct, but a loop cannot reach them all by counting up from 0 in steps of one without
     * hitting unassigned values.
     */
    public static final int SAVE_PROFILE = 1;
    public static final int SAVE_TEAM = 2;
    public static final int SAVE_TOURNAMENT = 3;
    public static final int SAVE_SEASON = 4;
    public static final int SAVE_CUP = 5;
    public static final int SAVE_MEDAL_MANAGER = 7;

    public static final int SAVE_MEDAL_STATES = 8;

    public static final int SAVE_SETTINGS = 9;

    public static final int SAVE_STATISTICS = 10;

    public static final int SAVE_SHOP = 11;

    public static final int SAVE_BATTLE_FIELD = 12;

    public static final int SAVE_BATTLE_ITEMS = 13;

    public static final int SAVE_OPPONENT = 14;

    public static final int SAVE_HEAT_MAP = 19;

    public static final int SAVE_GAMEPLAY = 20;

    public static final int SAVE_REPLAY = 21;

    public static final int SAVE_HIGHSCORE = 22;

    public static final int SAVE_TUTORIAL = 23;

    /**
     * Fifteen visible rows of 16 pixels take 15 * 16 = 240 pixels, which is less than the 267
     * pixels left after SOFTKEY_HEIGHT on a 320-pixel screen.
     */
    public static final int LIST_VISIBLE_ROWS = 15;
    public static final int LIST_ROW_HEIGHT = 16;
    public static final int LIST_STATIC = 0;
    public static final int LIST_SCROLLING = 1;

    //WeatherType

    public static final int WEATHER_SUNNY = 0;

    /**
     * Weather 0 to 4 and the groups that follow it through TUTORIAL_SUB_HEADING form one unbroken
     * run from 0 to 41: battle items 5 to 10, ball animations 11 to 15, field backgrounds 16 to
     * 18, shoe indicators 19 to 27, battle backgrounds 28 to 30, labels 31 to 38 and tutorial ids
     * 39 to 41. No two of them share a value.
     */
    public static final int WEATHER_RAIN = 1;

    public static final int WEATHER_SNOW = 2;

    public static final int WEATHER_FOG = 3;

    public static final int WEATHER_WIND = 4;

    //Battle Items

    public static final int BATTLE_ITEM_SHIELD = 5;

    public static final int BATTLE_ITEM_SPEED = 6;

    public static final int BATTLE_ITEM_POWER = 7;

    public static final int BATTLE_ITEM_FREEZE = 8;

    public static final int BATTLE_ITEM_BOMB = 9;

    public static final int BATTLE_ITEM_MAGNET = 10;

    // ANIM BALL

    public static final int ANIM_BALL_NORMAL = 11;

    public static final int ANIM_BALL_FIRE = 12;

    public static final int ANIM_BALL_ICE = 13;

    public static final int ANIM_BALL_GHOST = 14;

    public static final int ANIM_BALL_HEAVY = 15;

    // Football Field BG

    public static final int FIELD_BG_GRASS = 16;

    public static final int FIELD_BG_SAND = 17;

    public static final int FIELD_BG_ICE = 18;

    // ShoeIndicators

    public static final int SHOE_INDICATOR_POWER = 19;

    public static final int SHOE_INDICATOR_SPEED = 20;

    public static final int SHOE_INDICATOR_CONTROL = 21;

    public static final int SHOE_INDICATOR_ACCURACY = 22;

    public static final int SHOE_INDICATOR_CURVE = 23;

    public static final int SHOE_INDICATOR_STAMINA = 24;

    public static final int SHOE_INDICATOR_HEADER = 25;

    public static final int SHOE_INDICATOR_TACKLE = 26;

    public static final int SHOE_INDICATOR_SPECIAL = 27;

    // Battle FIELD BG

    public static final int BATTLE_BG_DAY = 28;

    public static final int BATTLE_BG_NIGHT = 29;

    public static final int BATTLE_BG_STORM = 30;

    // States

    public static final int LABEL_READY = 31;

    public static final int LABEL_GO = 32;

    public static final int LABEL_GOAL = 33;

    public static final int LABEL_MISS = 34;

    //Halves
    public static final int LABEL_FIRST_HALF = 35;

    public static final int LABEL_SECOND_HALF = 36;

    public static final int LABEL_EXTRA_TIME = 37;

    public static final int LABEL_PENALTIES = 38;

    //Tutorial

    public static final int TUTORIAL_HEADING = 39;

    public static final int TUTORIAL_TEXT = 40;

    //Tutorial Sub Heading

    public static final int TUTORIAL_SUB_HEADING = 41;

    //others

    public static final int RESULT_WIN = 0;

    public static final int RESULT_DRAW = 1;

    public static final int RESULT_LOSE = 2;

    public static final int PLAYER_HUMAN = 0;

    public static final int PLAYER_CPU = 1;

    // FlexibleText

    public static final int FLEXIBLE_TEXT_FIXED = 0;

    public static final int FLEXIBLE_TEXT_WRAP = 1;

    public static final int FLEXIBLE_TEXT_SCROLL = 2;

    // Destination Orientation
    public static final int DESTINATION_NONE = 0;

    /**
     * Destinations number up, down, left and right as 1 to 4, in the same order as DIR_UP 0 to
     * DIR_RIGHT 3, so for those four the DIR value is the DESTINATION value minus 1.
     * DESTINATION_NONE 0 has no DIR equivalent.
     */
    public static final int DESTINATION_UP = 1;

    public static final int DESTINATION_DOWN = 2;

    public static final int DESTINATION_LEFT = 3;

    public static final int DESTINATION_RIGHT = 4;

}
