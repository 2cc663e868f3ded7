/**
 * Holds a rectangular hit area tagged with an action id. The text constructor sets position,
 * style, state and label but leaves width and height zero. contains tests strictly inside, so
 * points on an edge miss.
 */
final class HitRegion
{
	HitRegion(String text, int x, int y, int style, int widgetState, int actionId)
	{
		this.x=x; this.y=y; 
		this.style=style; this.widgetState=widgetState; 
		this.label=text;
		this.actionId=actionId;
	}
	
	HitRegion(int _x, int _y, int w, int h, int actionId)
	{
		x=_x; y=_y; height=h; width=w; 
		this.actionId=actionId;
	}
	
	public final boolean contains(int mx, int my)
	{
		if(mx>x && mx<x+width && 
				my>y && my<y+height)
			return true;
	    return false;
	}
	
	public int x;
	public int y;
	public int height;
	public int width;
	
	public int textX;
	public int textY;
	public int frame;	
		
	public int actionId;
	public int style=-1;
    public int widgetState=-1;
    public String label=null;
}
