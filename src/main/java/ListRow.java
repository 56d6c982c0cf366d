/*
 * A checkbox row drawn at vertical position y: a highlight bar when highlighted, a checked or
 * unchecked icon from the shared strip, then the label, which is white on the bar and black
 * otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class ListRow {
		String label;
		boolean checked=false;
		boolean highlighted=false;
		int y=0;
		private ListRow(){}
		
		ListRow(String label){
			this.label=label;
		}
		final void paint(Graphics g){
            
            if(highlighted)
            {
            	g.setColor(0x899bff);
                g.fillRect(1, y, 126, 16);
            }
            g.setColor(0x0);
            if(checked){
            	MainScreen.drawImagePart(MainScreen.imgIcons, 126, 0, 14, 14, 2, y+2, g);
        		
            }
            if(!checked){
            	MainScreen.drawImagePart(MainScreen.imgIcons, 112, 0, 14, 14, 2, y+2, g);
            }
            if(this.highlighted)
	        	g.setColor(0xffffff);
            else
            	g.setColor(0x0);
            g.drawString(label, 19, y+2-1, Graphics.TOP|Graphics.LEFT);
            
          }
		}
