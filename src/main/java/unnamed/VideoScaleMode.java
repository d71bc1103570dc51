package unnamed;

/**
 * Video scaling choices. Ordinals follow declaration order, so reordering changes them.
 */
public enum VideoScaleMode 
{
	/**
	 *  Do not scale; Original size.
	 */
	ORIGINAL, 
	
	/**
	 * Scale to fit.
	 */
	FIT, 
	
	/**
	 * Scale to full screen.
	 */
	FULL_SCREEN;
}
