package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop screen for buying the listed goodsIds, or for selling owned goods that are not all
 * equipped.
 */
public final class ShopScreen2 extends BaseScreen {
    public boolean buyMode = true;
    public int[] goodsIds;
    public Vector buyList;
    private Vector buyItems;
    private Vector sellItems;
    private ScrollableMenu menu;
    private short[] menuCodes;

    public ShopScreen2(GameEngine host) {
        super(host);
        this.buyList = new Vector();
        this.buyItems = new Vector();
        this.sellItems = new Vector();
        this.menuCodes = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};
        // There are three lists: the goods list (0), the buy confirmation (1), and the sell
        // confirmation (2).
        this.menu = new ScrollableMenu(new Vector[]{this.buyList, this.buyItems, this.sellItems},
                new short[][]{
                        {(short) 168, (short) 6, (short) 2, (short) 1, (short) 0, (short) 4, (short) 4},
                        {(short) 51, (short) 2, (short) 0, (short) 0, (short) 1, (short) -1, (short) -1},
                        {(short) 51, (short) 2, (short) 0, (short) 0, (short) 1, (short) -1, (short) -1}});
        GameUtils.fillItemList(this.buyItems, new String[]{"购买", "取消"}, null, null);
        GameUtils.fillItemList(this.sellItems, new String[]{"卖出", "取消"}, null, null);
        this.menu.padding = 2;
    }

    public final void setActive(boolean flag) {
        if (flag) {
            this.menu.reset();
            if (this.buyMode) {
                // In buy mode, goodsIds must be set before reset(true).
                this.loadBuyList();
            } else {
                this.loadSellList();
            }

            this.menu.setItemIndex(0, 0);
        }
    }

    private void loadBuyList() {
        this.buyList.removeAllElements();
        for (int i = 0; i < this.goodsIds.length; i++) {
            Item goods = Assets.getItem(this.goodsIds[i]);
            // Every goods entry shown for purchase has displayCount set to 1.
            goods.target = 1;
            IntKey gameData = new IntKey(goods.id);
            this.buyList.addElement(gameData);
        }

    }

    private void loadSellList() {
        Assets.collectItems(this.menuCodes, this.buyList, 2);
        for (int i = 0; i < this.buyList.size(); ) {
            Item goods = Assets.getItem(((IntKey) this.buyList.elementAt(i)).value);
            if (goods.count == goods.usedCount) {
                // Removes goods whose whole count is equipped. The i-- then i++ keeps the same
                // index, so the element shifted into place is checked next.
                this.buyList.removeElementAt(i--);
            }
            i++;
        }
        return;
    }

    public final void update() {
        // Keys are ignored while a message popup is open.
        if (!engine.dialog.isOpen()) {
            int i = this.menu.handleInput();
            int j = this.menu.getListIndex(this.menu.depth);
            int k = this.menu.getItemIndex(this.menu.depth);
            Item goods = (Item) this.menu.getItem(0);
            switch (j) {
                case 0:
                    if (i == 2 && this.buyMode) {
                        // Both checks run when a goods row is chosen, before the confirmation
                        // opens. Setting returnLevel to 1 sends the menu back to the list.
                        if (engine.money < goods.price) {
                            this.menu.pendingSteps = 1;
                            engine.showMessage(-1, "银币不足", null, true);
                        } else if (goods.count > 8) {
                            this.menu.pendingSteps = 1;
                            engine.showMessage(-1, "已达该物品上限", null, true);
                        }
                    }
                    if (i == 3) {
                        engine.switchState(4, 0);
                        return;
                    }
                    break;
                case 1:
                case 2:
                    if (i == 2) {
                        // Index 0 is the buy or sell option; index 1 (cancel) only returns to the
                        // list.
                        if (k == 0) {
                            if (this.buyMode) {
                                engine.money -= goods.price;
                                Assets.addItem(goods.id, 1);
                            } else {
                                // Selling pays 70% with integer division. A price of 15 pays 10.
                                engine.money += goods.price * 70 / 100;
                                Assets.addItem(goods.id, -1);
                                // Reloaded because the sold goods may now have every remaining
                                // unit equipped.
                                this.loadSellList();
                            }
                        }
                        this.menu.pendingSteps = 1;
                    }
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        this.menu.paint(this, g);
    }

    public final boolean paintMenu(Graphics g, int choice) {
        int i = this.menu.getListIndex(choice);
        // Only rows of the goods list have a detail panel.
        if (i > 0) {
            return false;
        }
        Item goods = null;
        try {
            goods = (Item) this.menu.getItem(choice);
        } catch (Exception exception) {
            return false;
        }
        int panelWidth = this.menu.itemWidth;
        // The panel fills the space below the menu, inset by the border and a 10 px gap.
        int panelHeight = 220 - this.menu.itemHeight - menu.padding * 4 - 10;
        int panelTop = this.menu.itemHeight + menu.padding * 2 + 10;
        int panelLeft = this.menu.itemX;
        int lineY = panelTop + 6;
        GameUtils.drawFrame(g, panelLeft, panelTop, panelWidth, panelHeight, menu.padding);

        if (goods != null) {
            g.setColor(0xffffff);
            int price;
            String s;
            if (this.buyMode) {
                s = "买入价格";
                price = goods.price;
            } else {
                s = "卖出价格";
                price = goods.price * 70 / 100;
            }
            g.drawString(s, panelLeft + 3, lineY + 0, 0);
            GameUtils.drawNumber(price, false, 0, g, panelLeft + 72, lineY);
        }

        lineY += 20;
        g.setColor(0x746f45);
        g.drawLine(this.menu.itemX - menu.padding, lineY, this.menu.itemX + menu.itemWidth + menu.padding, lineY);
        lineY += 4;

        g.setColor(0xffffff);
        g.drawString("剩余银币", panelLeft + 3, lineY + 0, 0);
        GameUtils.drawNumber(engine.money, false, 0, g, panelLeft + 72, lineY);

        GameUtils.drawCorners(g, panelLeft, panelTop, panelWidth, panelHeight, menu.padding);
        return false;
    }

    public final void paintSlot(Graphics g, int i, Object data, int selectColor, int x, int y) {
        int option = this.menu.getListIndex(i);
        if (option == 0) {
            Item goods = (Item) data;
            GameUtils.drawStars(goods, g, x + this.menu.itemWidth - this.menu.padding - this.menu.scrollBarWidth - 2, y);
            if (!this.buyMode) {
                int num = goods.count - goods.usedCount;
                // Only shows a count when more than one unequipped unit remains, drawing frame
                // num-1.
                if (num > 1) {
                    SpriteSheet numberframe = Assets.getSprite("goodsnum");
                    numberframe.drawTile(g, num - 1, x + 8, y + 6);
                    // Restores the full 176x220 clip before the next row is drawn.
                    g.setClip(0, 0, 176, 220);
                }
            }
        }
    }
}
