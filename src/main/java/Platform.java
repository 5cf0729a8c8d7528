/**
 * A run of cover cells in one map row: the thing a fighter stands on.
 */
public final class Platform {

	public int row;
	public int column;
	public int span;
}
