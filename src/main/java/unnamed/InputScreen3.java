/*
 * Builds a text-entry screen from a compact spec string, shows it, and on OK sends the typed text
 * through MainCanvas.send with the stored prefix in front. The screen is either one TextBox or a
 * Form of TextFields. The canvas itself is an emoticon picker: the second command shows it, paint
 * draws a 3x3 grid of the current page, and a number key adds a brace-wrapped emoticon code to the
 * input, then goes back to the input screen. buildFromSpec must run before commandAction or the
 * key handlers, because they read screen and fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import misc.SafeKeyPresser;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class InputScreen3 extends Canvas	implements CommandListener,  PublicKeys
{

	/**
	 * Set only by an "(x:...)" modifier, so it keeps an earlier spec's value when a later spec has
	 * none; commandAction also checks it for "chatfb".
	 */
	public String prefix = "";
	/**
	 * The TextBox or Form last built; commandAction ignores commands from any other displayable.
	 */
	public Displayable screen;
	public TextField[] fields;
	/**
	 * buildFromSpec only ever sets this and useTextBox to true, so both persist across rebuilds on
	 * the same instance.
	 */
	public boolean emoticonEnabled;
	/**
	 * Emoticon page, 0 or 1; the picker shows emoticons page*9 through page*9+8.
	 */
	public int page;
	public boolean useTextBox;
	/**
	 * Kept so that input rejected by the numeric check can rebuild the same screen.
	 */
	public String originalSpec;
	/**
	 * Set by "(num"; commandAction then rejects input whose first character is not a digit.
	 */
	public boolean numeric = false;

	public InputScreen3()
	{
	}

	// spec: optional field count at index 6, "(...)" modifiers up to '>', then the labels
	public final void buildFromSpec( String spec )
	{
		this.originalSpec = spec;
		char numberOfFields;
		int idx, specLen;
		String title = "";
		boolean phone = false;
		int defaultMax = 32;

		int specEnd = spec.indexOf( '>' );
		idx = 6;
		// Only '1' to '8' count as a field count; '0' and '9' fall to one field and are not
		// consumed, so the modifier loop sees them.
		if( (spec.charAt(idx) > '0') && (spec.charAt(idx) < '9') )
		{
			numberOfFields = (char)(spec.charAt(idx) - '0');
			++idx;
		}
		else
		{
			numberOfFields = 1;
		}

		this.fields = new TextField[numberOfFields];
		for( int i = 0; i < this.fields.length; ++i )
		{
			// Every field starts unconstrained with room for 500 characters; modifiers below may
			// narrow this.
			this.fields[i] = new TextField( "", "", 500, TextField.ANY );
		}
		this.numeric = false;

		// Stops when idx passes '>' or drops to 0 or below. A modifier without its closing ')'
		// makes indexOf return -1, so idx becomes 0 and parsing ends.
		while( idx > 0 && idx < specEnd )
		{
			if( spec.startsWith("(x:", idx) )
			{
				// Example: "(x:msg )" makes the prefix "msg ".
				specLen = spec.indexOf( ')', idx );
				this.prefix = spec.substring( idx + 3, specLen );
				idx = specLen + 1;
			}
			else if( spec.startsWith("(t:", idx) )
			{
				specLen = spec.indexOf( ')', idx );
				title = spec.substring( idx + 3, specLen );
				idx = specLen + 1;
			}
			else if( spec.startsWith("(@)", idx) )
			{
				this.emoticonEnabled = true;
				idx += 3;
			}
			
			else if( spec.startsWith("(num", idx) )
			{
				// "(num-2)" constrains field 2, plain "(num)" field 0.
				this.fields[ parseFieldIndex(spec, idx) ].setConstraints( TextField.NUMERIC );
				this.numeric = true;
				idx = spec.indexOf( ')', idx ) + 1;
			}
			else if( spec.startsWith("(phone", idx) )
			{
				this.fields[ parseFieldIndex(spec, idx) ].setConstraints( TextField.PHONENUMBER );
				phone = true;
				idx = spec.indexOf( ')', idx ) + 1;
			}
			else if( spec.startsWith("(box)", idx) )
			{
				this.useTextBox = true;
				idx += 5;
			}
			else if( spec.startsWith("(", idx) )
			{
				// A "(n)" or "(n-k)" modifier sets the maximum size of field k (field 0 without
				// "-k"). The '-' only counts if it comes before the modifier's ')', otherwise the
				// number runs up to ')'.
				specLen = spec.indexOf( '-', idx );
				if( specLen < 0 || specLen > spec.indexOf( ')', idx ) )
					specLen = spec.indexOf( ')', idx );
				// Example "(12-1)": the '-' precedes ')', so "12" is parsed and field 1 gets a
				// maximum of 12. The last size modifier also becomes the TextBox size.
				specLen = Integer.parseInt( spec.substring(idx + 1, specLen) );
				this.fields[ parseFieldIndex(spec, idx) ].setMaxSize( specLen );
				defaultMax = specLen;
				
				idx = spec.indexOf( ')', idx ) + 1;
			}
			else
			{
				// anything else is skipped up to just past the next ')'
				idx = spec.indexOf( ')', idx ) + 1;
			}
		}

		if( this.useTextBox )
		{
			// defaultMax is 32 unless a size modifier appeared; phone wins over numeric.
			TextBox box = new TextBox( title, "", defaultMax, TextField.ANY );
			if( phone )
			{
				box.setConstraints( TextField.PHONENUMBER );
			}
			else if( numeric )
			{
				box.setConstraints( TextField.NUMERIC );
			}
			// The text after '>' is split at the first 0x1D: the part before it is the title, the
			// rest is preset text. This replaces any "(t:...)" title. If 0x1D is missing or comes
			// first, the whole remainder becomes the title.
			box.setTitle( (idx=(spec=spec.substring(specEnd+1)).indexOf((char)0x1D)) > 0 ?
						  spec.substring( 0, idx ) : spec );
			if( idx > 0 )
			{
				box.setString( spec.substring(idx + 1) );
			}
			this.screen = box;
		}
		else
		{
			Form form = new Form( title );
			String back = null;
			// A 0x1F after '>' marks trailing text that is appended to the form as a plain string
			// below the fields.
			if( (idx = spec.indexOf((char)0x1F, specEnd)) > 0 )
			{
				back = spec.substring( idx + 1 );
				spec = spec.substring( 0, idx );
			}
			// Tokens separated by 0x1E label the fields in order. Extra tokens are ignored by the
			// break below, and fields with no token keep an empty label.
			MainCanvas.instance.initTokenizer( spec, specEnd + 1, "\u001E" );
			int i = 0;
			int k = 0;
			while( (spec = MainCanvas.instance.nextToken()) != null )
			{
				int index;
				if( (index = spec.indexOf((char)0x1D)) > 0 )
				{
					String label = spec.substring(0, index );
					fields[i].setLabel( label );
					// the preset text is set without constraints, then they are restored
					k = fields[i].getConstraints();
					fields[i].setConstraints( TextField.ANY );
					fields[i].setString( spec.substring(index + 1) );
					fields[i].setConstraints( k );
				}
				else
				{
					fields[i].setLabel( spec );
				}
				if( ++i == this.fields.length ) { break; }
			}
			for( i = 0; i < this.fields.length; ++i )
			{
				form.append( this.fields[i] );
			}
			if( back != null )
			{
				form.append( back );
			}
			this.screen = form;
		}

		// commandAction matches commands by these exact label literals, so both places must use
		// the same strings.
		this.screen.addCommand( new Command("\u786e\u5b9a", Command.OK, 1) );
		if( this.emoticonEnabled )
			this.screen.addCommand( new Command("\u8868\u60c5", Command.BACK, 2) );
		this.screen.setCommandListener( this );

		MainCanvas.setCurrent( this.screen );
	}

	private static int parseFieldIndex( final String data, final int index )
	{
		// Looks only at the character before ')', so it returns a single digit. "(num-2)" gives 2;
		// "(12)" gives 0, because '2' is preceded by '1', not '-'.
		int i = data.indexOf( ')', index ) - 1;
		if( data.charAt(i) >= '0' && data.charAt(i) <= '9' && data.charAt(i-1) == '-' )
		{
			return data.charAt( i ) - '0';
		}
		return 0;
	}

	public final void commandAction( Command c, Displayable d )
	{
		String label;

		// The minimize command is handled before the displayable check, whatever screen sent it.
		if( c == FakeDisplay.cmdMINIMIZE )
		{
			CalraRel.midletMinimized();
			return;
		}

		if( d == this.screen )
		{
			label = c.getLabel();
			if( "\u786e\u5b9a".equals(label) )
			{
				// MainCanvas is shown before anything else, so the early returns below leave it on
				// screen, except the numeric rebuild, which shows the input screen again.
				MainCanvas.setCurrent( MainCanvas.instance );
				String data = null;
				if( this.useTextBox )
				{
					data = this.filterEmoticons( ((TextBox)this.screen).getString() );
				}
				else
				{
					data = this.filterEmoticons( this.fields[0].getString() );
					for( int i = 1; i < this.fields.length; ++i )
					{
						// Fields are joined with 0x1E, the same separator the spec uses for
						// labels. With several fields the result is therefore never empty.
						data = data + "\u001E" + this.filterEmoticons( this.fields[i].getString() );
					}
				}

				if( "".equals(data) && this.prefix.startsWith( "chatfb" ) )
				{
					return;
				}
				else if( this.numeric && data.length() > 0 && (data.charAt(0) < '0' || data.charAt(0) > '9') )
				{
					// not a number: show the input screen again
					this.buildFromSpec(this.originalSpec);
					return;
				}

				data = this.prefix + data;

				// When both prefix and input are empty, "?" is sent instead.
				if( "".equals(data) )
					MainCanvas.send( "?" );
				else
					MainCanvas.send( data );
			}
			else if( "\u8868\u60c5".equals(label) )
			{
				// Shows this canvas as the emoticon picker.
				MainCanvas.setCurrent( this );
				this.repaint();
			}
		}
	}

	private static String filterEmoticons( String data )
	{
		// Deletes control characters, checks each brace pair against MainCanvas.emoticons using a
		// stack of '{' positions, and replaces unknown codes. Example: if "zz" is not listed,
		// "a{zz}b" becomes "a{:-D}b". Inner pairs close first, as in "{a{b}}".
		StringBuffer buffy = new StringBuffer( data );
		Vector stack = new Vector();
		String str;

		for( int i = 0, ae; i < buffy.length(); ++i )
		{
			ae = buffy.charAt( i );
			if( ae == 10 || ae == 13 || ae < 32 ) // CR, LF, or < SPACE should not be in the string
			{
				// The decrement makes the loop look again at the character that shifted into
				// position i.
				buffy.deleteCharAt( i-- );
				continue;
			}
			else if( ae == '{' )
			{
				stack.addElement( new Integer(i) );
			}
			else if( ae == '}' )
			{
				if( stack.size() == 0 )
				{
					buffy.deleteCharAt( i-- );
					continue;
				}

				ae = ((Integer)stack.lastElement()).intValue();
				stack.removeElementAt( stack.size() - 1 );

				// The code between the matching '{' and this '}'.
				str = buffy.toString().substring( ae + 1, i );
				boolean ok = false;
				for( int j = 0; j < MainCanvas.emoticons.length; ++j )
				{
					if( str.equals(MainCanvas.emoticons[j]) )
					{
						ok = true;
						break;
					}
				}
				// unknown emoticon codes are replaced by a default one
				if( ok == false )
				{
					buffy.delete( ae, i + 1 );
					buffy.insert( ae, "{:-D}" );
					// This lands on the inserted '}' (index ae+4 of the five characters), so
					// scanning resumes just after the replacement.
					i = ae + 4;
				}
			}
		}
		// drop unmatched opening braces
		while( stack.size() > 0 )
		{
			// Removing from the last index backwards keeps the earlier stored positions valid.
			int ae = ((Integer)stack.lastElement()).intValue();
			buffy.deleteCharAt( ae );
			stack.removeElementAt( stack.size() - 1 );
		}
		return buffy.toString();
	}

	public final void paint( Graphics g )
	{
		int w, bh, left, top, lastY, rowHeight, x;

		// The panel is 100 px wide, at most 100 px high, and centred. Example: height 100 and font
		// height 14 give rows of (100-28)/3 = 24 px.
		w = 100;
		bh = getHeight() < w ? getHeight() : w;
		rowHeight = (bh - 2*MainCanvas.fontHeight) / 3;	// row height
		left = (getWidth() - w) / 2;
		top = (getHeight() - bh) / 2;

		g.setColor( 0xFFFFFF );
		g.fillRect( left, top, w, bh );
		g.setColor( 0 );
		g.drawRect( left, top, w - 1, bh - 1 );

		g.fillRect( left + 2, top + 2, w - 4, MainCanvas.fontHeight + 3 );
		g.setColor( 0xFFFFFF );
		g.drawString( "\u6309\u6570\u5b57\u952e\u9009\u62e9", getWidth() / 2, top + 2, Graphics.HCENTER | Graphics.TOP );
		g.setColor( 0 );

		lastY = top + 7 + MainCanvas.fontHeight;
		// 3x3 grid: key number followed by the emoticon of the current page
		for( int i, j = 0; j < 3; lastY += rowHeight, ++j )
		{
			x = left + 2;
			for( i = 0; i < 3; ++i )
			{
				// Each cell is 33 px wide: 10 for the digit and 23 for the emoticon.
				g.setClip( x, lastY, 33, rowHeight );
				g.drawString( Integer.toString(j*3 + i + 1), x, lastY, Graphics.LEFT | Graphics.TOP );

				x += 10;
				// Page 1 shows emoticons 9 to 17.
				MainCanvas.instance.drawEmoticon( g, x, lastY, page*9 + j*3 + i );
				x += 23;
			}
		}

		MainCanvas.instance.drawSoftKey( g, left + 2, top + bh - 11, 0 );
		MainCanvas.instance.drawSoftKey( g, left + 87, top + bh - 11, 1 );
	}

	/**
	 * Each key event runs on its own thread through SafeKeyPresser, with mode 0 here, 1 for
	 * repeats and 2 for releases.
	 */
	protected void keyPressed( int keycode )
	{
		(new Thread(new SafeKeyPresser(this, keycode, 0))).start();
	}

	static { CalraRel.classLoaded("y"); }

	/**
	 * Reports the same class tag as the static initializer.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("y");
	}

	protected void keyRepeated( int keycode )
	{
		(new Thread(new SafeKeyPresser(this, keycode, 1))).start();
	}

	protected void keyReleased( int keycode )
	{
		(new Thread(new SafeKeyPresser(this, keycode, 2))).start();
	}

	public void ___keyPressed( int keycode )
	{
		// A true result from CalraRel consumes the key.
		if( CalraRel.keyPressed(this, keycode) )
			return;

		// Example: key 5 on page 1 selects emoticon 4 + 9 = 13.
		if( keycode >= Canvas.KEY_NUM1 && keycode <= Canvas.KEY_NUM9 )
		{
			// append the chosen emoticon code to the shown text box, else to the first field
			int pressed = keycode - Canvas.KEY_NUM0 - 1 + (this.page * 9);
			String data = (this.useTextBox ? ((TextBox)this.screen).getString() : this.fields[0].getString()) + '{' + MainCanvas.emoticons[pressed] + '}';

			// An emoticon that would make the text longer than the maximum size is dropped
			// silently.
			if( this.useTextBox && data.length() <= ((TextBox)this.screen).getMaxSize() )
				((TextBox)this.screen).setString( data );
			else if( !this.useTextBox && data.length() <= this.fields[0].getMaxSize() )
				this.fields[0].setString( data );
			// Returns to the input screen whether or not the code was added.
			MainCanvas.setCurrent( this.screen );
			return;
		}

		switch( keycode )
		{
			// soft keys: back to the input screen
			case -6:
			case -7:
			{
				MainCanvas.setCurrent( this.screen );
				break;
			}

			// switch the emoticon page
			case -3:
			case Canvas.KEY_NUM4:
			case -4:
			case Canvas.KEY_NUM6:
			case -2:
			case -5:
			{
				// Toggles between the two pages and redraws the grid.
				page = 1 - page;
				repaint();
				break;
			}
		}
	}

	public void ___keyRepeated( int keycode )
	{
		// Only offers the key to CalraRel; repeats have no handling of their own here.
		if( CalraRel.keyRepeated(this, keycode) )
			return;
	}

	public void ___keyReleased( int keycode )
	{
		// Only offers the release to CalraRel.
		if( CalraRel.keyReleased(this, keycode) )
			return;
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
