/**
 * Callbacks through which the pay screen reads keys, repaints and exits.
 */
interface PayScreenHost {
	public int pollKeyCode();
	public void repaintScreen();
	public void goBack();
}
