import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method is abstract, so an implementation must supply all of them: the grid calls keyed by
 * x and y as well as the Menu-building ones.
 */
public abstract interface GameInterface {

	public abstract int getCellValue(int x, int y);

	public abstract void placeObject( int x, int y, Menu menu );

	public abstract boolean isActive( int index );

	public abstract void activate( int index );

	public abstract void drawLayer( int layer, Graphics g );

	public abstract void drawLayerWith( int layer, Graphics g, ScrollBackground background );

	public abstract void setTile( int x, int y, int tile );

	public abstract void fillRegion( int x, int y, int width, int height );

	public abstract String getLabel( int index, int x, int y );

	public abstract boolean isBlocked( int x, int y );

	public abstract int getValue( int index );

	public abstract int getCount( int index );

	public abstract void setVisible( boolean visible );

	public abstract void moveTo( int x, int y );

	public abstract void setOffset( int x, int y );

	public abstract void scrollTo( int x, int y );

	public abstract boolean isEnabled( int index );

	public abstract void reset();

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract void addItem( int id, Menu menu, int flags );

	public abstract boolean hasItem( int id );

	public abstract void addSprite( int id, Menu menu, int x, int y, int flags );

	public abstract void addText( Menu menu, String text, Sprite sprite, int flags );

	public abstract void addImageText( Menu menu, String text, Image image, int flags );

	public abstract void addAt( Menu menu, int x, int y );

	public abstract void addButton( int id, Menu menu, int x, int y, String text, Sprite sprite, Image[] images, int flags );

	public abstract void addComplexButton( int id, Menu menu, int x, String text, Sprite sprite, Image[] images, String[] labels, Sprite labelSprite, Image[] labelImages, int flags );

	public abstract void setSize( int width, int height );

	public abstract void addLabel( Menu menu, int x, int y, String text, String hint, Sprite sprite, Image[] images, int width, int flags );

	public abstract void attachTo( Menu menu, int index );

	public abstract void attach( Menu menu );

	public abstract void paintLayer( Graphics g, int layer );
}
