/*
 * Models one combatant: stat rows built from a template, timed buffs, equipment, skills, and the
 * screen state used to animate it and draw it with an HP bar. attack, applyEffects and
 * applyRecovery change this fighter's own HP and MP. They record each change in hpDelta and
 * mpDelta, which draw later reads to animate the bar and show a number. Current HP and MP live in
 * column 0 of their rows, while their caps come from column 3, the total. save and load must keep
 * the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter
{

	static final int STAT_MAX_HP = 2;

	static final int STAT_HP = 3;

	static final int STAT_MAX_MP = 4;

	static final int STAT_MP = 5;

	/**
	 * Column indices into each buffs row; BUFF_SEGMENTS is the row width.
	 */
	static final int BUFF_SEGMENT_MOD = 0;

	static final int BUFF_SEGMENT_VAL = 1;

	static final int BUFF_SEGMENT_TURNS = 2;

	static final int BUFF_SEGMENTS = 3;

	public int id;

	public int faceId;

	public String imageName;

	// per stat: base, bonus, percent, total, extra
	public int[][] stats;

	// per stat: mode, value, remaining turns
	private int[][] buffs = new int[19][3];

	/**
	 * Indexed by item.kind - 10. Each entry holds the id of the item equipped in that slot, or 0;
	 * equip adds or subtracts the id.
	 */
	public short[] equipped = new short[5];

	public short[] skills;

	public short[] dropTable;

	public int skillCursor;

	public boolean isMonster;

	public int job;

	public int unitIndex;

	public boolean isDown;

	/**
	 * template.data[0] is the face id and data[1] the job id. Entries from data[2] on fill stat
	 * pages 0 upward, so at most 19 of them fit; pages not covered stay null.
	 */
	public Fighter(int id, boolean isMonster)
	{
		final FighterTemplate template = Assets.getFighterTemplate(id);

		faceId = template.data[0];
		imageName = "fighter_" + faceId;

		this.isMonster = isMonster;
		job = template.data[1];
		this.id = id;

		name = template.name;
		stats = new int[19][];
		for (int i = 2; i < template.data.length; i++)
		{
			// Each row starts as base v, bonus 0, percent 100, total v, extra 0, so the total
			// already equals (base + bonus) * percent / 100, the way equip recomputes it.
			stats[i - 2] = new int[] { template.data[i], 0, 100, template.data[i], 0 };
		}
		if (!isMonster)
		{
			// Non-monsters get row 1 column 0 from the row 0 base through
			// GameUtils.calcExperience; monsters keep the template value.
			setStat(1, 0, GameUtils.calcExperience(getStat(0, 0)), true);
		}
		if (template.skills != null)
		{
			// Monsters get exactly their template skills; other fighters get 24 slots, with the
			// template skills in front and zeros after.
			if (isMonster)
			{
				skills = new short[template.skills.length];
			}
			else
			{
				skills = new short[24];
			}
			for (int i = 0; i < template.skills.length; i++)
			{
				skills[i] = template.skills[i];
			}
		}
		else
		{
			skills = new short[24];
		}
		dropTable = template.dropTable;
	}

	/**
	 * With clear set, every buff ends at once. Otherwise each active buff loses one turn and stops
	 * at 0, which getBuffedStat treats as inactive.
	 */
	public final void tickBuffs(boolean clear)
	{
		for (int i = 0; i < buffs.length; i++)
		{
			if (clear)
			{
				buffs[i][BUFF_SEGMENT_TURNS] = 0;
			}
			else
			{
				if (buffs[i][BUFF_SEGMENT_TURNS] > 0)
				{
					buffs[i][BUFF_SEGMENT_TURNS]--;
				}
			}
		}
	}

	public final int getStat(int page, int type)
	{
		return stats[page][type];
	}

	/**
	 * absolute overwrites the cell; otherwise value is added, so a negative value subtracts.
	 */
	public final void setStat(int page, int type, int value, boolean absolute)
	{
		if (absolute)
		{
			stats[page][type] = value;
		}
		else
		{
			stats[page][type] += value;
		}
	}

	/**
	 * Order is all 19 stat rows, skills, equipped, isDown; load reads the same order. Any
	 * failure surfaces as a RuntimeException without the cause.
	 */
	public final void save(DataOutputStream out)
	{
		try
		{
			for (int i = 0; i < stats.length; i++)
			{
				GameUtils.writeIntArrayBinary(out, stats[i]);
			}
			GameUtils.writeShortArrayBinary(out, skills);
			GameUtils.writeShortArrayBinary(out, equipped);
			out.writeBoolean(isDown);
		}
		catch (Exception ex)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Replaces whole arrays with what the stream holds, so their lengths come from the save rather
	 * than from the constructor.
	 */
	public final void load(DataInputStream in)
	{
		try
		{
			for (int i = 0; i < stats.length; i++)
			{
				stats[i] = GameUtils.readIntArrayBinary(in);
			}
			skills = GameUtils.readShortArrayBinary(in);
			equipped = GameUtils.readShortArrayBinary(in);
			isDown = in.readBoolean();
		}
		catch (Exception ex)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Also clears the frame and vertical offsets left by a running animation.
	 */
	public final void setPosition(int x, int y)
	{
		screenX = x;
		screenY = y;
		frameX = 0;
		frameY = 0;
		offsetY = 0;
	}

	/**
	 * Starts from the total column. Mode 1 adds the buff value; any other mode scales by a
	 * percent. With total 50 and value 20, mode 1 gives 70 and mode 0 gives 50 * 120 / 100 = 60.
	 */
	public final int getBuffedStat(int stat)
	{
		int value = stats[stat][3];
		if (buffs[stat][BUFF_SEGMENT_TURNS] > 0)
		{
			if (buffs[stat][BUFF_SEGMENT_MOD] == 1)
			{
				value += buffs[stat][BUFF_SEGMENT_VAL];
			}
			else
			{
				value = value * (100 + buffs[stat][BUFF_SEGMENT_VAL]) / 100;
			}
		}
		return value;
	}

	/**
	 * Restarts at the first step of the chosen sequence; mode 0 means idle.
	 */
	public final void setAnimMode(int mode)
	{
		animMode = mode;
		animStep = 0;
		frameX = 0;
		frameY = 0;
	}

	public final void attack(Fighter target, int chance)
	{
		// The loss grows with the other fighter's stat 6 over this fighter's stat 8. With 20
		// against 10 and chance 10 it is -(10 * 11 * 10 / 10) = -110.
		int damage = -((target.getBuffedStat(6) - getBuffedStat(8)) * 11 * chance / 10);
		// A zero or positive result, when this fighter's stat 8 is at least as high, still costs a
		// small random amount from GameUtils.nextRandom(3) + 1.
		if (damage > -1)
		{
			damage = -(GameUtils.nextRandom(3) + 1);
		}
		final int base = damage;
		// For each of rows 14 to 17 whose extra column is set on the other fighter, this fighter's
		// total in that row adds that percent of the base loss.
		for (int i = 14; i <= 17; i++)
		{
			if (target.getStat(i, 4) != 0)
			{
				damage += base * getStat(i, 3) / 100;
			}
		}
		// Current HP is kept in column 0 and capped through GameUtils.clamp by the max HP total.
		final int newHp = GameUtils.clamp(damage + getStat(STAT_HP, 0), getStat(STAT_MAX_HP, 3));
		hpDelta = newHp - getStat(STAT_HP, 0);
		setStat(STAT_HP, 0, newHp, true);
		mpDelta = 0;
	}

	public final void applyEffects(Fighter target, Item item)
	{
		// Layout read here: params[3] bonus stat row, [4] HP mode, [5] HP amount, [6] MP mode, [7]
		// MP amount. Mode 1 means a flat amount; anything else means a percent.
		final short hpEffect = item.params[5];
		final short mpEffect = item.params[7];
		if (hpEffect != 0)
		{
			int hpAfter = 0;
			// When both fighters are on the same side, the item heals this fighter; otherwise it
			// hurts it.
			if (target.isMonster == isMonster)
			{
				if (item.params[4] == 1)
				{
					hpAfter = hpEffect;
				}
				else
				{
					// Percent heal of the cap: max HP 200 with hpEffect 25 heals 50.
					hpAfter = getStat(STAT_MAX_HP, 3) * hpEffect / 100;
				}
				// Item types whose (type - 20) % 4 is 2 or 3 clear isDown, e.g. 22 and 23 but not
				// 20 or 21.
				if ((item.kind - 20) % 4 > 1)
				{
					isDown = false;
				}
			}
			else
			{
				if (item.params[4] == 1)
				{
					hpAfter = -hpEffect;
				}
				else
				{
					// With the other fighter's stat 7 at 50, hpEffect 100 and this fighter's stat
					// 9 at 10: 50 * 100 * 120 / 100 = 6000, minus 10 * 144 = 1440, gives 4560, /
					// 100 = 45, so -45.
					hpAfter = -((target.getBuffedStat(7) * hpEffect * 120 / 100 - getBuffedStat(9) * 144) / 100);
					// A hit always takes at least 1 HP.
					if (hpAfter > -1)
					{
						hpAfter = -1;
					}
					final short bonusPage;
					if ((bonusPage = item.params[3]) != 0)
					{
						// A nonzero bonus row scales the loss by its total as a percent: -45 with
						// a total of 20 becomes -45 + -9 = -54.
						hpAfter += hpAfter * getStat(bonusPage, 3) / 100;
					}
				}
			}
			final int newHp = GameUtils.clamp(hpAfter + getStat(STAT_HP, 0), getStat(STAT_MAX_HP, 3));
			hpDelta = newHp - getStat(STAT_HP, 0);
			setStat(STAT_HP, 0, newHp, true);
		}
		else
		{
			hpDelta = 0;
		}
		if (mpEffect != 0)
		{
			int mpAfter = 0;
			if (item.params[6] == 1)
			{
				mpAfter = GameUtils.clamp(getStat(STAT_MP, 0) + mpEffect, getStat(STAT_MAX_MP, 3));
			}
			else
			{
				final int maxMp = getStat(STAT_MAX_MP, 3);
				mpAfter = GameUtils.clamp(getStat(STAT_MP, 0) + maxMp * mpEffect / 100, maxMp);
			}
			mpDelta = mpAfter - getStat(STAT_MP, 0);
			setStat(STAT_MP, 0, mpAfter, true);
		}
		else
		{
			mpDelta = 0;
		}
		// buffData holds groups of four: the stat row, then mode, value and turns, copied over any
		// buff already on that row.
		for (int i = 0; item.buffData != null && i < item.buffData.length; i += 4)
		{
			for (int j = 0; j < BUFF_SEGMENTS; j++)
			{
				buffs[item.buffData[i]][j] = item.buffData[i + j + 1];
			}
		}
		// When row 10 has a nonzero extra column, it is refreshed with row 10's buffed total.
		if (getStat(10, 4) != 0)
		{
			setStat(10, 4, getBuffedStat(10), true);
		}
	}

	/**
	 * Uses a params layout unlike applyEffects: [2] HP mode, [3] HP amount, [4] MP mode, [5] MP
	 * amount. Mode 1 adds a flat amount; anything else adds a percent of the cap.
	 */
	public final void applyRecovery(Item item)
	{
		// Kinds whose remainder mod 4 is 2 or 3 clear isDown; here the raw kind is tested.
		if (item.kind % 4 > 1)
		{
			isDown = false;
		}
		int maxHp;
		short hpRecover;
		if ((hpRecover = item.params[3]) != 0)
		{
			maxHp = getStat(STAT_MAX_HP, 3);
			int nextHp;
			if (item.params[2] == 1)
			{
				nextHp = GameUtils.clamp(getStat(STAT_HP, 0) + hpRecover, maxHp);
			}
			else
			{
				nextHp = GameUtils.clamp(getStat(STAT_HP, 0) + maxHp * hpRecover / 100, maxHp);
			}
			hpDelta = nextHp - getStat(STAT_HP, 0);
			setStat(STAT_HP, 0, nextHp, true);
		}
		else
		{
			hpDelta = 0;
		}
		int maxMp;
		short mpRecover;
		if ((mpRecover = item.params[5]) != 0)
		{
			maxMp = getStat(STAT_MAX_MP, 3);
			int nextMp;
			if (item.params[4] == 1)
			{
				nextMp = GameUtils.clamp(getStat(STAT_MP, 0) + mpRecover, maxMp);
			}
			else
			{
				nextMp = GameUtils.clamp(getStat(STAT_MP, 0) + maxMp * mpRecover / 100, maxMp);
			}
			mpDelta = nextMp - getStat(STAT_MP, 0);
			setStat(STAT_MP, 0, nextMp, true);
		}
		else
		{
			mpDelta = 0;
		}
	}

	/**
	 * With putOn set, any item already in the same slot is unequipped first (recursive call with
	 * false), then this one is added. Without it, the item is removed.
	 */
	public final void equip(Item item, boolean putOn)
	{
		int delta = -1;
		if (putOn)
		{
			// A slot holding a positive id is emptied first, so its bonuses are taken back before
			// the new ones apply.
			if (equipped[item.kind - 10] > 0)
			{
				equip(Assets.getItem(equipped[item.kind - 10]), false);
			}
			delta = 1;
		}
		item.usedCount += delta;
		// The slot gains or loses the item id: putting on item 7 turns 0 into 7, and taking it off
		// turns 7 back into 0.
		equipped[item.kind - 10] += delta * item.id;
		final short[] params = item.params;
		// From params[3] on, each triple is stat row, column and amount; the amount is added when
		// putting on and subtracted when taking off.
		for (int i = 3; params != null && i < params.length; i += 3)
		{
			setStat(params[i], params[i + 1], params[i + 2] * delta, false);
			// The total is rebuilt after every change: base 30, bonus 10, percent 100 gives 40.
			final int total = (getStat(params[i], 0) + getStat(params[i], 1)) * getStat(params[i], 2) / 100;
			setStat(params[i], 3, total, true);
		}
		// A lowered cap pulls current HP and MP down to it; raising a cap does not refill them.
		if (getStat(STAT_HP, 0) > getStat(STAT_MAX_HP, 3))
		{
			setStat(STAT_HP, 0, getStat(STAT_MAX_HP, 3), true);
		}
		if (getStat(STAT_MP, 0) > getStat(STAT_MAX_MP, 3))
		{
			setStat(STAT_MP, 0, getStat(STAT_MAX_MP, 3), true);
		}
	}

	/**
	 * Applies the current step of the active sequence and returns true once the fighter is idle,
	 * including the call that ends a sequence. Modes 1 and 2 move the sprite; modes 3 and 4 only
	 * move offsetY.
	 */
	public final boolean stepAnimation()
	{
		switch (animMode)
		{
		case 1:
			if (animStep < sequenceOne.length)
			{
				frameX = sequenceOne[animStep];
				frameY = 0;
			}
			else
			{
				setAnimMode(0);
			}
			break;
		case 2:
			// Mode 2 reads the sequence as x,y pairs, so its 14 entries give 7 steps.
			if (animStep << 1 < sequenceTwo.length)
			{
				frameX = sequenceTwo[animStep << 1];
				frameY = sequenceTwo[(animStep << 1) + 1];
			}
			else
			{
				setAnimMode(0);
			}
			break;
		case 3:
			if (animStep < sequenceThree.length)
			{
				offsetY = sequenceThree[animStep];
			}
			else
			{
				setAnimMode(0);
			}
			break;
		case 4:
			if (animStep < sequenceFour.length)
			{
				offsetY = sequenceFour[animStep];
			}
			else
			{
				setAnimMode(0);
			}
			break;
		}
		animStep++;
		if (animMode == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws an outline one pixel outside the bar, fills the full barWidth, then fills value pixels
	 * over it.
	 */
	private static void drawBar(Graphics g, int value, int centerX, int y)
	{
		g.setColor(0x370606);
		g.drawRect(centerX - barWidth / 2 - 1, y - 1, barWidth + 1, 3);
		g.setColor(0x99160C);
		g.fillRect(centerX - barWidth / 2, y, barWidth, 2);
		g.setColor(0xE8C862);
		g.fillRect(centerX - barWidth / 2, y, value, 2);
	}

	public final void draw(Graphics g)
	{
		if (visible)
		{
			final SpriteSheet sprite = Assets.getSprite(imageName);
			
			final int spriteWidth = sprite.getWidth();
			final int spriteHeight = sprite.getHeight();
			// The sprite is anchored at its bottom centre on screenX and screenY, shifted by the
			// animation frame offsets.
			sprite.drawAt(g, screenX + frameX - spriteWidth / 2, screenY + frameY - spriteHeight);
			final int maxHp = getStat(STAT_MAX_HP, 3);
			final int currentHp = getStat(STAT_HP, 0);
			// The bar sits 6 pixels above the top of the sprite.
			final int healthY = screenY - spriteHeight - 6;
			
			if (animMode == 3 || animMode == 4)
			{
				if (hpDelta != 0)
				{
					if (animMode == 4)
					{
						// The spark shows only on the first two steps of mode 4.
						if (animStep < 2)
						{
							Assets.getSprite("spark").drawAt(g, screenX - 20, screenY - 13);
						}
					}
					final SpriteSheet font = Assets.getSprite(hpDelta > 0 ? "addnum" : "subnum");
					GameUtils.drawNumberWithFont(hpDelta, 1, font, g, screenX, screenY + offsetY - 12);
					int barValue = barWidth * currentHp / maxHp;
					if (animStep < 10)
					{
						if (hpDelta > 0)
						{
							// A heal grows over 10 steps from the old HP. With maxHp 100,
							// currentHp 80, hpDelta 20 and step 5: (80 - 10) * 40 / 100 = 28
							// pixels.
							barValue = (currentHp - hpDelta * (10 - animStep) / 10) * barWidth / maxHp;
						}
						else
						{
							// A loss shrinks by dividing it by the step. With currentHp 60 and
							// hpDelta -20, step 2 gives (60 + 10) * 40 / 100 = 28 pixels.
							barValue = (currentHp - hpDelta / Math.max(animStep, 1)) * barWidth / maxHp;
						}
					}
					// A living fighter keeps at least one pixel of bar.
					if (barValue < 1 && currentHp != 0)
					{
						barValue = 1;
					}
					drawBar(g, barValue, screenX, healthY);
					return;
				}
			}
			int barValue;
			// Outside the number animation the bar shows currentHp - hpDelta, the HP before the
			// last recorded change, until hpDelta is reset.
			if ((barValue = (currentHp - hpDelta) * barWidth / maxHp) < 1 && currentHp != 0)
			{
				barValue = 1;
			}
			drawBar(g, barValue, screenX, healthY);
		}
	}

	public String name;

	public boolean visible = true;

	public boolean enabled = true;

	public boolean escaped;

	/**
	 * Last HP change from attack, applyEffects or applyRecovery; draw reads it for the number and
	 * the bar animation.
	 */
	public int hpDelta;

	public int mpDelta;

	public int screenX;

	public int screenY;

	public int frameX;

	public int frameY;

	/**
	 * Vertical offset of the damage number, driven by sequences three and four.
	 */
	private int offsetY;

	public int layer;

	public byte target;

	private boolean locked = false;

	private int animMode;

	private int animStep;

	/**
	 * Per-step offsets for animation modes 1 to 4; the trailing zeros hold the sprite still for a
	 * few steps before the mode ends.
	 */
	private static byte[] sequenceOne;

	private static byte[] sequenceTwo;

	private static byte[] sequenceThree;

	private static byte[] sequenceFour;

	/**
	 * Width of the HP bar in pixels; draw scales HP to this.
	 */
	private static int barWidth;

	static
	{
		sequenceOne = new byte[] { 3, -2, 2, -1, 1, 0, 0, 0, 0 };
		sequenceTwo = new byte[] { -1, -1, 1, -1, -1, 1, 1, -1, 0, 0, 0, 0, 0, 0 };
		sequenceThree = new byte[] { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0 };
		sequenceFour = new byte[] { 0, -19, -30, -33, -30, -19, 0, -7, -9, -7, 0, -1, -2, -1, 0, 0, 0, 0 };
		barWidth = 40;
	}

}
