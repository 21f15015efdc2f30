package unnamed;

/**
 * A fighter as property.bin describes it. data holds the face id, the job id, then the base values
 * of the 19 stat pages. dropTable holds a monster's drops as (item id, percent) pairs.
 */
public final class FighterTemplate {
	public int[] data;
	public String name;
	public short[] skills;
	public short[] dropTable;
}
