package welraVel.swt;

import org.eclipse.swt.SWT;

import welraVel.CommonKey;

/**
 * This event tracker class transforms SWT keyboard events to the cross-platform
 * {@link CommonKey} values the add-on works with.
 */
public class SWTKeyTracker{

	public CommonKey recognizeKey(int stateMask, int keyCode, char character) {
		if (stateMask == SWT.SHIFT && keyCode == SWT.ARROW_LEFT)
			return CommonKey.selectLeft;
		
		if (stateMask == SWT.SHIFT && keyCode == SWT.ARROW_RIGHT)
			return CommonKey.selectRight;

		if ((stateMask & SWT.CTRL) == SWT.CTRL && (stateMask & SWT.SHIFT) == SWT.SHIFT && keyCode == SWT.ARROW_LEFT)
			return CommonKey.selectTokenLeft;

		if ((stateMask & SWT.CTRL) == SWT.CTRL && (stateMask & SWT.SHIFT) == SWT.SHIFT && keyCode == SWT.ARROW_RIGHT)
			return CommonKey.selectTokenRight;
		
		if ((stateMask & SWT.CTRL) == SWT.CTRL && keyCode == 'c')
			return CommonKey.copy;
		
		if (stateMask ==  SWT.CTRL && keyCode == 'v')
			return CommonKey.past;


		switch (keyCode) {
		case '\n':
		case '\r': return CommonKey.returnKey;			
		case SWT.ARROW_LEFT: return CommonKey.left;
		case SWT.ARROW_RIGHT: return CommonKey.right;
		case SWT.ARROW_UP: return CommonKey.up;
		case SWT.ARROW_DOWN: return CommonKey.down;
		case '\b': return CommonKey.backspace;
		case SWT.DEL: return CommonKey.del;
		}

		if (character == '\u0000') 
			return CommonKey.unknown;


		return CommonKey.character;
	}

}
