/*
 * Declares only abstract methods, so each implementation supplies all of the behaviour. The int
 * results of handleKey, getNextState and getTransitionDelay carry the caller's next step or delay.
 * The boolean queries queryFlag, isMenuEnabled, canPause and isFixedItem gate actions by state or
 * option. The add*, setMenuIndex, setMenuStyle and layoutMenu methods all take the Menu they act
 * on as a parameter, so a menu is built by a series of calls on one instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks MidletApp drives the game through: per-state update, paint, input and flags, the
 * load groups, and the Menu-building steps.
 */
public abstract interface GameInterface {

	public abstract int handleKey(int state, int elapsed);

	public abstract void configureMenu( int menuId, int menuType, Menu menuInstance );

	public abstract boolean queryFlag( int state );

	public abstract void runCommand( int menuId );

	public abstract void paintScreen( int state, Graphics g );

	public abstract void paintOverlay( int selection, Graphics g, ScrollBackground overlay );

	public abstract void onAction( int button, int keyCode, int action );

	public abstract void onEvent( int button, int x, int y, int action );

	public abstract String getLabel( int menuId, int textId, int itemIndex );

	public abstract boolean isFixedItem( int option, int optionId );

	public abstract int getNextState( int mode );

	public abstract int getTransitionDelay( int button );

	public abstract void setPaused( boolean paused );

	/**
	 * createScreens and disposeScreens take a step index, so both can be driven over several
	 * calls.
	 */
	public abstract void createScreens( int onScreen, int step );

	public abstract void disposeScreens( int state, int step );

	public abstract void onKeyConfirm( int button, int action );

	public abstract boolean isMenuEnabled( int keyState );

	public abstract void requestBack();

	public abstract void onEnter();

	public abstract void onUpdate();

	public abstract void requestPause();

	public abstract void prepareMenu( int menuId, Menu menuObj, int phase );

	public abstract boolean canPause( int state );

	public abstract void addOption( int mode, Menu menu, int count, int index, int totalCount );

	public abstract void addSpriteItem( Menu menuObj, String itemName, Sprite itemSprite, int animType );

	public abstract void addImageLabel( Menu menuObj, String labelText, Image labelImage, int type );

	public abstract void setMenuIndex( Menu menuObj, int indexType, int selectedIndex );

	/**
	 * Each item is given its label text, an optional icon, and a rank as an icon plus an image set
	 * and level.
	 */
	public abstract void addLabeledItem( int action, Menu menuObj, int rowCount, int colCount, String labelText, Sprite rankIcon, Image[] rankImage, int rankLevel );

	public abstract void addTextOption( int state, Menu menu, int labelId, String text, Sprite icon, Image[] iconFrames, String[] bgText, Sprite rankIcon, Image[] rankImage, int rankLevel );

	public abstract void checkAction( int option, int actionType );

	public abstract void addMenuItem( Menu subMenu, int itemWidth, int itemHeight, String value, String label, Sprite subIcon, Image[] iconImages, int rank, int xOffset );

	public abstract void setMenuStyle( Menu menu, int style );

	public abstract void layoutMenu( Menu menu );

	public abstract void paintResults( Graphics g, int progress );
}
