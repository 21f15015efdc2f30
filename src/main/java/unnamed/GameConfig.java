/*
 * Loads game settings from the /cfg.bin resource. It reads a length-prefixed block, XORs it with a
 * repeating key, then parses the result in a fixed order into public static fields that the rest
 * of the game reads. The read order in loadConfig is the file layout, so a field can only be added
 * or moved by changing the data file and this method together. loadConfig must finish before any
 * code reads these fields, such as the account sync screen that copies the SMS and device values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameConfig {

    // ===== 静态字段 =====
    public static String helpPageText;
    public static String aboutText;
    public static String smsAddress;
    // 短信内容前缀
    public static String smsPrefix;
    public static int[] menuLists;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean vibrateEnabled;
    public static String deviceId;
    public static String deviceKey;
    public static String helpText;
    public static String[] menuNames;
    public static short[][] mapGrid;
    public static String[] labelTable;
    public static int[] menuCodes;
    public static int[][] routeNodes;
    public static String moreGamesUrl;
    public static boolean isDemo;
    public static int configFlags;

    /**
     * 加载、解密并解析 /cfg.bin 配置数据
     *
     * @throws Exception 读取、解密或解析失败时抛出异常
     */
    public static void loadConfig() throws Exception {
        byte[] key = "RainbowCastle2".getBytes();

        // XOR 解密
        GameUtils.openResource("/cfg.bin", -1);
        // The resource starts with a big-endian int byte count. readFully throws EOFException if
        // fewer bytes follow, and loadConfig passes that on.
        int length = GameUtils.resourceStream.readInt();
        byte[] dataBytes = new byte[length];
        GameUtils.resourceStream.readFully(dataBytes);
        GameUtils.resourceStream.close();
        // Decoding happens in place on the same array, which is then wrapped for parsing.
        xorCipher(dataBytes, key);

        // 创建 DataInputStream
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBytes));

        // 解析字符串表（三个数组并行存储）
        menuNames = new String[dis.readInt()];
        // menuLists and menuCodes are sized from menuNames, so index i of all three arrays
        // describes one record.
        menuLists = new int[menuNames.length];
        menuCodes = new int[menuNames.length];

        for (int i = 0; i < menuNames.length; i++) {
            menuNames[i] = dis.readUTF();
            menuLists[i] = dis.readInt();
            menuCodes[i] = dis.readInt();
        }

        // 解析配置变量
        helpPageText = dis.readUTF();
        aboutText = dis.readUTF();
        smsAddress = dis.readUTF();
        smsPrefix = dis.readUTF();
        // "更多游戏"打开的网址
        moreGamesUrl = dis.readUTF();
        helpText = dis.readUTF();
        soundEnabled = dis.readBoolean();
        musicEnabled = dis.readBoolean();
        vibrateEnabled = dis.readBoolean();
        // Demo builds open DemoScreen where the full version opens its shop.
        isDemo = dis.readBoolean();
        // 跳过未使用的字符串
        dis.readUTF();
        // deviceId and deviceKey are sent by the account sync screen in its register request and
        // its SMS text.
        deviceId = dis.readUTF();
        deviceKey = dis.readUTF();

        // 解析地图网格
        mapGrid = new short[dis.readInt() + 1][];
        // Rows are stored from index 1, and index 0 stays null: a count of 3 gives an array of
        // length 4 holding rows 1 to 3.
        for (int i = 1; i < mapGrid.length; i++) {
            short[] row = new short[dis.readInt()];
            for (int j = 0; j < row.length; j++) {
                row[j] = dis.readShort();
            }
            mapGrid[i] = row;
        }

        // 解析标签表
        labelTable = new String[dis.readInt() + 1];
        // Uses the same 1-based layout as mapGrid, so entry 0 is null.
        for (int i = 1; i < labelTable.length; i++) {
            labelTable[i] = dis.readUTF();
        }

        // 配置位: 1 every drop, 2 ten times the rewards, 4 the extra drops
        configFlags = dis.readInt();

        // 解析路线节点表
        routeNodes = new int[dis.readInt()][];
        // Unlike the two tables above, route nodes are stored from index 0.
        for (int i = 0; i < routeNodes.length; i++) {
            int[] nodes = new int[dis.readInt()];
            for (int j = 0; j < nodes.length; j++) {
                nodes[j] = dis.readInt();
            }
            routeNodes[i] = nodes;
        }
    }

    /**
     * XOR 解密算法，用于解密配置数据
     *
     * @param dataBytes 需要解密的字节数组
     * @param keyBytes  用于解密的密钥字节数组
     */
    private static void xorCipher(byte[] dataBytes, byte[] keyBytes) {
        // The same call both encodes and decodes, because XOR with the same key byte twice
        // restores a byte. With a 4-byte key, data byte 4 uses key byte 0 again. The key must not
        // be empty when there is data.
        int dataLength = dataBytes.length;
        int keyLength = keyBytes.length;
        int keyIndex = 0;

        for (int j = 0; j < dataLength; j++) {
            dataBytes[j] = (byte) ((dataBytes[j]) ^ keyBytes[keyIndex]);

            if (++keyIndex == keyLength) {
                keyIndex = 0;
            }
        }
    }
}
