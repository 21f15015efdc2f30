package unnamed;

/**
 * One item, equipment piece or spell. Kinds: 0..3 field consumables (odd kinds act on the whole
 * party, kind % 4 above 1 revives), 4..5 battle items, 10..14 equipment (slot kind - 10), 20..25
 * spells, 30 key items. params by kind: consumables {icon, -, hpMode, hp, mpMode, mp}; equipment
 * {icon, job, stars, then page, column, amount triples}; spells {icon, animation, mpCost,
 * bonusPage, hpMode, hp, mpMode, mp}. buffData comes in groups of four: stat, mode, value, turns.
 */
public final class Item {
	public int id;
	public byte kind;
	public String name;
	public String description;
	public short price;
	// owned, 0..9
	public byte count;
	// worn by the party, part of count
	public byte usedCount;
	// the menu list a chosen row opens, or -1 for none
	public byte target = -1;
	public short[] params;
	public short[] buffData;

	public Item(int id, byte kind, String name, String description, short price, short[] params, short[] buffData) {
		this.id = id;
		this.kind = kind;
		this.name = name;
		this.description = description;
		this.price = price;
		this.params = params;
		this.buffData = buffData;
	}
}
