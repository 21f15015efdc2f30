/*
 * Runs a shop screen built on a three-level ScrollableMenu. The first level lists items whose ids
 * come from engine.shopItems, and the other two are two-row option lists. update reads the menu's
 * input result and current level. On the item level it refuses the choice when coins are short or
 * the item count is over 8. On an option level, row 0 charges three times the item price and adds
 * one item. paint clears the 176×220 screen and hands drawing to the menu; paintMenu draws the
 * price and coin box, and paintSlot draws stars on item rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {

    public Vector itemList;
    private Vector buyOptions;
    private Vector sellOptions;
    private ScrollableMenu optionMenu;

    public ShopScreen(GameEngine engine) {
        super(engine);
        itemList = new Vector();
        buyOptions = new Vector();
        sellOptions = new Vector();
        optionMenu = new ScrollableMenu(
                new Vector[]{itemList, buyOptions, sellOptions},
                new short[][]{
                        {168, 6, 2, 1, 0, 4, 4},
                        {51, 2, 0, 0, 1, -1, -1},
                        {51, 2, 0, 0, 1, -1, -1}
                });
        // Each option list gets two rows, and update treats row 0 as the one that buys.
        GameUtils.fillItemList(buyOptions, new String[]{"\u8d2d\u4e70", "\u53d6\u6d88"}, null, null);
        GameUtils.fillItemList(sellOptions, new String[]{"\u5356\u51fa", "\u53d6\u6d88"}, null, null);
        // padding is set after the menu is built; paintMenu uses it for the box layout and frame.
        optionMenu.padding = 2;
    }

    public final void setActive(boolean active) {
        if (active) {
            // The item list is refilled before selection 0 is set on level 0, so the cursor starts
            // on the first entry of the fresh list.
            optionMenu.reset();
            refreshItems();
            optionMenu.setItemIndex(0, 0);
        }
    }

    private void refreshItems() {
        itemList.removeAllElements();
        for (int i = 0; i < engine.shopItems.length; i++) {
            Item goods = Assets.getItem(engine.shopItems[i]);
            // Every listed item has target set to 1 before its id is added as an IntKey.
            goods.target = 1;
            itemList.addElement(new IntKey(goods.id));
        }
    }

    public final void update() {
        // Nothing here runs while engine.dialog is open.
        if (!engine.dialog.isOpen()) {
            int result = optionMenu.handleInput();
            int category = optionMenu.getListIndex(optionMenu.depth);
            int row = optionMenu.getItemIndex(optionMenu.depth);
            // Entry 0 is read as an Item whichever row is selected.
            Item selected = (Item) optionMenu.getItem(0);

            switch (category) {
                case 0:
                    if (result == 2) {
                        // The coin check uses the same price * 3 that paintMenu shows and the
                        // option step deducts; for example, price 10 needs at least 30 coins.
                        if (engine.money < selected.price * 3) {
                            optionMenu.pendingSteps = 1;
                            engine.showMessage(-1, "\u94f6\u5e01\u4e0d\u8db3", null, true);
                        } else if (selected.count > 8) {
                            optionMenu.pendingSteps = 1;
                            engine.showMessage(-1, "\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650", null, true);
                        }
                    }
                    if (result == 3)
                        engine.switchState(4, 0);
                    break;
                case 1:
                case 2:
                    if (result == 2) {
                        // Coins are deducted and the item added only when the option row is 0;
                        // both options close the confirmation.
                        if (row == 0) {
                            engine.money -= selected.price * 3;
                            Assets.addItem(selected.id, 1);
                        }
                        // pendingSteps is set to 1 after either option row, just as on the
                        // refusals above.
                        optionMenu.pendingSteps = 1;
                    }
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        optionMenu.paint(this, g);
    }

    public final boolean paintMenu(Graphics g, int level) {
        int category = optionMenu.getListIndex(level);
        // Only level 0, the item list, gets the info box; option levels draw nothing extra here.
        if (category > 0)
            return false;
        Item selected = null;
        try {
            selected = (Item) optionMenu.getItem(level);
        } catch (Exception e) {
            // Any exception from getItem skips the box for this frame.
            return false;
        }
        int boxW = optionMenu.itemWidth;
        // boxY + boxH = 220 − 2 × padding whatever itemHeight is, so with padding 2 the box ends
        // at y 216, leaving room for its frame.
        int boxH = 220 - optionMenu.itemHeight - optionMenu.padding * 4 - 10;
        int boxY = optionMenu.itemHeight + optionMenu.padding * 2 + 10;
        int boxX = optionMenu.itemX;
        int cursor = boxY + 6;
        GameUtils.drawFrame(g, boxX, boxY, boxW, boxH, optionMenu.padding);
        if (selected != null) {
            g.setColor(0xFFFFFF);
            String priceLabel = "\u4e70\u5165\u4ef7\u683c";
            // Shows the same three-times price that update checks and deducts.
            int buyPrice = selected.price * 3;
            g.drawString(priceLabel, boxX + 3, cursor + 0, 0);
            GameUtils.drawNumber(buyPrice, false, 0, g, boxX + 72, cursor);
        }
        // The second row sits 24 pixels below the first: 20 to the divider, then 4 more.
        cursor += 20;
        g.setColor(0x746F45);
        g.drawLine(optionMenu.itemX - optionMenu.padding, cursor, optionMenu.itemX + optionMenu.itemWidth + optionMenu.padding, cursor);
        cursor += 4;
        g.setColor(0xFFFFFF);
        g.drawString("\u5269\u4f59\u94f6\u5e01", boxX + 3, cursor + 0, 0);
        GameUtils.drawNumber(engine.money, false, 0, g, boxX + 72, cursor);
        GameUtils.drawCorners(g, boxX, boxY, boxW, boxH, optionMenu.padding);
        // paintMenu returns false on every path.
        return false;
    }

    public final void paintSlot(Graphics g, int level, Object obj, int row, int itemX, int itemY) {
        int category = optionMenu.getListIndex(level);
        if (category == 0) {
            Item item = (Item) obj;
            // Stars go at the right end of the row, inside the padding and scroll bar plus 2 more
            // pixels.
            int x = itemX + optionMenu.itemWidth - optionMenu.padding - optionMenu.scrollBarWidth - 2;
            GameUtils.drawStars(item, g, x, itemY);
        }
    }
}
