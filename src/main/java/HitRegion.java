final class HitRegion
{
	/**
	 * Width and height stay zero, so contains never matches.
	 */
	HitRegion(String text, int x, int y, int groupid, int itemid, int type)
	{
		this.x=x; this.y=y; 
		this.groupId=groupid; this.itemId=itemid; 
		this.label=text;
		this.state=type;
	}
	
	HitRegion(int _x, int _y, int w, int h, int type)
	{
		x=_x; y=_y; height=h; width=w; 
		this.state=type;
	}
	
	public final boolean contains(int mx, int my)
	{
		// Strict comparisons exclude points lying on the edges.
		if(mx>x && mx<x+width && 
				my>y && my<y+height)
			return true;
	    return false;
	}
	
	public int x;
	public int y;
	public int height;
	public int width;
	
	public int reserved1;
	public int reserved2;
	public int reserved3;	
		
	public int state;
	public int groupId=-1;
    public int itemId=-1;
    public String label=null;
}
